package com.belsanor.filemanager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsanor.filemanager.Constants;

/**
 * Reads and writes values in the application's shared preferences file.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(Constants.SPREF_NAMESPACE, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    /**
     * Commits at once, because callers save only in onPause.
     */
    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }
}
