/*
 * Holds an FTP server location: address, port, login and passive-mode flag on top of the base
 * fields. A new instance starts as an anonymous login on the default FTP port in active mode. Its
 * own username and password fields hide the base ones, and the overridden accessors use them. All
 * of these are parcelled after the base fields.
 */
package com.belsanor.filemanager.config;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.net.ftp.FTP;

public class FtpConfig extends AbstractConfig {

	private static final long serialVersionUID = -4560671998071894762L;

	private String address;
	private int port;
	private String username;
	private String password;
	private boolean passive;

	public FtpConfig() {
		super(Type.FTP);
		// FTP.DEFAULT_PORT from Apache Commons Net is 21.
		this.port = FTP.DEFAULT_PORT;
		this.username = "anonymous";
		this.password = "pass";
		this.passive = false;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Parses a decimal string, so "2121" sets port 2121; on null or unparsable input such as "abc"
	 * the exception is swallowed and the previous port stays.
	 */
	public void setPort(String port) {
		try {
			this.port = Integer.valueOf(port);
		} catch (Exception e) {
		}
	}

	public boolean isPassive() {
		return passive;
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getDescription() {
		// Example: username "anonymous" and address "server" give "anonymous@server"; a null
		// address prints as "null".
		return this.username + "@" + this.address;
	}

	@Override
	public String dump() {
		return "FtpConfig [address=" + address + ", port=" + port
				+ ", username=" + username + ", password=" + password
				+ ", passive=" + passive + ", type=" + type + ", directory="
				+ directory + ", name=" + name + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		if (this.address == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.address);
		}
		// The port is a primitive, so it is written as a plain int with no presence flag.
		dest.writeInt(this.port);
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
		// Passive mode is stored as 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(this.passive ? 1 : 0);
	}

	public FtpConfig(Parcel in) {
		super(in);
		this.address = in.readInt() == 0 ? null : in.readString();
		this.port = in.readInt();
		this.username = in.readInt() == 0 ? null : in.readString();
		this.password = in.readInt() == 0 ? null : in.readString();
		this.passive = in.readInt() == 1;
	}

	public static final Parcelable.Creator<FtpConfig> CREATOR = new Parcelable.Creator<FtpConfig>() {
		public FtpConfig createFromParcel(Parcel in) {
			return new FtpConfig(in);
		}

		public FtpConfig[] newArray(int size) {
			return new FtpConfig[size];
		}
	};

}
