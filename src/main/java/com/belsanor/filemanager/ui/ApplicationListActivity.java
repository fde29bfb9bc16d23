/*
 * Lists installed applications, filtered to either non-system or system apps, inside a parent tab
 * activity. The two buttons set the system flag and call refresh, which starts a fresh
 * ApplicationSearcher. That task reads the installed apps off the UI thread, drops those not
 * matching the flag, then builds a new ApplicationAdapter and switches between the list and its
 * empty view. Tapping a row launches the app named in its package text view; the row's more icon
 * opens a quick action that stores packageName for the details and uninstall actions. The flag
 * survives recreation through the saved instance state, and key events go to the parent activity.
 */
package com.belsanor.filemanager.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.filemanager.Constants;
import com.belsanor.filemanager.R;

import java.util.List;

import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickActionItem;

/**
 * Activity that lists installed applications.
 */
public class ApplicationListActivity extends ListActivity {

    /**
     * Extra key for the package name on releases below Froyo; the next constant is the key used on
     * Froyo.
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    /**
     * Settings component that shows app details on releases below Gingerbread.
     */
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

    /**
     * True lists apps with FLAG_SYSTEM, false lists the others; it starts false.
     */
    private boolean system = false;
    private ApplicationSearcher applicationSearcher = null;
    private ApplicationAdapter adapter = null;
    /**
     * Package chosen through the last quick action; the details and uninstall actions read it.
     */
    private String packageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application_list);
        // Created pending, so the first refresh, from onResume, executes this instance rather than
        // a new one.
        applicationSearcher = new ApplicationSearcher(getApplicationContext());
        if (savedInstanceState != null) {
            system = savedInstanceState.getBoolean("com.belsanor.backup.Operation");
        }
        final Button buttonDownloaded = (Button) findViewById(R.id.but_downloaded);
        final Button buttonSystem = (Button) findViewById(R.id.but_system);
        buttonDownloaded.setSelected(true);
        // The button for the current filter is disabled so it cannot be pressed again; with system
        // false, the downloaded button is disabled and the system button enabled.
        buttonDownloaded.setEnabled(system);
        buttonSystem.setEnabled(!system);

        // Each button sets the flag before refresh because the task reads it while running.
        buttonDownloaded.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                system = false;
                v.setEnabled(false);
                v.setSelected(true);
                buttonSystem.setSelected(false);
                buttonSystem.setEnabled(true);
                refresh();
            }
        });
        buttonSystem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                system = true;
                v.setEnabled(false);
                v.setSelected(true);
                buttonDownloaded.setSelected(false);
                buttonDownloaded.setEnabled(true);
                refresh();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up apps installed or removed while away, such as after
        // the uninstall screen returns.
        refresh();
        sendNewLocationMessageToTabHost();
    }

    private void sendNewLocationMessageToTabHost() {
        Intent intent = new Intent();
        intent.setAction(Constants.TAB_HOST_LOCATION_CHANGE);
        intent.putExtra(Constants.TAB_HOST_NAME, getString(R.string.tab_name_applications));
        intent.putExtra(Constants.TAB_HOST_IMAGE, R.drawable.ic_list_item_my_app_active);
        sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.main_options, menu);
      return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRetValue = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_about:
                Intent intent = new Intent(this /* Context */, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_exit:
                finish();
                break;
            default:
                bRetValue = false;
                break;
        }
        return bRetValue;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("com.belsanor.backup.Operation", system);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A search still running is cancelled when the activity is destroyed.
        if (applicationSearcher.getStatus() == AsyncTask.Status.RUNNING) {
            applicationSearcher.cancel(true);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The package name comes from the row's second text view, which the adapter fills.
            final String clickedPackage = ((TextView) v.findViewById(android.R.id.text2)).getText().toString();
            Log.i("onListItemClick", " Start " + clickedPackage);
            // When the package has no launch intent or the start fails, the empty catch leaves the
            // tap without effect.
            Intent intent = getPackageManager().getLaunchIntentForPackage(clickedPackage);
            startActivity(intent);
            super.onListItemClick(l, v, position, id);
        } catch (Exception e){}
    }

    /**
     * Called from onResume and from both filter buttons.
     */
    void refresh() {
        // A running search is cancelled, so the list shown is the one of the filter now chosen.
        if (applicationSearcher.getStatus() == AsyncTask.Status.RUNNING) {
            applicationSearcher.cancel(true);
        }
        // An AsyncTask can execute only once, so a running or finished one is replaced. A pending
        // one is reused.
        if (applicationSearcher.getStatus() != AsyncTask.Status.PENDING) {
            applicationSearcher = new ApplicationSearcher(getApplicationContext());
        }
        // The application context becomes params[0] for the package query.
        applicationSearcher.execute(getApplicationContext());
    }

    /**
     * Task to load the list of installed applications.
     */
    private class ApplicationSearcher extends AsyncTask<Context, Void, List<ApplicationInfo>> {
        private final Context context;

        /**
         * Initialize a new application search.
         *
         * @param context The context.
         */
        public ApplicationSearcher(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            ((TextView) getListView().getEmptyView()).setText(R.string.txt_wait);
            // The list is hidden and the empty view shows the wait text while loading.
            getListView().setVisibility(View.GONE);
            getListView().getEmptyView().setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ApplicationInfo> doInBackground(Context... params) {
            Log.i(getClass().toString(), "doInBackground - " + system);
            // The list is filtered below according to the system flag as it stands while the task
            // runs.
            List<ApplicationInfo> applicationInfo = params[0].getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            // Non-matching entries are removed in place, and i-- keeps the index on the element
            // that shifted into the freed slot. With system false and [A system, B user, C
            // system]: A is removed, i goes back to 0, B is kept, then C is removed, leaving [B].
            for (int i = 0; i < applicationInfo.size(); i++) {
                if (system)
                {
                    if ((applicationInfo.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        applicationInfo.remove(i);
                        i--;
                    }
                } else {
                    if ((applicationInfo.get(i).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        applicationInfo.remove(i);
                        i--;
                    }
                }
            }
            return applicationInfo;
        }

        @Override
        protected void onPostExecute (List<ApplicationInfo> appInfo) {
            // A new adapter is built for each result instead of updating the old one.
            adapter = new ApplicationAdapter(getApplicationContext(), appInfo, getApplicationContext().getPackageManager());
            // A list that is empty after filtering shows the empty text in place of the list.
            if (adapter.isEmpty())
            {
                ((TextView) getListView().getEmptyView()).setText(R.string.file_list_empty);
                getListView().setVisibility(View.GONE);
                getListView().getEmptyView().setVisibility(View.VISIBLE);
            }
            else
            {
                getListView().setVisibility(View.VISIBLE);
                getListView().getEmptyView().setVisibility(View.GONE);
            }
            setListAdapter(adapter);
        }


        @Override
        protected void onCancelled () {
            super.onCancelled();
        }
    }

    /**
     * Wraps the filtered ApplicationInfo list, using the position as the item id.
     */
    class ApplicationAdapter extends BaseAdapter {
        private final List mListAppInfo;
        private final PackageManager mPackManager;
        private final Context mContext;

        public ApplicationAdapter(Context context, List list, PackageManager pm) {
            mContext = context;
            mListAppInfo = list;
            mPackManager = pm;
        }

        @Override
        public int getCount() {
            return mListAppInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mListAppInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ApplicationInfo entry = (ApplicationInfo) mListAppInfo.get(position);

            View v = convertView;

            // A recycled row is reused; only a new one is inflated, without a parent.
            if (v == null) {
                LayoutInflater li = LayoutInflater.from(mContext);
                v = li.inflate(R.layout.list_item_application, null);
            }
            final ImageView ivAppIcon = (ImageView) v.findViewById(R.id.icon);
            final TextView tvAppName = (TextView) v.findViewById(android.R.id.text1);
            final TextView tvPkgName = (TextView) v.findViewById(android.R.id.text2);
            final ImageView moreView = (ImageView) v.findViewById(R.id.meta_more);
            // The icon and label are loaded from the PackageManager on each bind, on the UI
            // thread.
            ivAppIcon.setImageDrawable(entry.loadIcon(mPackManager));
            tvAppName.setText(entry.loadLabel(mPackManager));
            tvPkgName.setText(entry.packageName);
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The package is read from the row's text view at click time, so a recycled
                    // row reports the package it shows now.
                    onCreateQuickAction(v, tvPkgName.getText().toString());
                }
            });
            return v;
        }
    }

    private void onCreateQuickAction(View v, final String packageName){
        // Stored for the detail and delete callbacks, which read the field rather than the
        // parameter.
        this.packageName = packageName;

        final QuickAction quickAction;

        quickAction = new QuickAction(v);

        quickAction.setAnimStyle(4);

        // add
        QuickActionItem itemDetail = new QuickActionItem();
        itemDetail.setIcon(getResources().getDrawable(R.drawable.ic_menu_detail));
        itemDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quickAction.dismiss();
                onApplicationDetailClick();
            }
        });
        quickAction.addActionItem(itemDetail);

        QuickActionItem itemDelete = new QuickActionItem();
        itemDelete.setIcon(getResources().getDrawable(R.drawable.ic_menu_delete));
        itemDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                quickAction.dismiss();
                onApplicationDeleteClick();
            }
        });
        quickAction.addActionItem(itemDelete);

        // show on screen
        quickAction.show();
    }

    private void onApplicationDetailClick() {
        if (packageName != null) {
            Log.i("onApplicationDetailClick", " Detail " + packageName);
            try {
                Intent intent = new Intent();
                int apiLevel = Build.VERSION.SDK_INT;
                // API 9 and above use the public details settings action with a package: URI.
                if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3 and above
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + packageName);
                    intent.setData(uri);
                } else { // below 2.3
                    // Below Gingerbread the settings component is called directly, with the extra
                    // key depending on whether the release is Froyo.
                    final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
                    intent.putExtra(appPkgName, packageName);
                }
                startActivity(intent);
            } catch (Exception e) {
                // A failure to open the details screen is only logged.
                Log.e(getClass().toString(), "Could not start ACTION_MANAGE_APPLICATIONS_SETTINGS : " + e.toString());
            }
        }
    }

    private void onApplicationDeleteClick() {
        if (packageName != null) {
            Log.i("onApplicationDeleteClick", " Delete " + packageName);
            Uri packageURI = Uri.parse("package:" + packageName);
            // ACTION_DELETE with a package: URI asks the system to uninstall the package; the list
            // reloads on the next resume.
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            startActivity(uninstallIntent);
        }
    }

    /**
     * To avoid backed in tabHost activity
     */
    @Override
    public void onBackPressed() {
        // Back is sent to the parent as a key-down, so the parent decides what it does and this
        // activity does not finish itself.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        getParent().onKeyDown(KeyEvent.KEYCODE_BACK, event);
    }

    /**
     * To transmit keyboard event to base activity
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is forwarded, and the parent's answer is returned as this activity's own.
        return getParent().onKeyDown(keyCode, event);
    }
}
