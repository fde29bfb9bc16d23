/*
 * Represents a location on the SD card with no fields beyond the base ones; the description is the
 * directory alone, and parcelling writes and reads only the base type, directory and name.
 */
package com.belsanor.filemanager.config;

import android.os.Parcel;
import android.os.Parcelable;

public class SdcardConfig extends AbstractConfig {

	private static final long serialVersionUID = -5484498352837199497L;

	public SdcardConfig() {
		super(Type.SDCARD);
	}

	@Override
	public String getDescription() {
		return this.getDirectory();
	}

	@Override
	public String dump() {
		return "SdcardConfig [type=" + type + ", directory=" + directory
				+ ", name=" + name + "]";
	}

	/**
	 * Only the base fields are written, matching the Parcel constructor, which only calls super.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public SdcardConfig(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<SdcardConfig> CREATOR = new Parcelable.Creator<SdcardConfig>() {
		public SdcardConfig createFromParcel(Parcel in) {
			return new SdcardConfig(in);
		}

		public SdcardConfig[] newArray(int size) {
			return new SdcardConfig[size];
		}
	};

}
