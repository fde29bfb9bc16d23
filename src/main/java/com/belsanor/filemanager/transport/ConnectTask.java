package com.belsanor.filemanager.transport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.FileManagerApplication;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.util.WeakAsyncTask;

import java.lang.ref.WeakReference;

/**
 * ConnectTask helps in connecting to an external storage service based on provided
 * settings in the background thread.
 * <p/>
 *
 * @deprecated
 */
@Deprecated
public class ConnectTask extends WeakAsyncTask<AbstractConfig, Void, ConnectTask.ResultInfo, Activity> {

    public static interface OnConnectedListener {

        /**
         * called before we post the work in the background thread.
         * @param task the connecting task itself.
         */
        public void onConnectStarted(ConnectTask task);

        /**
         * this will be called just before the task finishes, once the task has dismissed its own
         * progress dialog; one should dismiss any dialog shown in onConnectStarted
         * @param isValid         indicate if it's connected.
         * @param account   the checked settings, or null on failure.
         */
        public void onConnected(boolean isValid, AbstractConfig account);

    }

    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAILURE = 2;

    /**
     * The code is STATUS_SUCCESS or STATUS_FAILURE; a failure carries only a message, a success
     * only the settings.
     */
    static class ResultInfo {
        final int code;
        final String message;

        final AbstractConfig settings;

        ResultInfo(int code, String message) {
            this.code = code;
            this.message = message;
            this.settings = null;
        }

        ResultInfo(int code, AbstractConfig settings) {
            this.code = code;
            // The message is empty rather than null, so TextUtils.isEmpty picks the generic text
            // if it is ever shown.
            this.message = "";
            this.settings = settings;
        }
    }

    private final OnConnectedListener listener;

    private WeakReference<ProgressDialog> progress;

    public ConnectTask(Activity target, OnConnectedListener listener) {
        super(target);
        this.listener = listener;
    }

    public ConnectTask(Activity target, OnConnectedListener listener, ProgressDialog progress) {
        super(target);
        this.listener = listener;
        this.progress = new WeakReference<ProgressDialog>(progress);
    }

    @Override
    protected void onPreExecute(Activity target) {
        // Any dialog passed to the constructor is replaced here by a new indeterminate one, held
        // weakly so it does not keep the activity alive; onPostExecute dismisses it.
        progress = new WeakReference<ProgressDialog>(ProgressDialog.show(target, null, target.getString(R.string.account_connecting), true));
        if (null != listener) {
            listener.onConnectStarted(this);
        }
    }

    @Override
    protected ResultInfo doInBackground(Activity target, AbstractConfig... params) {
        // Only the first config is used; executing with no argument throws
        // ArrayIndexOutOfBoundsException.
        AbstractConfig config = params[0];

        Transport transport = TransportCreator.create(config);

        // Connect, list and disconnect form one check; an exception from any step turns the whole
        // check into a failure.
        try {
            transport.connect();
            for (TFile item : transport.listFiles()) {
                Log.e("fffffffffffffff", item.getPath());
            }
            transport.disconnect();
        } catch (Exception e) {
            // usually this is due to an incorrect credential setting.
            if (transport != null) {
                try {
                    transport.disconnect();
                } catch (Exception e1) {
                }
            }
            Log.v(Constants.LOG_TAG, config.dump());
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
            // For SMB the user sees a fixed string instead of the exception text.
            if(transport instanceof SmbTransport){
                String msgEx = FileManagerApplication.getStringFromId(R.string.ftptransport_path_not_allowed);
                return new ResultInfo(STATUS_FAILURE, msgEx);
            } else return new ResultInfo(STATUS_FAILURE, e.getMessage());
        }
        // On success the checked config travels back so the listener can receive it.
        return new ResultInfo(STATUS_SUCCESS, config);
    }

    @Override
    protected void onPostExecute(Activity target, ResultInfo result) {
        ProgressDialog dialog = progress.get();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (result.code == STATUS_FAILURE) {
            // A null or empty message, such as from an exception without text, falls back to the
            // generic failure string.
            Toast.makeText(target, TextUtils.isEmpty(result.message) ? target.getString(R.string.failure_config_check) : result.message, Toast.LENGTH_LONG).show();
        }
        if (null != listener) {
            // Settings are null on failure because the message constructor never sets them.
            listener.onConnected(result.code != STATUS_FAILURE, result.settings);
        }
    }

}
