/*
 * Holds a Dropbox location: the inherited username, password and directory plus an access token
 * key and secret. It uses the base credential fields rather than declaring its own, and appends
 * them and the two token values after the base parcel data.
 */
package com.belsanor.filemanager.config;

import android.os.Parcel;
import android.os.Parcelable;

public class DropboxConfig extends AbstractConfig {

	private static final long serialVersionUID = 6776722445409475214L;

	private String accessTokenKey;
	private String accessTokenSecret;

	public DropboxConfig() {
		super(Type.DROPBOX);
	}

	public void setAccessTokenKey(String accessTokenKey) {
		this.accessTokenKey = accessTokenKey;
	}

	public String getAccessTokenKey() {
		return this.accessTokenKey;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}

	public String getAccessTokenSecret() {
		return this.accessTokenSecret;
	}

	/**
	 * Example: username "ann" and directory "/photos" give "(ann) /photos"; a missing value prints
	 * as "null".
	 */
	@Override
	public String getDescription() {
		return "(" + this.username + ") " + this.getDirectory();
	}

	@Override
	public String dump() {
		return "DropboxConfig [username=" + username + ", password=" + password
				+ ", accessTokenKey=" + accessTokenKey
				+ ", accessTokenSecret=" + accessTokenSecret + ", type=" + type
				+ ", directory=" + directory + ", name=" + name + "]";
	}

	/**
	 * After the base fields the order is username, password, token key, token secret, each
	 * preceded by a 0/1 null flag; DropboxConfig(Parcel) reads them in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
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
		if (this.accessTokenKey == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.accessTokenKey);
		}
		if (this.accessTokenSecret == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.accessTokenSecret);
		}
	}

	public DropboxConfig(Parcel in) {
		super(in);
		this.username = in.readInt() == 0 ? null : in.readString();
		this.password = in.readInt() == 0 ? null : in.readString();
		this.accessTokenKey = in.readInt() == 0 ? null : in.readString();
		this.accessTokenSecret = in.readInt() == 0 ? null : in.readString();
	}

	/**
	 * Android uses this to rebuild instances from a parcel; it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DropboxConfig> CREATOR = new Parcelable.Creator<DropboxConfig>() {
		public DropboxConfig createFromParcel(Parcel in) {
			return new DropboxConfig(in);
		}

		public DropboxConfig[] newArray(int size) {
			return new DropboxConfig[size];
		}
	};
}
