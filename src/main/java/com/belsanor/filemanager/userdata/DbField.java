/*
 * Holds one column's description and value and moves it between a Cursor, a backup stream and
 * ContentValues. Every value-specific step is delegated to the column's DbFieldType. backup and
 * restore use the same record layout, so a field written by one can be read back by the other. A
 * field built with the no-argument constructor has neither info nor value until restore fills
 * them.
 */
package com.belsanor.filemanager.userdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.belsanor.filemanager.entity.BucketMeta;
import com.belsanor.filemanager.transport.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DbField {

    private DbFieldInfo fieldInfo = null;
    private DbFieldValue<?> fieldValue = null;

    public DbField() {
    }

    public DbField(DbFieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public DbField(DbFieldInfo fieldInfo, Cursor c) {
        this.fieldInfo = fieldInfo;
        // The value is read from the cursor column whose position is stored in fieldInfo, so that
        // index must match the query's projection.
        this.fieldValue = fieldInfo.type().read(c, fieldInfo.index());
    }

    public long length() {
	    // A missing value counts as zero; otherwise the size is the value's length plus the column
	    // name's length, e.g. a value of length 10 in column "title" gives 15.
	    if (this.fieldValue == null) return 0;
        return this.fieldValue.length() + fieldInfo.name().length();
    }

    public DbFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public DbFieldValue<?> getFieldValue() {
        return fieldValue;
    }

    public void backup(final Transport transport, final boolean encode, final String password, final DataOutputStream os) throws IOException {
        // Record layout is the index as an int, then name and type name as modified UTF-8 strings,
        // then the type-specific payload; restore reads them in exactly this order.
        os.writeInt(this.fieldInfo.index());
        os.writeUTF(this.fieldInfo.name());
        os.writeUTF(this.fieldInfo.type().name());
        this.fieldInfo.type().backup(transport, encode, password, os, this.fieldValue);
    }

    public void restore(final DataInputStream is, final Transport transport, final boolean encode, final String password, final String path) throws IOException {
        final int index = is.readInt();
        final String name = is.readUTF();
        final String type = is.readUTF();
        // The stored type name is resolved before the payload is read, because the type decides
        // how the payload is decoded.
        this.fieldInfo = new DbFieldInfo(name, index, type);
        this.fieldValue = this.fieldInfo.type().restore(is, transport, encode, password, path);
    }

    public void toContentValues(final ContentValues contentValues) {
        this.fieldInfo.type().toContentValues(contentValues, this.fieldInfo.name(), this.fieldValue);
    }

    public boolean onInsertFinished(final Transport transport, final boolean encode, final String password, final Uri uri, final ContentResolver resolver, final BucketMeta meta) throws Exception {
        return this.fieldInfo.type().onInsertFinished(transport, encode, password, uri, this.fieldValue, resolver, meta);
    }

    @Override
    public String toString() {
        return "DbField [fieldInfo=" + this.fieldInfo + ", fieldValue=" + this.fieldValue + "]";
    }
}
