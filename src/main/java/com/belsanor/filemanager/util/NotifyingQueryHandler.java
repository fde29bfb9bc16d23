/*
 * Wraps AsyncQueryHandler so callers can start queries, inserts, updates and deletes with fewer
 * arguments and receive results through weakly held listeners, with a flag recording whether the
 * latest operation has finished. Each start method clears the flag and passes a null cookie, with
 * token -1 except in the overload that takes a token. Each completion callback sets the flag and
 * forwards to any listener still alive. Query results reach both listener kinds, while insert,
 * update and delete results reach only the operation listener. A cursor that no listener receives
 * is closed here.
 */
package com.belsanor.filemanager.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class NotifyingQueryHandler extends AsyncQueryHandler {
	
	private static final String TAG = NotifyingQueryHandler.class.getSimpleName();

	/**
	 * Weak references keep the handler from holding a listener, such as a screen, in memory; once
	 * a listener is collected, its callbacks are dropped silently.
	 */
	private WeakReference<NotifyingOperationListener> operationListener;
	private WeakReference<NotifyingQueryListener> queryListener;
	/**
	 * One flag serves every operation: starting a new one resets it even if an earlier one is
	 * still pending, and any completion sets it.
	 */
	private boolean completed = false;

	public NotifyingQueryHandler(ContentResolver cr, NotifyingOperationListener listener) {
		super(cr);
		setOperationListener(listener);
	}
	
	public NotifyingQueryHandler(ContentResolver cr, NotifyingQueryListener listener) {
		super(cr);
		setQueryListener(listener);
	}

	public void setOperationListener(NotifyingOperationListener listener) {
		this.operationListener = new WeakReference<NotifyingOperationListener>(listener);
	}

	/**
	 * Setting the field to null rather than clearing the reference works because every callback
	 * checks for null before calling get().
	 */
	public void clearOperationListener() {
		operationListener = null;
	}

	public void setQueryListener(NotifyingQueryListener listener) {
		this.queryListener = new WeakReference<NotifyingQueryListener>(listener);
	}
	
	public void clearQueryListener() {
		queryListener = null;
	}
	
	public boolean isCompleted() {
		return completed;
	}

	public void startQuery(Uri uri, String[] projection) {
		completed = false;
		// Token -1 and a null cookie mean the callback cannot tell this query apart from the other
		// untokened calls.
		startQuery(-1, null, uri, projection, null, null, null);
	}

	public void startQuery(int token, Uri uri, String[] projection, String sortOrder) {
		completed = false;
		startQuery(token, null, uri, projection, null, null, sortOrder);
	}
	
    public void startQuery(Uri uri, String[] projection, String sortOrder) {
        completed = false;
        startQuery(-1, null, uri, projection, null, null, sortOrder);
    }

    public void startQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
        completed = false;
        startQuery(-1, null, uri, projection, selection, selectionArgs, orderBy);
	}

	public void startUpdate(Uri uri, ContentValues values) {
		completed = false;
		startUpdate(-1, null, uri, values, null, null);
	}

	public void startInsert(Uri uri, ContentValues values) {
		completed = false;
		startInsert(-1, null, uri, values);
	}

	public void startDelete(Uri uri) {
		completed = false;
		startDelete(-1, null, uri, null, null);
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
		// The flag is set before the listeners run, so a listener that checks isCompleted sees
		// true.
		completed = true;
		
		final NotifyingOperationListener currentOperationListener = operationListener == null ? null : operationListener.get();
		final NotifyingQueryListener currentQueryListener = queryListener == null ? null : queryListener.get();
		
		// When either listener is present, it takes ownership of the cursor; when both are
		// present, both receive the same cursor object.
		if (currentOperationListener != null || currentQueryListener != null) {
		    if (currentOperationListener != null) {
		        currentOperationListener.onQueryComplete(token, cookie, cursor);
		    }
		    if (currentQueryListener != null) {
		        currentQueryListener.onQueryComplete(token, cookie, cursor);
		    }
		} else {
		    // Nobody takes the cursor, so close it here
		    if (cursor != null) {
                cursor.close();
            }
		}
	}

    @Override
    protected void onInsertComplete(final int token, final Object cookie, final Uri uri) {
        // Inserts, updates and deletes notify only the operation listener; a handler built with a
        // query listener gets the flag change and nothing else.
        completed = true;
        final NotifyingOperationListener listener = operationListener == null ? null : operationListener.get();
        if (listener != null) {
            listener.onInsertComplete(token, cookie, uri);
        }
    }

    @Override
    protected void onUpdateComplete(final int token, final Object cookie, final int result) {
        completed = true;
        final NotifyingOperationListener listener = operationListener == null ? null : operationListener.get();
        if (listener != null) {
            listener.onUpdateComplete(token, cookie, result);
        }
    }
    

    @Override
    protected void onDeleteComplete(final int token, final Object cookie, final int result) {
        completed = true;
        final NotifyingOperationListener listener = operationListener == null ? null : operationListener.get();
        if (listener != null) {
            listener.onDeleteComplete(token, cookie, result);
        }
    }
    
    /**
     * Lighter interface for callers that only run queries and need no insert, update or delete
     * callbacks.
     */
    public interface NotifyingQueryListener {
        public void onQueryComplete(int token, Object cookie, Cursor cursor);
    }
    
    public interface NotifyingOperationListener {
        public void onQueryComplete(int token, Object cookie, Cursor cursor);
        public void onInsertComplete(int token, Object cookie, Uri uri);
        public void onUpdateComplete(int token, Object cookie, int result);
        public void onDeleteComplete(int token, Object cookie, int result);
    }

}
