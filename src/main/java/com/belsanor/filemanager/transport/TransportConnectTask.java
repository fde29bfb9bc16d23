/*
 * Checks in the background that a saved connection config works and can write. It builds a
 * transport from the config, then creates and removes a uniquely named directory inside the
 * configured directory. doInBackground packs the outcome into a ResultInfo, and onPostExecute
 * turns it into onSuccessConnected with the config or onFailureConnected with the status code and
 * message.
 */
package com.belsanor.filemanager.transport;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.util.ProgressAsyncTask;

import java.util.UUID;

public class TransportConnectTask extends ProgressAsyncTask<AbstractConfig, Void, TransportConnectTask.ResultInfo, Context> {

    private final static String TAG = TransportConnectTask.class.getSimpleName();
    private final OnConnectedListener listener;

    public interface OnConnectedListener {
        void onSuccessConnected(AbstractConfig config);

        void onFailureConnected(int eventCode, String eventMessage);
    }

    public TransportConnectTask(Context target, Activity activity, OnConnectedListener listener,
            ProgressDialogInfo progressDialogInfo) {
        super(target, activity, progressDialogInfo);
        this.listener = listener;
    }

    /**
     * Each constructor fills only the fields its status needs: success carries the config, failure
     * carries the exception message, auth carries neither; unused fields stay null.
     */
    public static class ResultInfo {
        public static final int STATUS_SUCCESS = 1;
        public static final int STATUS_FAILURE = 2;
        public static final int STATUS_AUTH = 3;

        public final int code;
        public final AbstractConfig config;
        public final String message;

        ResultInfo(int code) {
            this.code = code;
            config = null;
            message = null;
        }

        ResultInfo(int code, String message) {
            this.code = code;
            this.config = null;
            this.message = message;
        }

        ResultInfo(int code, AbstractConfig config) {
            this.code = code;
            this.config = config;
            this.message = null;
        }
    }

    @Override
    protected ResultInfo doInBackground(Context target, AbstractConfig... params) {
        final AbstractConfig config = params[0];
        // create returns null when FTP or Dropbox construction fails; the first call on it then
        // throws inside the try, and the catch runs with transport still null.
        final Transport transport = TransportCreator.create(config);

        // A random UUID as the probe directory name is unlikely to clash with an existing entry.
        String genUUID = UUID.randomUUID().toString();

        try {
            // Probe write access by creating and removing a temporary directory
            transport.connect();
            transport.changeDir(config.getDirectory());
            transport.makeDir(genUUID);
            transport.changeDir(genUUID);
            // Steps back to the configured directory so deleteDir removes the probe by its bare
            // name from there.
            transport.upDir();
            transport.deleteDir(genUUID);
            transport.disconnect();

            // If the task was cancelled while probing, null is returned instead of a result.
            return isCancelled() ? null : new ResultInfo(ResultInfo.STATUS_SUCCESS, config);
        } catch (Exception e) {
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
            // Disconnect errors are swallowed so the original failure is the one reported.
            if (transport != null) {
                try {
                    transport.disconnect();
                } catch (Exception e1) {
                }
            }
            // A message matching the localized smbtransport_access text, ignoring case, maps to
            // STATUS_AUTH with no message; anything else is STATUS_FAILURE carrying the message,
            // which may be null.
            if (e.getMessage() != null
                    && e.getMessage().equalsIgnoreCase(
                            target.getString(R.string.smbtransport_access))) {
                return new ResultInfo(ResultInfo.STATUS_AUTH);
            }
            return new ResultInfo(ResultInfo.STATUS_FAILURE, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(Context target, ResultInfo result) {
        super.onPostExecute(target, result);
        // super runs first; the listener is optional, and with none set the result is dropped.
        if (listener != null) {
            if (result.code == ResultInfo.STATUS_SUCCESS) {
                listener.onSuccessConnected(result.config);
            } else {
                listener.onFailureConnected(result.code, result.message);
            }
        }
    }

}
