/*
 * Lets a screen open other screens inside the FileManagerActivityGroup that hosts it, and adds a
 * few display helpers. Each setInGroup method builds an Intent, adds any extras and hands it to
 * the caller's parent activity, cast to FileManagerActivityGroup, which starts it instead of the
 * caller. Every caller must therefore be a child of that group. A parent of another type throws
 * ClassCastException, and no parent throws NullPointerException. The remaining methods show a long
 * toast and format byte counts and dates for the file dialogs.
 */
package com.belsanor.filemanager.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.Toast;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.ui.AccountsListActivity;
import com.belsanor.filemanager.ui.ApplicationListActivity;
import com.belsanor.filemanager.ui.CloudsCreateActivity;
import com.belsanor.filemanager.ui.ConfigDropboxActivity;
import com.belsanor.filemanager.ui.ConfigFtpActivity;
import com.belsanor.filemanager.ui.ConfigSmbActivity;
import com.belsanor.filemanager.ui.DocumentEntityActivity;
import com.belsanor.filemanager.ui.FileListActivity;
import com.belsanor.filemanager.ui.TypeEntityActivity;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class UiUtils {

    /**
     * Starts an Intent the caller has already built in full, while the other methods build theirs
     * from a target class and extras.
     */
    public static void setInGroupFileListActivity(Activity activity, Intent intent) {
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupTypeEntityActivity(Activity activity) {
	Intent intent = new Intent(activity, TypeEntityActivity.class);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupApplicationListActivity(Activity activity) {
	Intent intent = new Intent(activity, ApplicationListActivity.class);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupAccountsListActivity(Activity activity) {
	Intent intent = new Intent(activity, AccountsListActivity.class);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    /**
     * Passes the entity type string under TAG_TYPE and the icon resource id under TAG_TYPE_IMAGE.
     */
    public static void setInGroupDocumentEntityActivity(Activity activity, String typeEntity, int idResourceIcon) {
	Intent intent = new Intent(activity, DocumentEntityActivity.class);
	intent.putExtra(Constants.TAG_TYPE, typeEntity);
	intent.putExtra(Constants.TAG_TYPE_IMAGE, idResourceIcon);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    /**
     * The extras come from FileListActivity.buildIntent, so that activity's own method decides how
     * the config is packed.
     */
    public static void setInGroupFileListActivity(Activity activity, AbstractConfig config) {
	Intent intent = FileListActivity.buildIntent(activity, config);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }
    
    public static void setInGroupCloudsCreateActivity(Activity activity) {
	Intent intent = new Intent(activity, CloudsCreateActivity.class);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    /**
     * This overload and its Ftp and Dropbox counterparts put only an AbstractConfig.Type under
     * PARAMETER_CLOUD_TYPE. The id-and-config overloads below instead put a long under TAG_TASK_ID
     * and the Parcelable under PARAMETER_CLOUD_CONFIG.
     */
    public static void setInGroupConfigSmbActivity(Activity activity, AbstractConfig.Type cloudType) {
	Intent intent = new Intent(activity, ConfigSmbActivity.class);
	intent.putExtra(Constants.PARAMETER_CLOUD_TYPE, cloudType);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupConfigFtpActivity(Activity activity, AbstractConfig.Type cloudType) {
	Intent intent = new Intent(activity, ConfigFtpActivity.class);
	intent.putExtra(Constants.PARAMETER_CLOUD_TYPE, cloudType);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }
    
    public static void setInGroupConfigDropboxActivity(Activity activity, AbstractConfig.Type cloudType) {
	Intent intent = new Intent(activity, ConfigDropboxActivity.class);
	intent.putExtra(Constants.PARAMETER_CLOUD_TYPE, cloudType);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupConfigSmbActivity(Activity activity, long id, Parcelable config) {
	Intent intent = new Intent(activity, ConfigSmbActivity.class);
	intent.putExtra(Constants.TAG_TASK_ID, id);
	intent.putExtra(Constants.PARAMETER_CLOUD_CONFIG, config);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    public static void setInGroupConfigFtpActivity(Activity activity, long id, Parcelable config) {
	Intent intent = new Intent(activity, ConfigFtpActivity.class);
	intent.putExtra(Constants.TAG_TASK_ID, id);
	intent.putExtra(Constants.PARAMETER_CLOUD_CONFIG, config);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }
    
    public static void setInGroupConfigDropboxActivity(Activity activity, long id, Parcelable config) {
	Intent intent = new Intent(activity, ConfigDropboxActivity.class);
	intent.putExtra(Constants.TAG_TASK_ID, id);
	intent.putExtra(Constants.PARAMETER_CLOUD_CONFIG, config);
	FileManagerActivityGroup parentActivity = ((FileManagerActivityGroup) activity.getParent());
	parentActivity.startActivity(intent);
    }

    /**
     * This a a small shortcut
     * method to make a long Toast
     * using the passed in context with
     * passed in string
     *
     * @param context - Context to use
     * @param text    - Text for toast
     */
    public static void showToast(Context context, String text) {
	Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Formats a byte count with one decimal and a unit prefix. When si is true it uses powers of
     * 1000 with kB, MB and so on; otherwise it uses powers of 1024 with KiB, MiB and so on.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
	int unit = si ? 1000 : 1024;
	// Counts below one unit, including zero and negatives, are printed as a plain number, so 999
	// with si gives "999 B".
	if (bytes < unit) return bytes + " B";
	// exp is the power of unit that fits, rounded down. For 1536 with si, log(1536)/log(1000) is
	// about 1.06, so exp is 1. For any long at or above unit, exp stays between 1 and 6, so
	// charAt(exp - 1) always falls within the six prefix letters.
	int exp = (int) (Math.log(bytes) / Math.log(unit));
	String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
	// Divides by unit^exp. For 1536, si gives 1.536, printed "1.5 kB", and without si 1536/1024 =
	// 1.5 gives "1.5 KiB". String.format uses the default locale, so the decimal mark may be a
	// comma.
	return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    
    public static String dateFormat(Date date) {
	// A new SimpleDateFormat is built on every call because instances of that class are not
	// thread-safe. Day and month names follow the default locale.
	SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
	return sdf.format(date);
    }
}
