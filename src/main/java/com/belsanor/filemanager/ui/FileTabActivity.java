/*
 * Opens two tabs, SD card and internal storage, each running a FileListActivity built from a fresh
 * storage config, after first emptying the copy config table.
 */
package com.belsanor.filemanager.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TabHost;

import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.InternalConfig;
import com.belsanor.filemanager.config.SdcardConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;

/**
 * Tab activity that shows the SD card and the internal storage side by side
 */
public class FileTabActivity extends TabActivity {

    /**
     * Activity method is executed when activity is starting
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_tab);

        // Clearing runs before the tabs are created, so both lists open with the copy config table
        // already empty.
        clearCutCopyItems(this);

        TabHost tabHost = getTabHost();

        // SD card
        TabHost.TabSpec sdcardspec = tabHost.newTabSpec(getString(R.string.tab_name_storage_sdcard));
        // Title of the tab
        sdcardspec.setIndicator(getString(R.string.tab_name_storage_sdcard), null);
        // The tag and the indicator share one label string, and each content intent comes from
        // FileListActivity.buildIntent with the application context.
        Intent sdcardIntent = FileListActivity.buildIntent(getApplicationContext(), new SdcardConfig());
        sdcardspec.setContent(sdcardIntent);

        // Internal storage
        TabHost.TabSpec internalSpec = tabHost.newTabSpec(getString(R.string.tab_name_storage_internal));
        // Title of the tab
        internalSpec.setIndicator(getString(R.string.tab_name_storage_internal), null);
        Intent internalIntent = FileListActivity.buildIntent(getApplicationContext(), new InternalConfig());
        internalSpec.setContent(internalIntent);


        tabHost.addTab(sdcardspec);
        tabHost.addTab(internalSpec);

    }

    /**
     * Removes each copy config row by id in turn. moveToFirst plus the count check let the
     * do-while start on a real row, and a null or empty cursor deletes nothing. With managedQuery,
     * the activity manages the cursor's lifetime.
     */
    private void clearCutCopyItems(final FileTabActivity activity) {
        Cursor cursor = activity.managedQuery(
                CopyConfigContract.CONTENT_URI,
                CopyConfigContract.PROJECTION, null, null,
                null
        );

        if ((cursor != null) && (cursor.getCount() != 0)) {
            cursor.moveToFirst();
            CopyConfig config = null;
            do {
                config = new CopyConfig(cursor);
                activity.getContentResolver().delete(
                        CopyConfigContract
                                .buildTransportUriWithId(config.id),
                        null, null);
            } while (cursor.moveToNext());
        }
    }
}
