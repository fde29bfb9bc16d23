/*
 * Runs an AsyncTask that holds its target only through a WeakReference, so a running task does not
 * keep the target from being garbage-collected. Each of the three final AsyncTask callbacks
 * fetches the target afresh and calls the matching subclass hook only while the target is still
 * alive. When the target is gone, the hooks are skipped and doInBackground yields null.
 */
package com.belsanor.filemanager.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {

    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
	mTarget = new WeakReference<WeakTarget>(target);
    }

    /**
     * Replaces the reference, and any callbacks that run afterwards use the new target.
     */
    public void setTarget(WeakTarget target) {
	mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
	WeakTarget target = mTarget.get();
	if (target != null) {
	    onPreExecute(target);
	}
    }

    @Override
    protected final Result doInBackground(Params... params) {
	WeakTarget target = mTarget.get();
	if (target != null) {
	    return doInBackground(target, params);
	}
	return null;
    }

    @Override
    protected final void onPostExecute(Result result) {
	WeakTarget target = mTarget.get();
	if (target != null) {
	    onPostExecute(target, result);
	}
    }

    protected void onPreExecute(WeakTarget target) {
    }

    protected abstract Result doInBackground(WeakTarget target, Params... params);

    protected void onPostExecute(WeakTarget target, Result result) {
    }
}
