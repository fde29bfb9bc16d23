/*
 * Static helpers over PackageManager and content providers. They report this app's version and
 * debuggable flag, list installed third-party packages and all provider authorities, and log the
 * SMS columns, calendar rows and per-package application info. The methods share no state, and any
 * can be called on its own with a Context.
 */
package com.belsanor.filemanager.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.LogPrinter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageUtil {
    
	private PackageUtil() {
	    // This class is non instantiable
	}
	
	/**
	 * Returns an empty string when the lookup throws. The versionName field is returned as is, so
	 * it is null when the package declares no version name.
	 */
	public static String getAppVersion(Context c) {
		String version = "";
		try {
			PackageManager pm = c.getPackageManager();
			String pn = c.getPackageName();
			PackageInfo pi = pm.getPackageInfo(pn, 0);
			if (pi != null) {
				version = pi.versionName;
			}
		} catch (Exception e) {
			Log.e("com.example.backup", "Settings:" + e.getMessage(), e);
		}
		return version;
	}

	/**
	 * If the package lookup fails, flags stays 0 and the result is false.
	 */
	public static boolean isDebuggable(Context c) {
		int flags = 0;
		try {
			PackageManager pm = c.getPackageManager();
			String pn = c.getPackageName();
			ApplicationInfo ai = pm.getPackageInfo(pn, 0).applicationInfo;
			flags = ai.flags;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	/**
	 * Keeps packages whose APK is readable, whose path does not start with /system/ and which are
	 * not this app. The prefix test compares the first 8 characters: /system/app/Foo.apk gives
	 * "/system/" and is skipped, while /data/app/x.apk gives "/data/ap" and is kept.
	 */
	public static ArrayList<PackageInfo> getInstalledPackages(Context context) {
		final PackageManager pm = context.getPackageManager();
	    String pn = context.getPackageName();
		ArrayList<PackageInfo> packages = new ArrayList<PackageInfo>();
		List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
		for(PackageInfo pi: installedPackages) {
		    String sd = pi.applicationInfo.publicSourceDir;
		    String sds = sd.substring(0, "/system/".length());
	        File file = new File(pi.applicationInfo.publicSourceDir);
	        // Skip unreadable, system and own packages
	        if(!file.canRead() || "/system/".equals(sds) || pi.packageName.equals(pn)) continue;
	        packages.add(pi);
		}
	    return packages;
	}
	
	public static ArrayList<String> getInstalledProviders(Context context) {
		final PackageManager pm = context.getPackageManager();
	    ArrayList<String> authorities = new ArrayList<String>();
	    // GET_PROVIDERS is needed for the providers array to be filled; packages without providers
	    // leave it null, hence the check below.
	    List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
	    for(PackageInfo pack: installedPackages) {
	        ProviderInfo[] providers = pack.providers;
	        if(providers != null) {
	            for(ProviderInfo provider: providers) {
                    authorities.add(provider.authority);
	            }
	        }
	    }
	    return authorities;
	}
	
	/**
	 * A null projection asks the SMS provider for every column, and each column name is logged at
	 * verbose level.
	 */
	public static void readSmsColumnNames(Context context) {
	    ContentResolver contentResolver = context.getContentResolver();
	    Cursor cursor = contentResolver.query(Uri.parse("content://sms/"), null, null, null, null);
	    
	    for(String columnName: cursor.getColumnNames()) {
	        Log.v("Table - ", columnName);
	    }
	    cursor.close();
	}

	public static void readCalendar(Context context) {
	    ContentResolver contentResolver = context.getContentResolver();

	    Uri calendars = Uri.parse("content://com.android.calendar/calendars");
	    // Reads each calendar's id, display name and selected value; a selected value of "0" means
	    // false, and any other string means true.
	    Cursor cursor = contentResolver.query(calendars, new String[] { "_id", "displayName", "selected" }, null, null, null);

        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String displayName = cursor.getString(1);
                String selectedValue = cursor.getString(2);  
                Boolean selected = !selectedValue.equals("0");

                Log.v("ID", id);     
                Log.v("Display Name", displayName);
                Log.v("Selected", selected.toString());
            }
        } catch (AssertionError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Logs every installed package's name and label, followed by a full ApplicationInfo dump
	 * through a LogPrinter with a two-space prefix.
	 */
	public static void getBackupAgents(Context context) {
		final PackageManager pm = context.getPackageManager();
		List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
		
		for(PackageInfo pack: installedPackages) {
		    Log.d("com.example.backup", pack.packageName);
		    Log.d("com.example.backup", "label: " + pack.applicationInfo.loadLabel(pm));
		    pack.applicationInfo.dump(new LogPrinter(Log.DEBUG, "com.example.backup"), "  ");
		}
	    
	}

}
