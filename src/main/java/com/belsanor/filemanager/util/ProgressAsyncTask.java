/*
 * Shows a progress dialog while a background task runs, where the task's target is a Context held
 * through WeakAsyncTask. When a new target is attached, it rebuilds or dismisses that dialog.
 * onPreExecute shows the dialog, onPostExecute dismisses it, and setTarget compares the task
 * status with whether the dialog is showing and brings the two back in line. The context field
 * also serves as the stored target: it starts as the activity, or as the target when no activity
 * is given, and each show, dismiss or reattach replaces it with the target. The dialog and its
 * custom view are held only through weak references.
 */
package com.belsanor.filemanager.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.ui.FileListActivity;

import java.lang.ref.WeakReference;

public abstract class ProgressAsyncTask<Params, Progress, Result, WeakTarget extends Context> extends WeakAsyncTask<Params, Progress, Result, WeakTarget> implements DialogInterface.OnCancelListener {
    /**
     * When this is null, showDialog builds nothing. progressStatus chooses between the plain text
     * layout and the file progress layout.
     */
    protected ProgressDialogInfo info;
    protected WeakReference<AlertDialog> progress;
    /**
     * Set only when the progressStatus layout is shown; the plain text dialog leaves it unchanged.
     */
    protected WeakReference<View> view;
    /**
     * Starts as the activity when one is given, so until the first show, finish or reattach,
     * getTarget returns that activity.
     */
    Context context;

    public ProgressAsyncTask(WeakTarget target, Activity activity, ProgressDialogInfo info) {
        super(target);
        this.info = info;
        if (activity != null) {
            this.context = activity;
        } else {
            this.context = target;
        }
    }

    public void setTarget(WeakTarget target) {
        super.setTarget(target);
        // The dialog shown again below is built from the new target.
        this.context = target;
        // The weak reference may already be cleared, in which case there is nothing to bring in
        // line and only the new target is kept.
        Dialog dialog = progress != null ? progress.get() : null;
        if (dialog != null) {
            //Если диалоговое окно не отображается и задача выполняется
            if (getStatus() == AsyncTask.Status.RUNNING && !dialog.isShowing()) {
                showDialog(target);
            } else if (getStatus() != AsyncTask.Status.RUNNING && dialog.isShowing()) {
                //Если диалоговое окно отображается и задача уже завершилась
                dismissDialog();
            }
        }
    }

    /**
     * Builds the dialog from context, which before any reattach is the constructor's activity, or
     * the target when none was given.
     */
    protected void onPreExecute(WeakTarget target) {
        showDialog(target);
    }

    protected void onPostExecute(WeakTarget target, Result result) {
        dismissDialog();
        this.context = target;
    }

    /**
     * Cancels with interruption only while the task is running, so a cancel on a pending or
     * finished task does nothing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (getStatus() == AsyncTask.Status.RUNNING) {
            cancel(true);
        }
    }

    public WeakTarget getTarget() {
        return (WeakTarget) this.context;
    }

    /**
     * Each call builds a new dialog and replaces the progress reference, so a dialog shown earlier
     * can no longer be reached by dismissDialog.
     */
    public void showDialog(final WeakTarget target) {
        if (info != null)
            if (!info.progressStatus) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(info.title);
                builder.setCancelable(info.cancelable);
                View v = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
                TextView textLine = (TextView) v.findViewById(R.id.text);
                textLine.setTextColor(Color.BLACK);
                textLine.setText(R.string.txt_prepare);
                builder.setView(v);
                // Cancelling this dialog only notifies the file list's view task; it does not
                // reach this class's onCancel, so the task itself is not cancelled here.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (context instanceof FileListActivity) {
                            ((FileListActivity) context).getViewFileTask().onStateCancel();
                        }
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                progress = new WeakReference<AlertDialog>(dialog);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(info.message);
                builder.setCancelable(info.cancelable);
                builder.setMessage("");
                View v = LayoutInflater.from(context).inflate(R.layout.dialog_file_progress, null);
                TextView commonProgressLine = (TextView) v.findViewById(R.id.commmon_progress_line);
                commonProgressLine.setText(R.string.txt_prepare);
                TextView progressLine = (TextView) v.findViewById(R.id.progress_line);
                progressLine.setText(R.string.txt_prepare);
                builder.setView(v);
                // Both buttons report to the target, so in this mode the target must implement
                // DialogInterface.OnClickListener or the cast throws ClassCastException.
                builder.setNegativeButton("Cancel", (DialogInterface.OnClickListener) target);
                builder.setPositiveButton("In background", (DialogInterface.OnClickListener) target);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Returning true consumes Back and the first Search press, so neither key
                        // closes the dialog. Repeated Search presses fall through to the default
                        // handling.
                        if ((keyCode == KeyEvent.KEYCODE_SEARCH
                                && event.getRepeatCount() == 0)
                                || keyCode == KeyEvent.KEYCODE_BACK)
                            return true;
                        else
                            return false;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                progress = new WeakReference<AlertDialog>(dialog);
                view = new WeakReference<View>(v);
            }
        // Runs even when info is null, so the target is stored although no dialog was shown.
        this.context = target;
    }

    /**
     * Does nothing when no dialog was ever shown or when the dialog has already been collected.
     */
    public void dismissDialog() {
        if (progress == null) {
            return;
        }
        AlertDialog dialog = progress.get();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        AlertDialog dialog = progress != null ? progress.get() : null;
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    /**
     * Settings read by showDialog. title heads the plain dialog and message heads the progress
     * dialog.
     */
    public static class ProgressDialogInfo {
        public final String title;
        public final String message;
        public final boolean indeterminate;
        public final boolean cancelable;
        public final boolean progressStatus;

        public ProgressDialogInfo(String title, String message, boolean indeterminate, boolean cancelable, boolean progressStatus) {
            this.title = title;
            this.message = message;
            this.indeterminate = indeterminate;
            this.cancelable = cancelable;
            this.progressStatus = progressStatus;
        }
    }

    public AlertDialog getDialog() {
        return progress.get();
    }
}
