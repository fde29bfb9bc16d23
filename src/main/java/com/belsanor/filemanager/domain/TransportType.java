/*
 * Describes one transport type: its type name, integer name, icon and message values, an enabled
 * flag, and counts of backup tasks and configs. It can be passed between components as a
 * Parcelable. An instance is built from a provider cursor or from a Parcel produced by
 * writeToParcel, and the Parcel constructor must read fields in the same order writeToParcel
 * writes them. getConfig gives a new SdcardConfig for the SDCARD type. For any other type it loads
 * the stored TransportConfig matching the type name and deserializes it.
 */
package com.belsanor.filemanager.domain;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.provider.TransportConfigContract;
import com.belsanor.filemanager.provider.TransportTypeContract;

public class TransportType implements Parcelable {

    public long id;

    public String type;

    public int name;
    public int icon;
    public boolean isEnabled;
    public int disabledMessage;

    public int countBackupTasks = 0;
    public int countConfigs = 0;
    public TransportType() {
    }

    public TransportType(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns._ID));
        type = cursor.getString(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns.TYPE));
        name = cursor.getInt(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns.NAME));
        icon = cursor.getInt(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns.ICON));
        // Only a stored 1 counts as enabled.
        isEnabled = cursor.getInt(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns.IS_ENABLED)) == 1;
        disabledMessage = cursor.getInt(cursor
                .getColumnIndexOrThrow(TransportTypeContract.Columns.DISABLED_MESSAGE));
        countBackupTasks = cursor.getInt(cursor
                .getColumnIndexOrThrow(TransportTypeContract.Columns.COUNT_BACKUP_TASKS));
        countConfigs = cursor.getInt(cursor.getColumnIndexOrThrow(TransportTypeContract.Columns.COUNT_CONFIGS));
    }

    /**
     * Reads in exactly the order writeToParcel writes: the id, a presence marker, the type string
     * only when the marker is nonzero, then six ints. A marker of 0 restores a null type.
     */
    public TransportType(Parcel parcel) {
        id = parcel.readLong();
        type = parcel.readInt() == 0 ? null : parcel.readString();
        name = parcel.readInt();
        icon = parcel.readInt();
        isEnabled = parcel.readInt() == 1;
        disabledMessage = parcel.readInt();
        countBackupTasks = parcel.readInt();
        countConfigs = parcel.readInt();
    }

    public AbstractConfig.Type getType() {
        return AbstractConfig.Type.valueOf(type);
    }

    /**
     * Queries by type name, not by id. The result is null when no config row matches; when several
     * rows match, only the first is used.
     */
    private TransportConfig getTransportConfig(Context context) {
        Uri uri = TransportConfigContract.buildTransportTypeUri(type);

        return TransportConfig.load(context.getContentResolver(), uri);
    }

    /**
     * For SDCARD no stored row is needed, so a new SdcardConfig is returned directly. For other
     * types the result is null when no config row exists or deserialization fails. The failure is
     * logged, not rethrown, so callers must check for null.
     */
    public AbstractConfig getConfig(Context context) {
        AbstractConfig result = null;

        // Comparing the constant's name with type avoids getType, which would throw on a null or
        // unknown name.
        if (AbstractConfig.Type.SDCARD.name().equals(type)) {

            result = new SdcardConfig();
        } else {
            TransportConfig config = getTransportConfig(context);
            if (config != null) {
                try {
                    result = config.getConfig();
                } catch (Exception e) {
                    Log.e(Constants.LOG_TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TransportType> CREATOR = new Parcelable.Creator<TransportType>() {

        @Override
        public TransportType createFromParcel(Parcel source) {
            return new TransportType(source);
        }

        @Override
        public TransportType[] newArray(int size) {
            return new TransportType[size];
        }
    };

    /**
     * A null type is written as the marker 0 with no string, and any other type as 1 followed by
     * the string. A change to this order needs the same change in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        if (type == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(type);
        }
        dest.writeInt(name);
        dest.writeInt(icon);
        dest.writeInt(isEnabled ? 1 : 0);
        dest.writeInt(disabledMessage);
        dest.writeInt(countBackupTasks);
        dest.writeInt(countConfigs);
    }
}
