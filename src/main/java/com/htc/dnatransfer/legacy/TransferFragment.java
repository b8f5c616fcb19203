/*
 * Shows the live transfer screen: one row per package being moved, a transferred-size and
 * time-left estimate, and a switch to a finished layout. Work runs on a private single-thread
 * handler: onCreate queues initAvailItems to build rows from the local database and the activity's
 * service. onResume queues refreshAllItems and registers two content observers whose callbacks
 * change row data on that thread and then post notifyDataSetChanged to the UI thread. A local
 * broadcast that marks all actions finished sets mDoneReceived and finishes every row, and
 * refreshAllItems replays it after a resume.
 */
package com.htc.dnatransfer.legacy;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.agent.BrowserBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.backupservice.provider.TablePackage;
import com.htc.dnatransfer.backupservice.provider.TableProgress;
import com.htc.dnatransfer.legacy.utils.AgentUtils;
import com.htc.dnatransfer.legacy.utils.Constants;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.vo.BackupServiceInfo;
import com.htc.dnatransfer.legacy.vo.FileProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Row state lives in DataAdapter and is mutated only from the mNonUiHandler thread; the UI thread
 * just redraws it and swaps buttons, so each change is a background step followed by a posted UI
 * step.
 */
public class TransferFragment extends Fragment{
    private final String TAG = TransferFragment.class.getSimpleName();

    private MainActivity mActivity;
    private LocalDBHelper mDBHelper;
    private BackupRestoreService mService;
    private View mTransferingView;
    private View mAllDoneView;
    private ListView mListView;
    private DataAdapter mAdapter;
    private ContentObserver mObserver;
    private ContentObserver mFileObserver;

    /**
     * Filled by initAvailItems and read by refreshAllItems and the file observer. Those reads are
     * safe to order because all three run on the same looper, and initAvailItems is posted first
     * in onCreate.
     */
    private HashMap<String, BackupServiceInfo> mServiceMaps;
    /**
     * Set on the main thread by the receiver and read by refreshAllItems, so completion that
     * arrives while paused is replayed on resume.
     */
    private boolean mDoneReceived = false;
    private BroadcastReceiver mStateReceiver;
    /**
     * Sum of transfered() over all rows, rebuilt from zero on every progress-table change rather
     * than accumulated.
     */
    private long mEstimateTransfered = 0;

    private TextView mEstimateSizeStr_1, mEstimateSizeStr_3;

    private TextView mEstimateText;
    private Locale mOldLocale;
    /**
     * Handler on the "nonUi" HandlerThread. Every database query and adapter mutation is posted
     * here, and onDestroy quits its looper.
     */
    private Handler mNonUiHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.v(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity)getActivity();
           mAdapter = new DataAdapter(mActivity);
        mDBHelper = new LocalDBHelper(mActivity);
        mDoneReceived = false;
        // The thread lives for the fragment's lifetime; it is stopped in onDestroy through
        // getLooper().quit().
        HandlerThread ht = new HandlerThread("nonUi");
        ht.start();

        mNonUiHandler = new Handler(ht.getLooper());

        registerReceiver();
        // Snapshot compared in onConfigurationChanged so titles are rebuilt only when the language
        // actually changes.
        mOldLocale = getResources().getConfiguration().locale;
        // Posted rather than called so the database and service queries stay off the UI thread;
        // onCreateView's setAdapter post lands behind this one.
        mNonUiHandler.post(new Runnable() {

            @Override
            public void run() {
                initAvailItems();
            }
        });
    }

    /**
     * Listens for one local action only. onReceive runs on the main thread but hands setAllDone to
     * the background handler, because setAllFinish mutates row data there.
     */
    private void registerReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.htc.dnatransfer.ACTION_ON_ALL_ACTION_FINISHED");
        mStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                LogUtil.d(TAG, action);

                if ("com.htc.dnatransfer.ACTION_ON_ALL_ACTION_FINISHED".equals(action)) {
                    mDoneReceived = true;
                    mNonUiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            setAllDone();
                        }
                    });
                }
            }

        };

        // LocalBroadcastManager delivers only broadcasts sent within this process; the matching
        // unregister is in onDestroy, not onPause, so completion is still recorded while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mStateReceiver, intentfilter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes, such as rotation, trigger no work here.
        if (!newConfig.locale.equals(mOldLocale)) {
            mOldLocale = newConfig.locale;
            mNonUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateLocale();
                }
            });
        }
    }

    /**
     * Runs on the mNonUiHandler thread. Titles are recomputed there, and the list and action bar
     * are redrawn on the UI thread.
     */
    private void updateLocale() {
        LogUtil.v(TAG, "updateLocale");

        if (null != mAdapter) {
            mAdapter.updateAllTitle();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();

                    BackupRestoreService.State state = mService.getState();
                    if (state != BackupRestoreService.State.MISSION_COMPLETED) {
                        mActivity.setNextButtonText(mActivity.getString(R.string.dna_done));
                    }

                    mActivity.setActionBarTitle(mActivity.getString(R.string.transfer_data));
                };
            });
        }
    }

    /**
     * Entry point for completion; setAllFinish marks rows on this thread and then flips the layout
     * on the UI thread.
     */
    private void setAllDone() {
        LogUtil.test("DONE", "DONE");
        mAdapter.setAllFinish();
    }

    /**
     * Must run on the UI thread. It hides the progress layout and rebinds both the on-screen back
     * button and the system back press to finish the activity, replacing the cancel dialog wired
     * in onCreateView.
     */
    private void setDoneEnabled() {
        mTransferingView.setVisibility(View.GONE);
        mAllDoneView.setVisibility(View.VISIBLE);
        mActivity.setProgressBarVisibility(View.GONE);

        mActivity.setBackButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        mActivity.setBackButtonText(mActivity.getString(R.string.dna_exit));

        mActivity.setOnBackPressedListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
    }

    /**
     * Turns a count of seconds into display text using integer minutes. 0 or anything under 120
     * seconds gives almost_done; 185 seconds gives 185/60 = 3, so every "10" in the minutes_left
     * template becomes "3".
     */
    private String getEstimateString(long totalSecond) {
        String estimateStr;
        LogUtil.d(TAG, "total second=",totalSecond);

        if (totalSecond == 0) {
            estimateStr = mActivity.getString(R.string.almost_done);
        } else {
            int totalMinute = (int) (totalSecond/60);
            if (totalMinute < 2) {
                estimateStr = mActivity.getString(R.string.almost_done);
            } else {
                String estimateMinutes= mActivity.getString(R.string.minutes_left);
                estimateStr = estimateMinutes.replace("10", String.valueOf(totalMinute));
            }
        }

        return estimateStr;
    }

    /**
     * Both observers deliver onChange through mNonUiHandler, so their bodies run on the background
     * thread in order with the other posted work.
     */
    private void registerObserver() {
        ContentResolver resolver = mActivity.getContentResolver();
        mObserver = new ContentObserver(mNonUiHandler) {
            @Override
            public void onChange(final boolean selfChange) {
                // The package table is re-read in full on each change, so a missed notification is
                // covered by the next one.
                HashMap<String, Integer> apps = mDBHelper.queryStatusExceptStatus(Constants.STATUS_SUPPORT_APPS);
                // Statuses other than completed and failed are ignored. setFinish and setFail
                // ignore packages that already ended and packages that are not listed.
                for (Map.Entry<String, Integer> entry : apps.entrySet()) {
                    String pkg = entry.getKey();
                    int status = entry.getValue();
                    LogUtil.v(TAG, pkg, "'s status is ",status);
                    if (status == Constants.STATUS_OP_COMPLETED) {
                        mAdapter.setFinish(pkg);
                    } else if (status == Constants.STATUS_OP_FAILED) {
                        mAdapter.setFail(pkg);
                    }
                }

                // Rows were changed above on this thread; only the redraw is sent to the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }

                });
            }
        };
        // notifyForDescendants is true, so changes to any URI under the package table also fire
        // this observer.
        resolver.registerContentObserver(TablePackage.CONTENT_URI, true, mObserver);

        // Recomputes the transferred size and the time left from the progress table, and refreshes
        // rows whose numbers moved.
        mFileObserver = new ContentObserver(mNonUiHandler) {
            @Override
            public void onChange(final boolean selfChange) {
                LogUtil.e(TAG, "on PackageURI changed");

                boolean anyChanged = false;

                ArrayList<String> info = new ArrayList<String>(mServiceMaps.size());
                for (BackupServiceInfo value : mServiceMaps.values()) {
                    info.add(value.packageName);
                }

                ArrayList<FileProgress> list = mDBHelper.getFileProgress(info);
                mEstimateTransfered = 0;
                long transferedDuration = 0;
                for (final FileProgress fp : list) {
                    mEstimateTransfered += fp.transfered();
                    // Each package contributes its estimated duration (the first value of its
                    // static pair) scaled by its percentage; an estimate of 600 at 50 percent adds
                    // 600*50/100 = 300.
                    transferedDuration += (EstimateModule.mStaticDurationSizeMaps.get(fp.getPackageName()).first * fp.getPercentage()/100);

                    // The loop does not stop at the first change, so every row is updated in one
                    // pass and anyChanged records whether any did.
                    boolean changed = mAdapter.updateFileProgress(fp);
                    if (changed) {
                        anyChanged = true;
                    }
                }

                // Notifications that carry no new percentage, index or transferred value cause no
                // UI work.
                if (anyChanged) {
                    LogUtil.d(TAG,"updateFileProgress.not the same");
                    // Time left is the whole-job estimate minus the scaled durations. For example,
                    // 1800 - 300 = 1500 seconds, which getEstimateString shows as 25 minutes.
                    final long finalEstimateLeft = (SelectItemFragment.mEstimateTotalDuration-transferedDuration);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first field shows the raw transferred sum. The third divides the
                            // total size by 1024 twice with no decimals, so 52428800 shows as
                            // "50".
                            mEstimateSizeStr_1.setText(String.format("%s", mEstimateTransfered));
                            mEstimateSizeStr_3.setText(String.format("%.0f", (float)SelectItemFragment.mEstimateTotalSize/1024/1024));
                            mEstimateText.setText(mActivity.getString(R.string.about_time_left_without_sec, getEstimateString(finalEstimateLeft)));
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        resolver.registerContentObserver(TableProgress.CONTENT_URI, true, mFileObserver);
    }

    @Override
    public void onDestroy() {
        // After the looper quits, runnables still posted to mNonUiHandler are not run, so late
        // observer or receiver work is dropped.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mStateReceiver);
        mNonUiHandler.getLooper().quit();
        super.onDestroy();
    }

    /**
     * Observers are removed and nulled while paused, so no callbacks touch the views; onResume
     * creates fresh ones.
     */
    @Override
    public void onPause() {
        ContentResolver resolver = mActivity.getContentResolver();
        resolver.unregisterContentObserver(mObserver);
        mObserver = null;
        // Guards against an observer that was never created or was already removed.
        if (null != mFileObserver) {
            resolver.unregisterContentObserver(mFileObserver);
            mFileObserver = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Catches up on changes missed while paused. It is queued before the observers are
        // registered, so any observer callback runs after this refresh on the same thread.
        mNonUiHandler.post(new Runnable() {

            @Override
            public void run() {
                refreshAllItems();
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();

                    };
                });
            }
        });

        registerObserver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_transfer, container, false);
        mTransferingView = v.findViewById(R.id.transfering);
        mAllDoneView = v.findViewById(R.id.alldone);
        mListView = (ListView)v.findViewById(R.id.list);
        mEstimateSizeStr_1 = (TextView)v.findViewById(R.id.estimateSize_1);
        mEstimateSizeStr_3 = (TextView)v.findViewById(R.id.estimateSize_3);
        mEstimateText = (TextView)v.findViewById(R.id.estimate_text_without_seconds);
        // Nothing has transferred yet, so the first estimate uses the whole duration computed by
        // SelectItemFragment.
        mEstimateText.setText(mActivity.getString(R.string.about_time_left_without_sec, getEstimateString(SelectItemFragment.mEstimateTotalDuration)));

        mActivity.setActionBarSubTitle(mActivity.getString(R.string.transfer_data_desc));

        mActivity.setBackButtonVisible(View.VISIBLE);
        mActivity.setBackButtonText(mActivity.getString(android.R.string.cancel));

        // During the transfer, back asks for confirmation; setDoneEnabled later replaces this with
        // a plain exit.
        mActivity.setBackButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.showCancelDialog(mActivity.getString(R.string.cancel_text));
            }
        });
        mActivity.setNextButtonVisible(View.GONE);

        // setAdapter is routed through the background queue so it runs only after initAvailItems,
        // posted earlier in onCreate, has filled the adapter.
        mNonUiHandler.post(new Runnable() {

            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mListView.setAdapter(mAdapter);

                    }

                });
            }
        });

        mActivity.setProgressBarVisibility(View.VISIBLE);
        // The activity's overall progress indicator is set full on this screen.
        mActivity.setOObeProgressPercentage(100);
        return v;
    }

    /**
     * Lists only packages with status STATUS_BACKUP_APPS. Each row starts with index 0 and total
     * -1, meaning no progress reported yet.
     */
    private void initAvailItems() {
        HashMap<String, Integer> apps = mDBHelper.queryIncludeStatus(Constants.STATUS_BACKUP_APPS);
        LogUtil.v(TAG, "initAvailItems");
        mService = mActivity.getService();
        // Keys of the result map are the package names used as row identity everywhere else,
        // including the adapter's mMap.
        mServiceMaps = mService.getBackupServiceMap(new ArrayList<String>(apps.keySet()));

        ArrayList<PackageData> list = new ArrayList<PackageData>();
        int AT_totalPackages=0;

        for (BackupServiceInfo info : mServiceMaps.values()) {
            // Rows are created as FileData, which is what bindView, setFinish and
            // updateFileProgress cast to.
            FileData data = new FileData();
            data.packageName = info.packageName;
            data.title = info.name;
            data.agentType = info.type;
            data.index = 0;
            data.total = -1;
            list.add(data);
        }
        // Row order comes from the service's sorting, and addItems keeps that order while dropping
        // repeated package names.
        ArrayList<PackageData> sortList = mService.getSortedList(list);

        mAdapter.addItems(sortList);
        LogUtil.test("3rd-totalPackages", AT_totalPackages);
    }

    /**
     * Runs on the background thread after a resume. It marks completed packages, but not failed
     * ones, and reapplies the latest file progress to every row.
     */
    private void refreshAllItems() {
        HashMap<String, Integer> apps = mDBHelper.queryStatus();
        for (Map.Entry<String, Integer> entry : apps.entrySet()) {
            if (entry.getValue() == Constants.STATUS_OP_COMPLETED) {
                mAdapter.setFinish(entry.getKey());
            }
        }
        ArrayList<String> info = new ArrayList<String>(mServiceMaps.size());
        for (BackupServiceInfo value : mServiceMaps.values()) {
            info.add(value.packageName);
        }

        ArrayList<FileProgress> list = mDBHelper.getFileProgress(info);
        for (final FileProgress fp : list) {
            mAdapter.updateFileProgress(fp);
        }

        // The broadcast may have arrived while paused; re-posting setAllDone puts it after this
        // refresh on the same thread.
        if (mDoneReceived) {
            mNonUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    setAllDone();
                }
            });
        }
    }
    /**
     * Adapter over mAdapterData with mMap as a package-to-position index. Rows are only appended,
     * so stored positions never go stale.
     */
    public class DataAdapter extends BaseAdapter {

        private ArrayList<PackageData> mAdapterData = new ArrayList<PackageData>();
        /**
         * Maps packageName to its position in mAdapterData, written once per package in addItem.
         */
        private HashMap<String, Integer> mMap = new HashMap<String, Integer>();
        /**
         * Packages that already got a terminal status; once listed, later setFinish or setFail
         * calls for them are ignored.
         */
        private ArrayList<String> mFinishedPackages = new ArrayList<String>();

        private Context mContext;

        public DataAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mAdapterData.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdapterData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Rows are display-only and cannot be selected or clicked.
            return false;
        }

        /**
         * Recycled views keep the previous row's content, so bindView rewrites title, icon,
         * progress and subtitle every time.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = newView(position, parent);
            } else {
                v = convertView;
            }
            bindView(position, v);
            return v;
        }

        @Override
        public int getItemViewType(int position) {
            PackageData data = (PackageData)getItem(position);
            return data.agentType;
        }

        /**
         * Re-reads each agent name so titles follow the new locale; called on the background
         * thread before the UI redraw.
         */
        public void updateAllTitle() {
            for (PackageData data : mAdapterData) {
                data.title = AgentUtils.getAgentName(mActivity, data.packageName);
            }
        }

        public void bindView(int position, View view) {
            ItemViewHolder holderCard = (ItemViewHolder)view.getTag();
            // The cast holds because initAvailItems builds every row as FileData.
            FileData item = (FileData)getItem(position);
            updateProgress(holderCard, item);
        }

        /**
         * A failure icon takes precedence over success. On failure the progress bar shows the last
         * reported value.
         */
        private void updateProgress(ItemViewHolder holderCard, FileData data) {
            holderCard.title.setText(data.title);

            if (data.fail) {
                holderCard.image.setImageResource(R.drawable.dna_ic_fail);
                holderCard.image.setVisibility(View.VISIBLE);
                holderCard.image.setContentDescription("fail");
                holderCard.progressbar.setProgress(data.percentage);
            } else if (data.finish) {
                holderCard.image.setImageResource(R.drawable.dna_ic_success);
                holderCard.image.setVisibility(View.VISIBLE);
                holderCard.image.setContentDescription("success");
                holderCard.progressbar.setProgress(100);
            } else {
                holderCard.image.setVisibility(View.INVISIBLE);
                holderCard.progressbar.setProgress(data.percentage);
            }

            // An empty or null subtitle falls back to the ellipsizing text.
            String sub = getSecondaryDisplay(data);
            if(TextUtils.isEmpty(sub)){
                sub=mActivity.getString(R.string.ellipsizing);
            }
            holderCard.subTitle.setText(sub);
        }

        /**
         * Builds the subtitle from index, total and sizes. A total of -1 means no report yet.
         * File-based agents use completed or counting_item, and the others use backup_text until
         * index equals total, then restore_text.
         */
        private String getSecondaryDisplay(FileData data) {
            int resId;
            String sub;
            // file-based agents: gallery, music and applications
            boolean isGData = ("com.htc.sdcardbackup".equals(data.packageName)
                    || "com.htc.musicbackup".equals(data.packageName) || "com.htc.backupapplications"
                    .equals(data.packageName));
            // With progress reported, for example index 5 and total 5 on a non-file agent, the
            // result is restore_text followed by " 5/5".
            if (data.total != -1) {
                if (isGData) {
                    resId = data.finish ? R.string.completed : R.string.counting_item;
                } else {
                    if (data.index != data.total) {
                        resId = R.string.backup_text;
                    } else {
                        resId = R.string.restore_text;
                    }
                }
                sub = mActivity.getString(resId);
                // In the newer layout, file-based rows show "label index/total" while in progress
                // and "label total" when equal, plus the size suffix whenever totalsize is not
                // negative.
                if (isGData && DNAProvider.IS_NEW_DISPLAY) {
                    if (data.total >=0 ) {
                        if (data.index != data.total) {
                            sub = sub + " " + data.index + "/" + data.total;
                            if (data.totalsize >= 0) {
                                sub = sub + String.format(getString(R.string.n_of_m_append_size),data.transfered, data.totalsize);
                            }
                        } else {
                            sub = sub + " " + data.total;
                            if (data.totalsize >= 0) {
                                sub = sub + String.format(getString(R.string.n_of_m_append_size),data.transfered, data.totalsize);
                            }
                        }
                    }
                } else {
                    // For other agents the count suffix is left off when total is -2.
                    if (data.total != -2) {
                        sub = sub + " " + data.index + "/" + data.total;
                    }
                }

            } else {
                // Finished without any progress report: file agents show a zero count, and the
                // four listed packages also get " 0/0"; unfinished rows show ellipsizing.
                if (data.finish) {
                    if (isGData) {
                        if(DNAProvider.IS_NEW_DISPLAY){
                            sub = mActivity.getString(R.string.completed) + " 0" + String.format(getString(R.string.n_of_m_append_size),0,0);
                        }else{
                            sub = mActivity.getString(R.string.completed) + " 0/0";
                        }
                    } else {
                        sub = mActivity.getString(R.string.restore_text);
                    }
                    if ("com.htc.htccontacts.frisbee".equals(data.packageName) || "com.htc.calendar".equals(data.packageName)
                            || MessageBackupAgent.PACKAGE_NAME.equals(data.packageName) || BrowserBackupAgent.PACKAGE_NAME.equals(data.packageName)) {
                        sub = sub + " 0/0";
                    }

                } else {
                    sub = mActivity.getString(R.string.ellipsizing);
                }
            }
            return sub;
        }

        public View newView(int position, ViewGroup parent) {
            ItemViewHolder holderCard = new ItemViewHolder();
            // The holder is stored in the view's tag so bindView can reach the child views without
            // searching again.
            View view = LayoutInflater.from(mContext).inflate(R.layout.section_card_progress_layout, null);
            holderCard.image = (ImageView)view.findViewById(R.id.card_image);
            holderCard.title = (TextView)view.findViewById(R.id.card_title);
            holderCard.progressbar = (ProgressBar)view.findViewById(R.id.card_progress);
            holderCard.subTitle = (TextView)view.findViewById(R.id.card_subtitle);
            holderCard.subTitle.setText(R.string.ellipsizing);
            holderCard.subTitle.setVisibility(View.VISIBLE);
            view.setTag(holderCard);

            return view;
        }

        public void addItems(ArrayList<PackageData> list) {
            for (PackageData data : list) {
                addItem(data);
            }
        }

        /**
         * The first row for a package name wins; later duplicates are dropped, keeping mMap
         * positions unique.
         */
        public void addItem(PackageData data) {
            LogUtil.d(TAG, "addItem = ", data.packageName,data.finish);
            if (!mMap.containsKey(data.packageName)) {
                mAdapterData.add(data);
                mMap.put(data.packageName, mAdapterData.size()-1);
            }
        }

        /**
         * Only percentage, index and transfered count as a change. A report that differs only in
         * total, type or totalsize is not applied.
         */
        private boolean checkUpdateInfo(FileData src, FileProgress dest) {
            boolean changed = (src.percentage != dest.getPercentage());
            if (!changed) changed = (src.index != dest.getIndex());
            if (!changed) changed = (src.transfered != dest.transfered());

            return changed;
        }

        /**
         * Returns false for packages that have no row. When a change is found, all six progress
         * fields are copied from the report.
         */
        public boolean updateFileProgress(FileProgress fp) {
            String pkg = fp.getPackageName();

            if (mMap.containsKey(pkg)) {
                int index = mMap.get(pkg);
                FileData data = (FileData)mAdapterData.get(index);
                boolean changed = checkUpdateInfo(data, fp);
                if (changed) {
                    data.percentage = fp.getPercentage();
                    data.index = fp.getIndex();
                    data.total = fp.getTotal();
                    data.type = fp.type();
                    data.transfered = fp.transfered();
                    data.totalsize = fp.totalsize();

                    LogUtil.test("3rd-fileFinished", data.index , ":", pkg);
                    LogUtil.d(TAG, "percentage=",data.percentage);
                }

                return changed;
            }
            return false;
        }

        /**
         * Runs on the mNonUiHandler thread. The extra settings package is marked only if it is
         * listed.
         */
        public void setAllFinish() {
            // Every listed package is marked; rows that already failed stay failed because
            // setFinish skips packages in mFinishedPackages.
            for (String pkg : mMap.keySet()) {
                setFinish(pkg);
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "notifyDatasetInvalidated");
                    // This package is marked on the UI thread just before the redraw; if it has no
                    // row, the call has no effect.
                    setFinish("com.android.providers.settings");
                    mAdapter.notifyDataSetChanged();
                    setDoneEnabled();
                }
            });
        }

        /**
         * The first terminal status wins: a package already finished is not turned into a failure.
         */
        public void setFail(String pkg) {
            if (mFinishedPackages.contains(pkg)) {
                LogUtil.v(TAG, "already set fail/finish");
            } else if (mMap.containsKey(pkg)) {
                mFinishedPackages.add(pkg);
                LogUtil.d(TAG, pkg," failed");
                int index = mMap.get(pkg);
                if (index >= 0) {
                    PackageData data = mAdapterData.get(index);
                    data.fail = true;
                }
            }
        }

        /**
         * Sets finish and forces percentage to 100 only once, so the progress bar reads full even
         * if the last report was lower.
         */
        public void setFinish(String pkg) {
            if (mFinishedPackages.contains(pkg)) {
                LogUtil.v(TAG, "already finished");
            } else if (mMap.containsKey(pkg)) {
                mFinishedPackages.add(pkg);
                LogUtil.d(TAG, pkg," finished");
                int index = mMap.get(pkg);
                FileData data = (FileData)mAdapterData.get(index);
                if (!data.finish) {
                    data.finish = true;
                    data.percentage = 100;
                }
                LogUtil.d(TAG, pkg, data.finish);
            }
        }

        /**
         * Caches the four child views of one row.
         */
        private class ItemViewHolder {
            ImageView image;
            TextView title;
            ProgressBar progressbar;
            TextView subTitle;
        }
    }

    /**
     * Base row: identity, display title, agent type and the two terminal flags that updateProgress
     * checks, fail before finish.
     */
    public class PackageData {
        public String packageName;
        public String title;
        public int agentType;
        public boolean finish = false;
        public boolean fail = false;

        @Override
        public String toString() {
            return packageName;
        }
    }

    /**
     * Progress fields copied from FileProgress. total stays -1 and percentage 0 until the first
     * report arrives.
     */
    public class FileData extends PackageData {
        public int percentage;
        public int index;
        public int total;
        public FileProgress.TYPE type;
        public long transfered;
        public long totalsize;
    }

}
