/*
 * Builds a two-tab host in which each tab runs a FileManagerActivityGroup. The first tab gets the
 * launching intent's extras and a label chosen from the type of the config under TAG_OPERATION;
 * the second always opens with the main label and no extras. While the activity is resumed, a
 * broadcast receiver listens for TAB_HOST_LOCATION_CHANGE and renames whichever tab is current,
 * setting or hiding its icon. A flag tracks registration, so onResume and onPause never register
 * or unregister the receiver twice.
 */
package com.belsanor.filemanager.ui;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;
import com.belsanor.filemanager.config.AbstractConfig;
import com.belsanor.filemanager.domain.CopyConfig;
import com.belsanor.filemanager.provider.CopyConfigContract;
import com.belsanor.filemanager.ui.activitygroup.FileManagerActivityGroup;

/**
 * The main activity of application. It group also Main Menu in tab activity
 */
public class FileManagerDynamicTabsActivity extends TabActivity {
    Context context;

    TabHost tabHost;

    /**
     * Registered only between onResume and onPause; the flag mirrors whether it is currently
     * registered.
     */
    private TabHostLocationChangeReceiver tabHostLocationChangeReceiver = new TabHostLocationChangeReceiver();
    private boolean tabHostLocationChangeReceiverIsRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_manager_dynamic_tab);

        String name = getString(R.string.tab_name_main);

        Intent i = new Intent(this, FileManagerActivityGroup.class);

        Intent intent = getIntent();
        // Extras are copied only when present; without them the first tab starts like the second,
        // under the main label.
        if (intent != null && intent.getExtras() != null) {
            i.replaceExtras(intent);

            AbstractConfig config = intent
                    .getParcelableExtra(Constants.TAG_OPERATION);
            if (config != null) {
                // Maps the config type to a tab label, and any other type falls back to the main
                // label. Example: an SMB config gives the first tab the SMB tab name.
                switch (config.getType()) {
                    case SDCARD:
                        name = getString(R.string.tab_name_sdcard);
                        break;
                    case FTP:
                        name = getString(R.string.tab_name_ftp);
                        break;
                    case DROPBOX:
                        name = getString(R.string.tab_name_dropbox);
                        break;
                    case SMB:
                        name = getString(R.string.tab_name_smb);
                        break;
                    default:
                        name = getString(R.string.tab_name_main);
                }
            }
        }

        tabHost = getTabHost();
        // Passing the local activity manager is required for tabs whose content is an intent,
        // which both tabs here use.
        tabHost.setup(getLocalActivityManager());

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabView1 = makeTabIndicator(name, layoutInflater);
        View tabView2 = makeTabIndicator(getString(R.string.tab_name_main),
                layoutInflater);

        // The tags "tab1" and "tab2" only identify the specs; the visible text comes from the
        // indicator views.
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(tabView1)
                .setContent(i));
        tabHost.addTab(tabHost
                .newTabSpec("tab2")
                .setIndicator(tabView2)
                .setContent(new Intent(this, FileManagerActivityGroup.class)));
        tabHostLocationChangeReceiver = new TabHostLocationChangeReceiver();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guard keeps a second onResume without an onPause in between from registering the
        // same receiver again.
        if (!tabHostLocationChangeReceiverIsRegistered) {
            // Register TabHost change path receiver
            registerReceiver(tabHostLocationChangeReceiver, new IntentFilter(
                    Constants.TAB_HOST_LOCATION_CHANGE));
            tabHostLocationChangeReceiverIsRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (tabHostLocationChangeReceiverIsRegistered) {
            unregisterReceiver(tabHostLocationChangeReceiver);
            tabHostLocationChangeReceiverIsRegistered = false;
        }
    }

    /**
     * Receiver that updates the title and icon of the current tab
     */
    protected class TabHostLocationChangeReceiver extends BroadcastReceiver {

        public Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the first context it is given and ignores later ones.
            if (mContext == null) {
                mContext = context;
            }
            if (intent.getAction().equals(
                    Constants.TAB_HOST_LOCATION_CHANGE)) {
                String tabName = intent
                        .getStringExtra(Constants.TAB_HOST_NAME);
                // -1 is the default when no icon extra is sent, and changeCurrentTabName takes it
                // to mean hide the icon.
                int iconTab = intent.getIntExtra(
                        Constants.TAB_HOST_IMAGE, -1);
                // A missing or empty name is ignored, so the tab keeps its current title and icon.
                if (!TextUtils.isEmpty(tabName)) {
                    changeCurrentTabName(tabName, iconTab);
                }
            }
        }

    }

    /**
     * Expects the current tab view to come from makeTabIndicator's layout, with icon and title
     * children; it does nothing before onCreate has set tabHost.
     */
    public void changeCurrentTabName(final String newName, int icon) {
        if (tabHost != null) {
            View tabView = tabHost.getCurrentTabView();
            if (icon != -1) {
                ((ImageView) tabView.findViewById(R.id.icon))
                        .setImageResource(icon);
                ((ImageView) tabView.findViewById(R.id.icon))
                        .setVisibility(View.VISIBLE);
            } else {
                ((ImageView) tabView.findViewById(R.id.icon))
                        .setVisibility(View.GONE);
            }
            ((TextView) tabView.findViewById(R.id.title)).setText(newName);
        }
    }

    /**
     * Deletes every row of the copy config table one at a time by id. The null and count checks
     * matter because the do-while body runs once before its first test.
     */
    private void clearCutCopyItems(final FileManagerDynamicTabsActivity activity) {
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

    private View makeTabIndicator(final String name,
                                  final LayoutInflater layoutInflater) {
        // Inflated without a parent, so the tab widget supplies the layout params when it adds the
        // view.
        View view = layoutInflater.inflate(
                R.layout.layout_tab_view_item, null);
        TextView textView = (TextView) view
                .findViewById(R.id.title);

        textView.setText(name);
        textView.setGravity(Gravity.CENTER_HORIZONTAL
                | Gravity.CENTER_VERTICAL);
        view.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.minitab));
        view.setPadding(0, 0, 0, 0);

        return view;
    }
}
