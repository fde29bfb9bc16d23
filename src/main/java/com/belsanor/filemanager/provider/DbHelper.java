/*
 * Creates and upgrades the provider's SQLite schema. Creation and upgrade both run through
 * onUpgrade, which takes SQL for the version step from each table contract and runs it, repairs
 * stored transport and copy configs, and removes a saved backup result entry from shared
 * preferences.
 */
package com.belsanor.filemanager.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.filemanager.Constants;

public class DbHelper extends SQLiteOpenHelper {

    private final Context context;

    public DbHelper(Context context) {
        super(context, Constants.DATABASE_NAME, null, Constants.DATABASE_VERSION);

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database is treated as an upgrade from version 0, so contracts that test for 0
        // return their CREATE statements.
        onUpgrade(db, 0, Constants.DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(Constants.LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion);

        execSQL(db, TransportConfigContract.getSql(oldVersion, newVersion));
        execSQL(db, CopyConfigContract.getSql(oldVersion, newVersion));
        execSQL(db, EntityTypeContract.getSql(oldVersion, newVersion));
        execSQL(db, AplicationPackageContract.getSql(oldVersion, newVersion));
        // After the two tables its delete trigger clears.
        execSQL(db, BackupTaskContract.getSql(oldVersion, newVersion));

        // Runs after the SQL above on every create and upgrade, so it reads the tables as that SQL
        // left them.
        TransportConfigContract.clearDb(db);
        CopyConfigContract.clearDb(db);

        clearSharedPreferences(context);

    }

    private static void clearSharedPreferences(Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(Constants.SPREF_NAMESPACE, Context.MODE_PRIVATE);
        final String info = prefs.getString(Constants.SPREF_KEY_BACKUP_RESULT_INFO, "");

        // The key is removed only when it holds a non-empty value, so an absent or empty entry
        // causes no write.
        if (!TextUtils.isEmpty(info)) {
            prefs.edit().remove(Constants.SPREF_KEY_BACKUP_RESULT_INFO).apply();
        }

    }

    /**
     * Executes the given SQL, which may hold several statements separated by "//".
     */
    private static void execSQL(SQLiteDatabase db, String sql) {
        // Null means the contract has nothing to run for this version step;
        // TransportConfigContract returns it from version 17 on.
        if (sql != null) {
            if (sql.contains("//")) {
                // Example: "DROP TABLE IF EXISTS t//CREATE TABLE t (...)" runs as two statements;
                // empty pieces, such as one left by a trailing "//", are skipped.
                for (String s : sql.split("//")) {
                    if (!TextUtils.isEmpty(s)) {
                        db.execSQL(s);
                    }
                }
            } else {
                db.execSQL(sql);
            }
        }
    }

}
