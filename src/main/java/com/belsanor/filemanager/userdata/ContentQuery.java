/*
 * Bundles the arguments of a ContentResolver query so they can be built once and run later against
 * any resolver. The one-argument constructor leaves projection, selection, arguments and order
 * null, which the resolver treats as all columns, no filter and default order.
 */
package com.belsanor.filemanager.userdata;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class ContentQuery {

    public final Uri uri;
    public final String[] projection;
    public final String selection;
    public final String[] selectionArgs;
    public final String orderBy;

    public ContentQuery(Uri uri) {
        this.uri = uri;
        this.projection = null;
        this.selection = null;
        this.selectionArgs = null;
        this.orderBy = null;
    }

    public ContentQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.orderBy = orderBy;
    }

    public Cursor query(ContentResolver contentResolver) {
        return contentResolver.query(uri, projection, selection, selectionArgs, orderBy);
    }
}
