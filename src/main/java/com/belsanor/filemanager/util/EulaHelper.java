package com.belsanor.filemanager.util;

import android.content.Context;
import android.util.Log;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The EULA text and whether the user has accepted it. The flag is kept in the application's
 * shared preferences file.
 */
public final class EulaHelper {

    private static final String SPREF_KEY_EULA_ACCEPTED = "eula_accepted";

    private EulaHelper() {
    }

    public static boolean hasAcceptedEula(Context context) {
        return context.getSharedPreferences(Constants.SPREF_NAMESPACE, Context.MODE_PRIVATE)
                .getBoolean(SPREF_KEY_EULA_ACCEPTED, false);
    }

    public static void setAcceptedEula(Context context) {
        context.getSharedPreferences(Constants.SPREF_NAMESPACE, Context.MODE_PRIVATE).edit()
                .putBoolean(SPREF_KEY_EULA_ACCEPTED, true).commit();
    }

    /**
     * The HTML of R.raw.eula, read as UTF-8; an empty string if it cannot be read.
     */
    public static String readEula(Context context) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final InputStream in = context.getResources().openRawResource(R.raw.eula);
            try {
                final byte[] buffer = new byte[Constants.IO_BUF_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, e.getMessage(), e);
            return "";
        }
    }
}
