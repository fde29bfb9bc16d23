package com.belsanor.filemanager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static final fields with literal values are compile-time constants, so their values are copied
 * into every class that uses them; changing one means rebuilding those classes too.
 */
public final class Constants {

    /**
     * Not final, so unlike its neighbours it is read at run time and any code can reassign it.
     */
    public static String APK_CACHE_DIR = "restored_apks";

    public final static String LOG_TAG = "com.belsanor.backup";

    public final static String DATABASE_NAME = "backup.db";
    public final static int DATABASE_VERSION = 19;

    public final static String SPREF_NAMESPACE = "com.belsanor.filemanager.SharedPreferences";
    public final static String FILE_FIRSTSTART = "firststart";
    public final static String FILE_LOCATIONS = "locations";
    public final static String DIR_ROOT = "pw-backup";
    public final static String DIR_SDCARD = "sdcard";
    public final static String DIR_APPLICATIONS = "applications";
    public final static String DIR_CONTACTS = "contacts";
    public final static String DIR_BOOKMARKS = "bookmarks";
    public final static String DIR_CALL_LOG = "call_log";
    public final static String DIR_SMS = "sms";
    public final static String DIR_DICTIONARY = "dictionary";
    /**
     * Unlike the single-name DIR_ entries above, this is a multi-segment path that begins with a
     * slash.
     */
    public final static String DIR_CACHE = "/Android/data/com.belsanor.filemanager/cache";    
    public final static String AUTHORITY = "com.belsanor.filemanager";
    
    public final static String TAG = "file_manager";

    public final static String TAB_HOST_IMAGE = "tab_host_image";
    public final static String TAB_HOST_NAME = "tab_host_name";
    
    /**
     * The prefixes are mixed (com.belsanor.filemanager and com.belsanor.backup), so keep each value
     * exactly as written.
     */
    public final static String TAG_TASK_ID = "com.belsanor.filemanager.TASK_ID";
    
    public final static String ACTION_ALARM = "com.belsanor.filemanager.action.ALARM";
    
    public final static String OPERATION_BACKUP = "backup";
    public final static String OPERATION_RESTORE = "restore";

    public final static String TAG_LOCATION_ID = "com.belsanor.backup.LOCATION_ID";

    public final static String TAG_DROPBOX_LOCATION_STATE = "com.belsanor.backup.ui.DROPBOX_LOCATION_STATE";
    public final static String TAG_SMB_LOCATION_PATH = "com.belsanor.backup.ui.SMB_PATH";
    public final static String TAG_SMB_SHOW_SCAN_HOSTS_DIALOG = "com.belsanor.backup.ui.SMB_SHOW_SCAN_HOSTS_DIALOG";
    public final static String TAG_SMB_LOCATION_STATE = "com.belsanor.backup.ui.SMB_LOCATION_STATE";    
    public final static String TAG_FTP_LOCATION_PATH = "com.belsanor.backup.ui.FTP_PATH";
    public final static String TAG_FTP_LOCATION_STATE = "com.belsanor.backup.ui.FTP_LOCATION_STATE";
    public final static String TAG_SDCARD_LOCATION_PATH = "com.belsanor.backup.ui.SDCARD_PATH"; 
    public final static String TAG_SDCARD_LOCATION_NAME = "com.belsanor.backup.ui.NAME";  
    public final static String TAG_SDCARD_LOCATION_STATE = "com.belsanor.backup.ui.SDCARD_LOCATION_STATE";
    public final static String TAG_DROPBOX_LOCATION_PATH = "com.belsanor.backup.ui.DROPBOX_PATH";    
    
    public final static String TAG_OPERATION_INFO = "com.belsanor.backup.OPERATION_INFO";
    public final static String TAG_OPERATION = "com.belsanor.backup.Operation";
    public final static String TAG_MESSAGE = "com.belsanor.backup.Message";
    public final static String TAG_RESULT_MESSAGE = "com.belsanor.backup.RESULT_MESSAGE";    
    public final static String TAG_RESULT_SUCCESS = "com.belsanor.backup.RESULT_SUCCESS";
    public final static String TAG_STATUS = "com.belsanor.backup.Status";
    public final static String TAG_CONFIG = "com.belsanor.backup.CONFIG";
    public final static String TAG_PACKAGES = "com.belsanor.backup.PACKAGES";
    public final static String TAG_PATH = "com.belsanor.backup.Path";
    public final static String TAG_BACKUP_NAME = "com.belsanor.backup.BackupName";
    public final static String TAG_RESTORE_INFO = "com.belsanor.backup.RESTORE_INFO";
    public final static String TAG_RESTORE_Dir = "com.belsanor.backup.RestoreDir";
    public final static String TAG_ACTION = "com.belsanor.backup.ACTION";
    public final static String TAG_BACKUP_ID = "com.belsanor.backup.BackupId";
    
    public final static String TAG_NEW = "new_tag";
    
    public final static String WAIT_MSG = "wait_msg";
    public final static String TAG_TYPE = "com.belsanor.filemanager.ui.SHOW_TYPE_ENTITY";
    
    public final static String TAG_BUCKET_ENTITY_LIST_ACTIVITY_APK_LIST = "com.belsanor.backup.ui.BUCKET_ENTITY_LIST_ACTIVITY.APK_LIST";
    public final static String TAG_ENTITY_ACTIVITY_ACTION = "com.belsanor.backup.ui.ENTITY_ACTIVITY.ACTION";
    public final static String TAG_BUCKET_ENTITY_LIST_ACTIVITY_ACTION = "com.belsanor.backup.ui.BUCKET_ENTITY_LIST_ACTIVITY.ACTION";
            
    public final static String DB_AUTHORITY_ENTRY = "com.belsanor.filemanager.entry";
    public final static String DB_AUTHORITY_DATA = "com.belsanor.filemanager.data";
    
    public final static String SPREF_KEY_BACKUP_RESULT_INFO = "backup_result_info";
    
    public final static String PARAMETER_CLOUD_TYPE = "com.belsanor.filemanager.ui.PARAMETER_CLOUD_TYPE";
    public final static String PARAMETER_CLOUD_CONFIG = "com.belsanor.filemanager.ui.PARAMETER_CLOUD_CONFIG";
    
    /**
     * android.test.purchased is a reserved Google Play Billing test product ID that returns a
     * successful purchase without a real charge.
     */
    public final static String PRODUCT_ID = "android.test.purchased";
    
    public final static String TAG_TYPE_IMAGE = "com.belsanor.filemanager.ui.SHOW_TYPE_ENTITY_IMAGE";
    
    public final static String TAG_TRANSPORT_TYPE = "TRANSPORT_TYPE";
    
    public final static String TAB_HOST_LOCATION_CHANGE = "com.belsanor.filemanager.TAB_HOST_LOCATION_CHANGE";
    
    public final static String STATUS_ACTIVITY_RESULT = "com.belsanor.backup.ui.StatusActivity.RESULT";
    public final static String STATUS_ACTIVITY_NUMBER_OF_OPERATIONS = "com.belsanor.backup.ui.StatusActivity.NUMBER_OF_OPERATIONS";
    public final static String STATUS_ACTIVITY_OPERATION_NAME_PREFIX = "com.belsanor.backup.ui.StatusActivity.OPERATION_NAME_PREFIX";
    
    public final static String GOOGLE_ANALYTICS_UA = "YOUR_GOOGLE_ANALYTICS_ID";
    public final static String GOOGLE_ANALYTICS_ID = "YOUR_GOOGLE_ANALYTICS_ID";
    
    // Base64-encoded RSA public key
    public final static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    
    public final static boolean DEBUG = false;
    /**
     * 4096 = 4 × 1024.
     */
    public final static int IO_BUF_SIZE = 4096;
    
    /**
     * Builds a new JSONObject on every call and returns its text form. JSONObject.put throws only
     * for a null key or a non-finite number, so none of these calls throws, but callers must still
     * handle JSONException.
     */
    public static String getDropboxConfig() throws JSONException {
		JSONObject json = new JSONObject();		
		
		json.put("consumer_key", "YOUR_DROPBOX_CONSUMER_KEY");
		json.put("consumer_secret", "YOUR_DROPBOX_CONSUMER_SECRET");
		json.put("server", "api.dropbox.com");
		json.put("content_server", "api-content.dropbox.com");
		// Stored as a JSON number (80), not as a string.
		json.put("port", 80);
		
		return json.toString();
	}
}
