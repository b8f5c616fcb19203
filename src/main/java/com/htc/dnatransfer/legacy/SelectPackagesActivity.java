/*
 * Lets the user choose which apps to include, working on per-item copies of the static list and
 * counters in ApplicationBackupAgent and writing the choices back only when OK is pressed. The
 * list shows a select-all row at position 0, and each later row is an index from tempInfoPtr into
 * tempAppInfo. The search box rebuilds those indices. Checkbox clicks keep total_select,
 * select_backup and total_select_size current, either one item at a time or, through select_all,
 * for the whole list. A local broadcast receiver closes the screen when a failure other than a
 * user cancel is reported.
 */
package com.htc.dnatransfer.legacy;

import static com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.mAppInfoitem;
import static com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.mSelected_databackup;
import static com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.mTotal_databackup;
import static com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.mTotal_selected;
import static com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.mTotal_size;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent.AppInfoitem;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectPackagesActivity extends AppCompatActivity {

    private final String TAG = SelectPackagesActivity.class.getSimpleName();

    /**
     * Holds this activity so the anonymous search listener, where `this` is the listener, can
     * build an adapter.
     */
    private Context activity;
    /**
     * Drives the select-all checkbox: set false in onCreate when fewer than all apps are selected,
     * and after each row click true only when every app is selected.
     */
    private boolean select_all_enable = true;
    /**
     * Working copies in the same order and count as mAppInfoitem, so OK can write flags back by
     * index.
     */
    private List<AppInfoitem> tempAppInfo = new ArrayList<>();
    /**
     * Indices into tempAppInfo of the rows now listed; each adapter holds this same list object,
     * so clearing or refilling it changes what the adapter reads.
     */
    private List<Integer> tempInfoPtr = new ArrayList<>();

    /**
     * These three counters start from the static totals in onCreate and are copied back only by
     * OK.
     */
    private int total_select = 0;
    private int select_backup = 0;
    private long total_select_size = 0;

    private BroadcastReceiver mReceiver;

    public SelectPackagesActivity() {
        activity = this;
        // Built in the constructor so it already exists when onCreate registers it and onDestroy
        // unregisters it.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra carries an ErrorState ordinal, and a missing extra reads as 0, the
                // first constant; an index outside values() throws ArrayIndexOutOfBoundsException.
                int index = intent.getIntExtra("state", 0);
                BackupRestoreService.ErrorState error_state = BackupRestoreService.ErrorState.values()[index];
                if (error_state != BackupRestoreService.ErrorState.USER_CANCEL) {
                    SelectPackagesActivity.this.finish();
                }

            }
        };

    }
    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            // Pairs with the registration in onCreate.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.atp_menu, menu);
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem item = menu.findItem(R.id.atp_MI_onCreateOptionsMenu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setSubmitButtonEnabled(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submission to SearchView's default handling;
                    // filtering happens in onQueryTextChange as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Rebuild the visible index list from the labels matching the query
                    tempInfoPtr.clear();
                    ListView mListView = (ListView) findViewById(R.id.atp_LV_onCreate_list);
                    for (int i = 0; i < tempAppInfo.size(); i++) {
                        // Matching is a case-insensitive substring test on the label, and empty
                        // text restores every index; for example, with labels "Maps" and "Camera",
                        // the query "ma" keeps both and "map" keeps only index 0.
                        if (newText.length() > 0) {
                            if (tempAppInfo.get(i).label.toString().toLowerCase().contains(newText.toLowerCase())) {
                                tempInfoPtr.add(i);
                            }
                        } else {
                            tempInfoPtr.add(i);
                        }
                    }

                    // A new adapter is set over the refilled index list; the select-all row is
                    // still added at position 0.
                    APAdapter mAdapter = new APAdapter(activity, tempInfoPtr);
                    mListView.setAdapter(mAdapter);
                    return true;
                }

            });
        }
        else {
            LogUtil.d(TAG, "oooops... searchView = null !!!!!!");
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_select_packages);
        IntentFilter filter = new IntentFilter("com.htc.dnatransfer.ACTION_ON_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        // Copies label, icon, pcakagename, checked state, size, backup support, data-backup check
        // and split list from each shared entry, and passes fixed values for the remaining
        // constructor arguments.
        for (int i = 0; i < mAppInfoitem.size(); i++ ) {
            tempAppInfo.add(new AppInfoitem(mAppInfoitem.get(i).label,
                    mAppInfoitem.get(i).icon,
                    mAppInfoitem.get(i).pcakagename,
                    false,
                    mAppInfoitem.get(i).checked,
                    null,
                    mAppInfoitem.get(i).size,
                    0,
                    mAppInfoitem.get(i).canSupportBackupRestore,
                    mAppInfoitem.get(i).checked_dataBackup,
                    mAppInfoitem.get(i).splitList));
        }

        // Because the counters are seeded here and the statics are written only by OK, Cancel
        // leaves the shared totals as they were.
        total_select = mTotal_selected;
        select_backup = mSelected_databackup;
        total_select_size = mTotal_size;

        Button bt_ok = (Button) findViewById(R.id.atp_BT_onOkButton);
        bt_ok.setText(R.string.category_ok);
        // OK copies the counters and each item's checked flags back to the statics by index, which
        // needs mAppInfoitem to keep the same size and order it had when tempAppInfo was built.
        findViewById(R.id.atp_BT_onOkButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        mTotal_selected = total_select;
                        mSelected_databackup = select_backup;
                        mTotal_size = total_select_size;

                        for (int i = 0 ; i < mAppInfoitem.size(); i++){
                            mAppInfoitem.get(i).checked = tempAppInfo.get(i).checked;
                            mAppInfoitem.get(i).checked_dataBackup = tempAppInfo.get(i).checked_dataBackup;
                        }
                        Intent mIntent = new Intent();
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                });

        Button bt_cancel = (Button) findViewById(R.id.atp_BT_onCancelButton);
        bt_cancel.setText(R.string.cancel);
        // Cancel drops the working lists and closes without writing back, setting the same empty
        // result as OK.
        findViewById(R.id.atp_BT_onCancelButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        tempAppInfo.clear();
                        tempInfoPtr.clear();
                        Intent mIntent = new Intent();
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }
                });

        // Example: with 5 apps and 3 selected, the select-all row starts unchecked; with 5 of 5
        // selected it keeps the initial true.
        if (total_select < tempAppInfo.size() ) {
            select_all_enable = false;
        }

        ListView mListView = (ListView) findViewById(R.id.atp_LV_onCreate_list);
        // At first every app is listed, so index i shows at list position i + 1.
        for (int i = 0; i < tempAppInfo.size(); i++)
            tempInfoPtr.add(i);
        APAdapter mAdapter = new APAdapter(this, tempInfoPtr);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Marks every app, including any hidden by the search, checked or unchecked, and recomputes
     * the counters. Data-backup flags change only for apps that support backup and restore.
     * Example: sizes 10, 20 and 30 with is_enable_all true give total_select_size 60 and
     * total_select 3. Clearing sets all three counters to 0.
     */
    private void select_all(boolean is_enable_all){

        long total_size = 0;
        if (is_enable_all) {
            for(int i = 0; i < tempAppInfo.size(); i++){
                tempAppInfo.get(i).checked = true;
                total_size = total_size + tempAppInfo.get(i).size;
                if (tempAppInfo.get(i).canSupportBackupRestore) {
                    tempAppInfo.get(i).checked_dataBackup = true;
                }
            }
            total_select_size = total_size;
            total_select = tempAppInfo.size();
            // The selected data-backup count is taken from the static total rather than counted in
            // the loop above.
            select_backup = mTotal_databackup;
        } else {
            for(int i = 0; i < tempAppInfo.size(); i++){
                tempAppInfo.get(i).checked = false;
                if (tempAppInfo.get(i).canSupportBackupRestore) {
                    tempAppInfo.get(i).checked_dataBackup = false;
                }
            }
            total_select_size = 0;
            total_select = 0;
            select_backup = 0;
        }
    }

    /**
     * Row 0 is the select-all row; row n shows tempAppInfo.get(mList.get(n - 1)).
     */
    @SuppressWarnings("deprecation")
    public class APAdapter extends BaseAdapter {

        /**
         * Replaced in the constructor by the caller's list, which is then shared rather than
         * copied.
         */
        List<Integer> mList = new ArrayList<Integer>();

        Context mContext;

        LayoutInflater mInflater;

        public APAdapter(Context context, List<Integer> list) {
            mContext = context;
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mList.size() + 1;   // extra item for select all.
        }

        public Object getItem(int position) {
            // Skips the select-all row, so position n returns the tempAppInfo index stored at n -
            // 1.
            return mList.get(position - 1);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            View view = mInflater.inflate(R.layout.app_select_item, null);

            ImageView iv = (ImageView) view.findViewById(R.id.asi_IV_onGetView_icon);
            TextView tv = (TextView) view.findViewById(R.id.asi_TV_onGetView_label);
            TextView tv_sub = (TextView) view.findViewById(R.id.asi_TV_onGetView_label_subtitle);
            CheckBox check = (CheckBox) view.findViewById(R.id.asi_CB_onGetView_checked);

            if (position == 0) {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.htc_icon_btn_select_all));
                // Shows the current selected count in the label and the selected total as a short
                // formatted byte size.
                tv.setText(getString(R.string.select_all_items, total_select));
                tv_sub.setText(Formatter.formatShortFileSize(mContext, total_select_size));
                check.setChecked(select_all_enable);
            } else {
                int pos = position - 1;
                // The list position is translated through the index list, because search can hide
                // items and position no longer equals the tempAppInfo index.
                AppInfoitem info_item = tempAppInfo.get(mList.get(pos));
                iv.setImageDrawable(info_item.icon);
                tv.setText(info_item.label);
                tv_sub.setText(Formatter.formatShortFileSize(mContext, info_item.size));
                check.setChecked(info_item.checked);
            }

            check.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // The select-all row flips its own state and applies it to every app through
                    // select_all.
                    if(position == 0) {
                        if (select_all_enable) {    // to all unselected
                            select_all_enable = false;
                            select_all(false);
                        } else {    // to all selected
                            select_all_enable = true;
                            select_all(true);
                        }

                    } else {
                        int pos = position - 1;
                        AppInfoitem info = tempAppInfo.get(mList.get(pos));
                        // Toggles one app and adjusts the counters in step. Example: at 3 apps and
                        // 12 MB, unchecking a 5 MB app gives 2 apps and 7 MB. The data-backup
                        // count and flag change only for apps that support backup.
                        if (info.checked){
                            info.checked = false;
                            total_select = total_select - 1;
                            total_select_size = total_select_size - info.size;
                            if (info.canSupportBackupRestore) {
                                select_backup = select_backup - 1;
                                info.checked_dataBackup = false;
                            }
                        } else {
                            info.checked = true;
                            total_select = total_select +1;
                            total_select_size = total_select_size + info.size;
                            if (info.canSupportBackupRestore) {
                                select_backup = select_backup + 1;
                                info.checked_dataBackup = true;
                            }
                        }
                        // Compared with the full list size, not the filtered row count, so
                        // select-all shows checked only when every app is chosen.
                        if(total_select == tempAppInfo.size()){
                            select_all_enable = true;
                        } else {
                            select_all_enable = false;
                        }
                    }
                    // Redraws all rows, so the select-all row picks up the new count and size.
                    notifyDataSetChanged();
                }
            });

            return view;
        }
    }
}
