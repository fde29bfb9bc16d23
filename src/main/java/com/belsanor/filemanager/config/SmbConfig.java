/*
 * Holds an SMB network location: workgroup, host and share, plus its own credentials, which hide
 * the base fields through overridden accessors. Credentials, workgroup and host start as empty
 * strings, while the share starts as null. Changing the workgroup or host clears the share, so a
 * share never stays attached to a different server. All five fields are appended after the base
 * parcel data, each with a 0/1 null flag.
 */
package com.belsanor.filemanager.config;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class SmbConfig extends AbstractConfig {

	private static final long serialVersionUID = 2790771443853213972L;

	private String username;
	private String password;
	private String workgroup;
	private String host;
	private String share;

	public SmbConfig() {
		super(Type.SMB);
		this.username = "";
		this.password = "";
		this.workgroup = "";
		this.host = "";
	}

	public void setWorkgroup(String workgroup) {
		this.workgroup = workgroup;
		// Callers must call setShare again after changing the workgroup, because the old share is
		// dropped here.
		this.share = null;
	}

	public String getWorkgroup() {
		return this.workgroup;
	}

	public void setHost(String host) {
		this.host = host;
		this.share = null;
	}

	public String getHost() {
		return this.host;
	}

	public void setShare(String share) {
		this.share = share;
	}

	public String getShare() {
		return this.share;
	}

	@Override
	public String getUsername() {
		return this.username;
	}

	@Override
	public void setUsername(String username) {
		this.username = username;
	}

	@Override
	public String getPassword() {
		return this.password;
	}

	@Override
	public void setPassword(String pwd) {
		this.password = pwd;
	}

	@Override
	public String getDescription() {
		// Example: workgroup "WG", host "srv" and directory "/docs" give "WG/srv/docs", and an
		// empty workgroup gives "srv/docs". The directory is appended with no separator, so it
		// must begin with its own slash to read as a path.
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(this.workgroup)) {
			sb.append(this.workgroup).append("/");
		}
		sb.append(this.host);
		if (!TextUtils.isEmpty(this.directory)) {
			sb.append(this.directory);
		}
		return sb.toString();
	}

	@Override
	public String dump() {
		return "SmbConfig [username=" + username + ", password=" + password
				+ ", workgroup=" + workgroup + ", host=" + host + ", share="
				+ share + ", type=" + type + ", directory=" + directory
				+ ", name=" + name + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// After the base data the field order is username, password, workgroup, host, share;
		// SmbConfig(Parcel) reads them back in that order.
		super.writeToParcel(dest, flags);
		if (this.username == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.username);
		}
		if (this.password == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.password);
		}
		if (this.workgroup == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.workgroup);
		}
		if (this.host == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.host);
		}
		if (this.share == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.share);
		}
	}

	/**
	 * Fields that were null when written come back as null, not as the empty strings the
	 * no-argument constructor sets.
	 */
	public SmbConfig(Parcel in) {
		super(in);
		this.username = in.readInt() == 0 ? null : in.readString();
		this.password = in.readInt() == 0 ? null : in.readString();
		this.workgroup = in.readInt() == 0 ? null : in.readString();
		this.host = in.readInt() == 0 ? null : in.readString();
		this.share = in.readInt() == 0 ? null : in.readString();
	}

	public static final Parcelable.Creator<SmbConfig> CREATOR = new Parcelable.Creator<SmbConfig>() {
		public SmbConfig createFromParcel(Parcel in) {
			return new SmbConfig(in);
		}

		public SmbConfig[] newArray(int size) {
			return new SmbConfig[size];
		}
	};

}
