/*
 * Represents a location on internal storage and adds no fields of its own; its description is just
 * the directory, and its parcel form is exactly the base one of type, directory and name.
 */
package com.belsanor.filemanager.config;

import android.os.Parcel;
import android.os.Parcelable;

public class InternalConfig extends AbstractConfig {

	private static final long serialVersionUID = -5484498352837199497L;

	public InternalConfig() {
		super(Type.INTERNAL);
	}

	@Override
	public String getDescription() {
		return this.getDirectory();
	}

	@Override
	public String dump() {
		return "InternalConfig [type=" + type + ", directory=" + directory
				+ ", name=" + name + "]";
	}

	/**
	 * Nothing beyond the base fields is written, so the Parcel constructor likewise only calls
	 * super.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public InternalConfig(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<InternalConfig> CREATOR = new Parcelable.Creator<InternalConfig>() {
		public InternalConfig createFromParcel(Parcel in) {
			return new InternalConfig(in);
		}

		public InternalConfig[] newArray(int size) {
			return new InternalConfig[size];
		}
	};

}
