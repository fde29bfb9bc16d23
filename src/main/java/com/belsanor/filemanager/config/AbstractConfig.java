/*
 * Describes one storage location the file manager can browse, either local storage or a remote
 * server, as a config object with a type, a directory, a display name, credentials and a list of
 * files. The nested Type enum supplies the behaviour for each location: icon and label resources,
 * a factory for the matching concrete config, rules for when the location is enabled given network
 * and storage state, and intent builders. Concrete subclasses extend the parcel format by calling
 * the base writeToParcel and Parcel constructor first, so the base fields always lead the data.
 * The same objects can also be turned into bytes and back through Java serialization.
 */
package com.belsanor.filemanager.config;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.transport.TFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.List;

public abstract class AbstractConfig implements Serializable, Parcelable {

	private static final long serialVersionUID = 5953317011741849084L;

	/**
	 * Each constant overrides all ten abstract methods declared at the end of this enum, so a new
	 * location must implement every one of them.
	 */
	public enum Type implements Serializable {
		SDCARD {
			@Override
			public int getIcon() {
				return R.drawable.ic_tab_sdcard;
			}

			@Override
			public AbstractConfig createConfig() {
				return new SdcardConfig();
			}

			@Override
			public int getDisplayName() {
				return R.string.location_sdcard;
			}

			@Override
			public boolean isEnabled(boolean network, boolean storage) {
				return storage;
			}

			@Override
			public int getDisabledMessage(boolean storage, boolean storageRW) {
				return !storage ? R.string.sdcard_is_not_mounted
						: R.string.sdcard_is_read_only;
			}

			@Override
			public boolean isRemote() {
				return false;
			}

			@Override
			public Intent buildBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildRestoreIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewRestoreIntent(Context context) {
				throw new UnsupportedOperationException();
			}
		},
		INTERNAL {
			@Override
			public int getIcon() {
				return R.drawable.ic_tab_internal;
			}

			@Override
			public AbstractConfig createConfig() {
				return new InternalConfig();
			}

			@Override
			public int getDisplayName() {
				return R.string.location_internal;
			}

			@Override
			public boolean isEnabled(boolean network, boolean storage) {
				return storage;
			}

			@Override
			public int getDisabledMessage(boolean storage, boolean storageRW) {
				return R.string.internal_storage_is_read_only;
			}

			@Override
			public boolean isRemote() {
				return false;
			}

			@Override
			public Intent buildBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildRestoreIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewRestoreIntent(Context context) {
				throw new UnsupportedOperationException();
			}
		},
		FTP {
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_ftp_server;
			}

			@Override
			public AbstractConfig createConfig() {
				return new FtpConfig();
			}

			@Override
			public int getDisplayName() {
				return R.string.location_ftp;
			}

			@Override
			public boolean isEnabled(boolean network, boolean storage) {
				return network && storage;
			}

			@Override
			public int getDisabledMessage(boolean storage, boolean storageRW) {
				return !storage ? R.string.sdcard_is_not_mounted
						: !storageRW ? R.string.sdcard_is_read_only
								: R.string.network_not_available;
			}

			@Override
			public boolean isRemote() {
				return true;
			}

			@Override
			public Intent buildBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildRestoreIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewRestoreIntent(Context context) {
				return null;
			}
		},
		DROPBOX {
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_dropbox;
			}

			@Override
			public AbstractConfig createConfig() {
				return new DropboxConfig();
			}

			@Override
			public int getDisplayName() {
				return R.string.location_dropbox;
			}

			@Override
			public boolean isEnabled(boolean network, boolean storage) {
				return network && storage;
			}

			@Override
			public int getDisabledMessage(boolean storage, boolean storageRW) {
				return !storage ? R.string.sdcard_is_not_mounted
						: !storageRW ? R.string.sdcard_is_read_only
								: R.string.network_not_available;
			}

			@Override
			public boolean isRemote() {
				return true;
			}

			@Override
			public Intent buildBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildRestoreIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewRestoreIntent(Context context) {
				return null;
			}
		},
		SMB {
			@Override
			public int getIcon() {
				return R.drawable.ic_list_item_windows;
			}

			@Override
			public AbstractConfig createConfig() {
				return new SmbConfig();
			}

			@Override
			public int getDisplayName() {
				return R.string.location_smb;
			}

			@Override
			public boolean isEnabled(boolean network, boolean storage) {
				return network && storage;
			}

			@Override
			public int getDisabledMessage(boolean storage, boolean storageRW) {
				return !storage ? R.string.sdcard_is_not_mounted
						: !storageRW ? R.string.sdcard_is_read_only
								: R.string.network_not_available;
			}

			@Override
			public boolean isRemote() {
				return true;
			}

			@Override
			public Intent buildBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewBackupIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildRestoreIntent(Context context, int index) {
				return null;
			}

			@Override
			public Intent buildNewRestoreIntent(Context context) {
				return null;
			}
		};

		public abstract int getIcon();

		/**
		 * Returns a new, empty config of the matching subclass, whose constructor has already set
		 * its type.
		 */
		public abstract AbstractConfig createConfig();

		public abstract int getDisplayName();

		public abstract boolean isEnabled(boolean network, boolean storage);

		public abstract int getDisabledMessage(boolean storage, boolean storageRW);

		/**
		 * True for FTP, DROPBOX and SMB, false for SDCARD and INTERNAL.
		 */
		public abstract boolean isRemote();

		/**
		 * Every constant returns null from this method and the next two builders, so callers must
		 * null-check the result.
		 */
		public abstract Intent buildBackupIntent(Context context, int index);

		public abstract Intent buildNewBackupIntent(Context context, int index);

		public abstract Intent buildRestoreIntent(Context context, int index);

		/**
		 * SDCARD and INTERNAL throw UnsupportedOperationException here, while FTP, DROPBOX and SMB
		 * return null.
		 */
		public abstract Intent buildNewRestoreIntent(Context context);
	}

	/**
	 * Fixed at construction; it selects the enum behaviour and is the first value written to a
	 * parcel.
	 */
	protected final Type type;
	protected String directory;
	protected String name;
	/**
	 * FtpConfig and SmbConfig declare private fields with the same names and override the
	 * accessors, so for those types the accessors use the subclass fields instead of these.
	 */
	protected String username;
	protected String password;

	/**
	 * Not written by any writeToParcel in these classes, so a parcel round trip drops this list.
	 */
	protected List<TFile> copySrc;

	public AbstractConfig(Type type) {
		this.type = type;
	}

	public Type getType() {
		return this.type;
	}

	public String getDirectory() {
		return this.directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public void setCopySrc(List<TFile> src) {
		this.copySrc = src;
	}

	public List<TFile> getCopySrc() {
		return this.copySrc;
	}

	@Override
	public String toString() {
		return name;
	}

	public String dump() {
		return "AbstractConfig [type=" + type + ", directory=" + directory
				+ ", name=" + name + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	/**
	 * Each nullable string is written as a 0/1 presence flag, followed by the string only when it
	 * is present; the Parcel constructor reads in exactly this order, so both must change
	 * together.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type.name());
		if (this.directory == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.directory);
		}
		if (this.name == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeString(this.name);
		}
	}

	/**
	 * Subclass Parcel constructors call this first, so the base fields are consumed before the
	 * subclass reads its own.
	 */
	public AbstractConfig(Parcel in) {
		// valueOf throws IllegalArgumentException if the stored name matches no Type constant.
		this.type = Type.valueOf(in.readString());
		this.directory = in.readInt() == 0 ? null : in.readString();
		this.name = in.readInt() == 0 ? null : in.readString();
	}

	/**
	 * Short readable summary of the location, built by each subclass from its own fields.
	 */
	public abstract String getDescription();

	/**
	 * Reverses toByteArray; the cast throws ClassCastException if the bytes hold some other
	 * serialized object.
	 */
	public static AbstractConfig fromByteArray(byte[] buff) throws StreamCorruptedException, IOException, ClassNotFoundException {
		ByteArrayInputStream bis = null;
		ObjectInputStream ois = null;

		try {
			bis = new ByteArrayInputStream(buff);
			ois = new ObjectInputStream(bis);
			return (AbstractConfig) ois.readObject();
		} finally {
			// Closing the object stream also closes the byte stream beneath it; the else branch
			// covers the case where the ObjectInputStream constructor failed, for example on a
			// corrupt stream header.
			if (ois != null)
				ois.close();
			else if (bis != null)
				bis.close();
		}
	}

	/**
	 * Serializes the whole object, subclass fields included, with standard Java serialization,
	 * producing the bytes that fromByteArray expects.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos = null;

		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(this);
			return bos.toByteArray();
		} finally {
			if (oos != null)
				oos.close();
			else if (bos != null)
				bos.close();
		}
	}

}
