/*
 * Drives the backup item selection screen: it waits for the remote side's app list, shows one
 * checkable row per backup service, keeps a running size and duration estimate, and sends the
 * chosen package list when Next is pressed. Two HandlerThreads keep work off the UI thread.
 * NonUiHandler fetches the service, builds the rows when the app-list broadcast arrives and later
 * sends the list. EstimateHandler reruns the estimate module when rows are first shown, on some
 * resumes and after a media scan. Results return through runOnUiThread, and DataAdapter holds the
 * rows and selected positions that every estimate and the Next flow read.
 */
package com.htc.dnatransfer.legacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent;
import com.htc.dnatransfer.backupservice.agent.DocumentBackupAgent;
import com.htc.dnatransfer.backupservice.agent.MusicBackupAgent;
import com.htc.dnatransfer.backupservice.agent.PhotoVideoBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.utils.AgentUtils;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.StorageUtil;
import com.htc.dnatransfer.legacy.vo.BackupServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class SelectItemFragment extends Fragment {
    private final String TAG = SelectItemFragment.class.getSimpleName();
    private BackupRestoreService mService;
    private NonUiHandler mNonUIHandler;
    private EstimateHandler mEstimateHandler;
    private HashMap<String, BackupServiceInfo> mServiceMaps;
    /**
     * Set on the NonUiHandler thread by MSG_INIT_SERVICE and null until then; EstimateHandler
     * retries while it is null, and isShowEstimateDialog skips its storage check.
     */
    private EstimateModule mEstimateModule = null;
    private boolean mFirstLaunch = true;
    /**
     * Estimated duration in seconds, where -1 means no estimate has finished yet; updateItemSize
     * resets it to -1 at the start of each rescan, and onCreateView shows stored figures only when
     * it is not -1.
     */
    private long mTotalSecond = -1;
    /**
     * Size of the chosen list, set in isShowEstimateDialog and sent with the list by
     * MSG_SEND_LIST; each Next click resets it to 0, so it stays 0 when the storage check is
     * skipped.
     */
    private long mTotalSize = 0;
    private View mSelectItemView;
    private View mConnectingView;
    private TextView mEstimateText;
    private TextView mEstimateSizeStr_1;
    private TextView mEstimateSizeStr_2;
    private TextView mEstimateSizeStr_3;
    private LinearLayout mEstimateField;
    private ArrayList<String> mReceiverAvailablePackages;
    private LocalDBHelper mDBHelper;
    /**
     * Volatile because onDestroy writes it on the UI thread while the estimate callback reads it,
     * possibly on another thread.
     */
    private volatile boolean mIsDestroy = false;
    /**
     * Becomes true once an estimate callback has updated the UI; until then, row clicks toggle
     * selection without enabling Next.
     */
    private boolean mIsEstimateSizeReady = false;
    private MainActivity mActivity;
    /**
     * Class-wide copies of the latest estimated size and mapped duration, rewritten by each
     * completed estimate, each row click and each package-selection result.
     */
    public static long mEstimateTotalSize = 0;
    public static long mEstimateTotalDuration = 0;
    private ListView mListView;
    private DataAdapter mAdapter;
    /**
     * Package names rebuilt on every Next click; this same list object is handed to MSG_SEND_LIST
     * rather than a copy.
     */
    private ArrayList<String> mSelectList = new ArrayList<String>();
    /**
     * Set by onConfigurationChanged so the resume that follows skips a fresh estimate; onResume
     * clears it again.
     */
    private boolean mConfigurationChanged;
    private Locale mOldLocale;
    private BroadcastReceiver mStateReceiver;
    private BroadcastReceiver mStateReceiverAndroid;

    public SelectItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	LogUtil.i(TAG, "onCreate");
	super.onCreate(savedInstanceState);

	mIsEstimateSizeReady = false;
	// The cast ties this fragment to MainActivity, whose service, page and button methods are
	// called throughout.
	mActivity = (MainActivity) getActivity();
	mAdapter = new DataAdapter(mActivity);
	mDBHelper = new LocalDBHelper(mActivity);
	// Estimates get their own thread and queue, so a rescan is not queued behind or ahead of
	// service setup and list sending.
	HandlerThread estimateThread = new HandlerThread("estimate");
	estimateThread.start();
	mEstimateHandler = new EstimateHandler(estimateThread.getLooper());
	HandlerThread thread = new HandlerThread(TAG);
	thread.start();
	mNonUIHandler = new NonUiHandler(thread.getLooper());
	// Queued first on the non-UI thread, so mService is set before any later MSG_SEND_AVILABLE or
	// MSG_SEND_LIST on the same queue uses it.
	mNonUIHandler.sendEmptyMessage(NonUiHandler.MSG_INIT_SERVICE);
	// Receivers are registered only after both handlers exist, because their onReceive methods
	// post straight to them.
	registerReceiver();
	mOldLocale = this.getResources().getConfiguration().locale;
	mConfigurationChanged = false;
	mIsDestroy = false;
    }

    @Override
    public void onResume() {
	super.onResume();

	// The first resume is skipped because initAvailItems requests the first estimate once the rows
	// exist; a resume caused by a configuration change is skipped too.
	if (!mFirstLaunch) {
	    if (!mConfigurationChanged) {
		BackupRestoreService.State s = mService.getState();
		// No rescan after the remote side cancelled or an error occurred, and none is queued while
		// one is already running.
		if (s != BackupRestoreService.State.REMOTE_CANCELED && s != BackupRestoreService.State.ERROR && !mEstimateHandler.inProgress()) {
		    mEstimateHandler.sendEmptyMessage(EstimateHandler.MSG_UPDATE_ESTIMATE);
		}
	    }
	}
	mFirstLaunch = false;
	mConfigurationChanged = false;
    }

    @Override
    public void onPause() {
	super.onPause();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	// force call updateLocale() after config change is done.
	if (!newConfig.locale.equals(mOldLocale)) {
	    mOldLocale = newConfig.locale;
	    // Title reloading runs on the non-UI thread; updateLocale then posts the redraw back to
	    // the UI thread.
	    mNonUIHandler.post(new Runnable() {
		@Override
		public void run() {
		    updateLocale();
		}
	    });
	}
	mConfigurationChanged = true;
    }

    private void updateLocale() {
	LogUtil.v(TAG, "updateLocale");

	// Titles are replaced in place on the ViewItem objects the adapter already holds, so a redraw
	// is all the list needs afterwards.
	if (mAdapter != null) {
	    mAdapter.updateAllTitle();
	    mActivity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
		    mAdapter.notifyDataSetChanged();
		}
	    });
	}
    }

    @Override
    public void onDestroy() {
	LogUtil.d(TAG, "onDestroy");
	// Set before teardown so an estimate callback that arrives late skips its UI work.
	mIsDestroy = true;
	mActivity.unregisterReceiver(mStateReceiverAndroid);
	LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mStateReceiver);
	// Quitting ends the two HandlerThreads started in onCreate; any messages still queued on them
	// are dropped.
	mNonUIHandler.getLooper().quit();
	mEstimateHandler.getLooper().quit();
	super.onDestroy();
    }

    private void registerReceiver() {
	IntentFilter intentfilterAndroid = new IntentFilter();
	// A finished media scan may change file sizes, so the estimate is rerun; the file scheme lets
	// this filter match that broadcast, which carries a file URI.
	intentfilterAndroid.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
	intentfilterAndroid.addDataScheme("file");
	mStateReceiverAndroid = new BroadcastReceiver() {

	    @Override
	    public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		LogUtil.d(TAG, action);
		mEstimateHandler.sendEmptyMessage(EstimateHandler.MSG_UPDATE_ESTIMATE);
	    }
	};
	mActivity.registerReceiver(mStateReceiverAndroid, intentfilterAndroid);

	IntentFilter intentfilter = new IntentFilter();
	// These four actions arrive through LocalBroadcastManager, so only senders in this process can
	// reach this receiver.
	intentfilter.addAction("com.htc.dnatransfer.ACTION_APP_LIST_RETURN");
	intentfilter.addAction("com.htc.dnatransfer.ACTION_ON_LIST_SEND");
	intentfilter.addAction("com.htc.dnatransfer.ACTION_ON_LIST_SEND_FAIL");
	intentfilter.addAction("com.htc.dnatransfer.ACTION_ON_REMOTE_STORAGE_LOW");
	mStateReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		LogUtil.d(TAG, action);
		if ("com.htc.dnatransfer.ACTION_APP_LIST_RETURN".equals(action)) {
		    // The remote app list has arrived, so the rows are built on the non-UI thread.
		    mNonUIHandler.sendEmptyMessage(NonUiHandler.MSG_SEND_AVILABLE);
		} else if ("com.htc.dnatransfer.ACTION_ON_LIST_SEND".equals(action)) {
		    // The list was delivered, so the activity moves to the next page.
		    mActivity.changePage(MainActivity.StateChange.NEXT, "");
		} else if ("com.htc.dnatransfer.ACTION_ON_LIST_SEND_FAIL".equals(action)) {
		    // confirmTransfer disabled Next; re-enabling it here lets the user retry after the
		    // failure dialog.
		    mActivity.setNextButtonEnabled(true);

		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setTitle(R.string.oobe_idle_dialog_title).setMessage(R.string.oobe_backup_select_item_list_send_fail_text_message).setPositiveButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
				    dialog.dismiss();
				}
			    }).create().show();
		} else if ("com.htc.dnatransfer.ACTION_ON_REMOTE_STORAGE_LOW".equals(action)) {
		    LogUtil.v(TAG, "ACTION_ON_REMOTE_STORAGE_LOW enable next");
		    // Same recovery as a failed send: Next is re-enabled and the remote storage warning is
		    // shown.
		    mActivity.setNextButtonEnabled(true);

		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setTitle(R.string.oobe_idle_dialog_title).setMessage(R.string.oobe_error_remote_message_storage_low).setPositiveButton(android.R.string.ok,
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
				    dialog.dismiss();
				}
			    }).create().show();
		}
	    }
	};

	LocalBroadcastManager.getInstance(mActivity).registerReceiver(mStateReceiver, intentfilter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
	View v = inflater.inflate(R.layout.backup_oobe_select, container, false);

	mEstimateField = (LinearLayout) v.findViewById(R.id.estimate);
	mEstimateText = (TextView) v.findViewById(R.id.estimate_text);
	mEstimateSizeStr_1 = (TextView) v.findViewById(R.id.estimate_size_1);
	mEstimateSizeStr_2 = (TextView) v.findViewById(R.id.estimate_size_2);
	mEstimateSizeStr_3 = (TextView) v.findViewById(R.id.estimate_size_3);
	mSelectItemView = v.findViewById(R.id.select_item);
	// The connecting view and its animation stay visible until initAvailItems hides them and shows
	// the list.
	mConnectingView = v.findViewById(R.id.connecting);
	ImageView connecting_image = (ImageView) v.findViewById(R.id.wireless_connecting_image);
	AnimationDrawable anim = (AnimationDrawable) connecting_image.getBackground();
	anim.start();

	mListView = (ListView) v.findViewById(R.id.container);
	mListView.setAdapter(mAdapter);

	mActivity.setActionBarSubTitle(mActivity.getString(R.string.oobe_setting_title));
	mActivity.setActionBarTitle(mActivity.getString(R.string.oobe_backup_actionbar_title));

	mListView.setOnItemClickListener(mAdapter);
	mActivity.setBackButtonVisible(View.GONE);
	mActivity.setNextButtonVisible(View.VISIBLE);
	// Next stays disabled until an estimate has finished and at least one row is ticked.
	mActivity.setNextButtonEnabled(false);
	mActivity.setNextButtonText(mActivity.getString(R.string.oobe_next_btn_backup));
	mActivity.setNextButtonOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(final View v) {
		// Rebuilds mSelectList from the selected positions; for the applications row it also
		// appends every app package that supports backup/restore and is ticked for data backup.
		mTotalSize = 0;
		mSelectList.clear();
		for (Integer index : mAdapter.getSelectedItemIDs()) {
		    Pair<ViewItem, Boolean> pair = (Pair<ViewItem, Boolean>) mAdapter.getItem(index);
		    mSelectList.add(pair.first.packageName);
		    if (pair.first.packageName.equals("com.htc.backupapplications")) {
			for (int i = 0; i < ApplicationBackupAgent.mAppInfoitem.size(); i++) {
			    if (ApplicationBackupAgent.mAppInfoitem.get(i).canSupportBackupRestore && ApplicationBackupAgent.mAppInfoitem.get(i).checked_dataBackup) {
				mSelectList.add(ApplicationBackupAgent.mAppInfoitem.get(i).pcakagename);
			    }

			}
		    }
		}
		LogUtil.d(TAG, "send list size =", mSelectList.size(), " remote version=", DNAProvider.REMOTE_SENSE_VERSION);

		// Chain of checks: if the storage warning was shown the flow stops here; otherwise the SD
		// card question, then the privacy question, and finally confirmTransfer.
		if (!isShowEstimateDialog()) {
			showSDCardDialog();
		}
	    }
	});

	// Restores the stored figures when the view is recreated after an estimate has already
	// finished.
	if (mTotalSecond != -1) {
	    String sizeText = Formatter.formatShortFileSize(mActivity, mEstimateTotalSize);
	    // Splits before each letter, e.g. "12 MB" gives ["12 ", "M", "B"]; dropping the last char
	    // of part 0 leaves "12", and the substring from index 3 leaves "MB".
	    String[] sizeParts = sizeText.split("(?=[A-Za-z])");
	    mEstimateSizeStr_1.setText(sizeParts[0].substring(0, sizeParts[0].length() - 1));
	    mEstimateSizeStr_2.setText(sizeText.substring(sizeParts[0].length()));
	    mEstimateSizeStr_3.setText(R.string.oobe_backup_select_item_estimate_size_unit);
	    mEstimateText.setText(mActivity.getString(R.string.oobe_backup_select_item_estimate_text, getEstimateString(mTotalSecond)));
	    mEstimateField.setVisibility(View.VISIBLE);
	    if (mAdapter.getSelectedItemIDs().size() > 0) {
		mActivity.setNextButtonEnabled(true);
	    } else {
		mActivity.setNextButtonEnabled(false);
	    }
	}
	mActivity.setOObeProgressPercentage(66);
	return v;
    }

    private boolean isSense60Above() {
	// True for every remote version string except exactly "5.0" or "5.5".
	return !DNAProvider.REMOTE_SENSE_VERSION.equals("5.0") && !DNAProvider.REMOTE_SENSE_VERSION.equals("5.5");
    }

    /**
     * @return true if show estimate dialog
     */
    private boolean isShowEstimateDialog() {
	boolean show = false;
	if (isSense60Above() && mEstimateModule != null) {
	    // mTotalSize is computed here and later sent with the list by MSG_SEND_LIST.
	    mTotalSize = mEstimateModule.getSize(mSelectList);
	    long tempStorageSize = mEstimateModule.getTempSize(mSelectList);
	    // The warning's only button dismisses it; returning true stops the Next flow, so nothing
	    // is sent and Next stays enabled.
	    if (!StorageUtil.isStorageEnough(tempStorageSize)) {
		new AlertDialog.Builder(mActivity).setTitle(R.string.oobe_idle_dialog_title).setMessage(R.string.oobe_error_local_message_storage_low).setPositiveButton(
			R.string.oobe_dialog_button_continue, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			    }
			}).create().show();

		show = true;
	    } 
	}
	return show;
    }

    private void showSDCardDialog() {
	LogUtil.d(TAG, "is inserted=", StorageUtil.isSDCardInserted());
	// The question is asked only when isSense60Above holds, a card is inserted, the remote reports
	// SD card support and the sdcardbackup or musicbackup row is ticked; otherwise
	// removeSDCardFile(false) runs and the flow moves straight on.
	if (!isSense60Above() || !StorageUtil.isSDCardInserted() || !DNAProvider.REMOTE_SDCARD ||
		!mAdapter.checkIfMusicAndVideoAdded()) {
	   mService.removeSDCardFile(false);
	   showPrivacyDialog();
	} else {
	    AlertDialog dlg = new AlertDialog.Builder(mActivity).setTitle(R.string.oobe_sd_card_dialog_title).setMessage(R.string.oobe_sd_card_dialog_text)
		    .setNegativeButton(R.string.oobe_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    // "No" passes true to removeSDCardFile, while "Yes" passes false.
			    mService.removeSDCardFile(true);
			}
		    }).setPositiveButton(R.string.oobe_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			    mService.removeSDCardFile(false);
			}
		    }).create();

	    // Every dismissal, by either button or any other way, moves on to the privacy dialog, so
	    // the chain continues whatever the answer.
	    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
		    showPrivacyDialog();
		}
	    });
	    dlg.show();
	}
    }

    private void showPrivacyDialog() {
	// A "5.0" remote always gets the HTML privacy message; other versions ask only when
	// sdcardbackup or musicbackup is chosen and otherwise confirm at once. "No" only dismisses,
	// leaving Next enabled for another try.
	if (DNAProvider.REMOTE_SENSE_VERSION.equals("5.0")) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    builder.setTitle(R.string.oobe_backup_dialog_title).setMessage(R.string.oobe_private_dialog_message_html).setNegativeButton(R.string.oobe_no,
		    new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			    dialog.dismiss();
			}
		    }).setPositiveButton(R.string.oobe_yes, new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
		    dialog.dismiss();
		    confirmTransfer();
		}
	    }).create().show();
	} else if (mSelectList.contains("com.htc.sdcardbackup") || mSelectList.contains("com.htc.musicbackup")) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    builder.setTitle(R.string.oobe_backup_dialog_title).setMessage(R.string.oobe_private_dialog_message_file).setNegativeButton(R.string.oobe_no,
		    new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			    dialog.dismiss();
			}
		    }).setPositiveButton(R.string.oobe_yes, new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, final int which) {
		    dialog.dismiss();
		    confirmTransfer();
		}
	    }).create().show();
	} else {
	    confirmTransfer();
	}
    }

    private void confirmTransfer() {
	// The send itself runs on the non-UI thread, which reads mTotalSize when the message is
	// handled.
	mNonUIHandler.sendMessage(mNonUIHandler.obtainMessage(NonUiHandler.MSG_SEND_LIST, mSelectList));
	mActivity.setNextButtonEnabled(false);
    }

    /**
     * Runs on the NonUiHandler thread after the app list arrives. When the applications service is
     * present, it also generates the app info that the Next click and the applications row read.
     */
    private void initAvailItems() {
	LogUtil.v(TAG, "initAvailItems()");
	ArrayList<String> packageList = new ArrayList<String>();
	ArrayList<ViewItem> itemList = new ArrayList<ViewItem>(mServiceMaps.size());
	for (BackupServiceInfo info : mServiceMaps.values()) {
	    ViewItem item = new ViewItem();
	    item.packageName = info.packageName;
	    item.title = info.name;
	    item.type = info.type;
	    itemList.add(item);
	    packageList.add(info.packageName);
	    if (info.packageName.equals("com.htc.backupapplications")) {
		ApplicationBackupAgent.genApplicationsInfo(getContext());
	    }
	}
	// The service decides the order; rows are added in that order, so list positions follow it.
	final ArrayList<ViewItem> sortedList = mService.getSortedList(itemList);
	mActivity.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		// addItem ignores repeated package names and ticks each new row without enabling Next.
		for (ViewItem item : sortedList) {
		    mAdapter.addItem(item, true);
		}
		mConnectingView.setVisibility(View.GONE);
		mSelectItemView.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetChanged();
		// The first estimate is requested only after the rows exist, since updateItemSize reads
		// the ticked rows.
		mEstimateHandler.sendEmptyMessage(EstimateHandler.MSG_UPDATE_ESTIMATE);
	    }
	});
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	switch (requestCode) {
	// 999 is the request code used when the applications row opens SelectPackagesActivity.
	case 999:
	    LogUtil.d(TAG, "resultCode=" + resultCode);
	    // Any result other than RESULT_CANCELED recalculates the figures from the app choices made
	    // in SelectPackagesActivity.
	    if (resultCode != Activity.RESULT_CANCELED) {
		mTotalSecond = mAdapter.getEstimatedTime();
		mEstimateTotalSize = mAdapter.getEstimatedSize();
		String sizeText = Formatter.formatShortFileSize(mActivity, mEstimateTotalSize);
		String[] sizeParts = sizeText.split("(?=[A-Za-z])");
		mEstimateSizeStr_1.setText(sizeParts[0].substring(0, sizeParts[0].length() - 1));
		mEstimateSizeStr_2.setText(sizeText.substring(sizeParts[0].length()));
		mEstimateText.setText(mActivity.getString(R.string.oobe_backup_select_item_estimate_text, getEstimateString(mTotalSecond)));
		mEstimateText.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetInvalidated();
	    }
	    break;
	default:
	    LogUtil.d(TAG, "unknown requestCode=" + requestCode);
	    break;
	}
    }

    private String getEstimateString(final long seconds) {
	LogUtil.d(TAG, "total second=", seconds);
	final String str;
	// Worked cases: 0 s uses the singular text with every "1" replaced by "0"; 119 s gives minute
	// 1, below 2, so the singular text is unchanged; 300 s gives minute 5, so the plural text with
	// every "10" replaced by "5".
	if (seconds == 0) {
	    str = mActivity.getString(R.string.oobe_backup_select_item_duration_text).replace("1", "0");
	} else {
	    int minute = (int) (seconds / 60);
	    if (minute < 2) {
		str = mActivity.getString(R.string.oobe_backup_select_item_duration_text);
	    } else {
		String minutes = mActivity.getString(R.string.oobe_backup_select_item_duration_text_plural);
		str = minutes.replace("10", String.valueOf(minute));
	    }
	}
	return str;
    }

    private class NonUiHandler extends Handler {
	/**
	 * MSG_INIT_SERVICE sets mService, which the other two messages use; onCreate queues it before
	 * any broadcast can queue them.
	 */
	static final int MSG_INIT_SERVICE = 1;
	static final int MSG_SEND_LIST = 2;
	static final int MSG_SEND_AVILABLE = 6;

	public NonUiHandler(final Looper looper) {
	    super(looper);
	}

	@Override
	public void handleMessage(final Message msg) {
	    LogUtil.d(TAG, "msg=", msg.what);
	    switch (msg.what) {
	    case MSG_INIT_SERVICE:
		mService = mActivity.getService();
		mService.initBackupSide();
		mEstimateModule = mService.getModule(EstimateModule.class);
		break;
	    case MSG_SEND_AVILABLE:
		// The keys of the local status table become the receiver's available package list, which
		// is passed to getBackupServiceMap.
		HashMap<String, Integer> dnaPackages = mDBHelper.queryStatus();
		ArrayList<String> dnaPackageslist = new ArrayList<String>();
		for (final String strP : dnaPackages.keySet()) {
		    dnaPackageslist.add(strP);
		}
		mReceiverAvailablePackages = dnaPackageslist;
		LogUtil.test("1st", "ok");
		mServiceMaps = mService.getBackupServiceMap(mReceiverAvailablePackages);
		initAvailItems();
		break;
	    case MSG_SEND_LIST:
		// msg.obj is the fragment's mSelectList, and mTotalSize is read now, after the Next click
		// set it.
		ArrayList<String> list = (ArrayList<String>) msg.obj;
		mService.sendBackupList(list, mTotalSize);
		break;
	    default:
		break;
	    }
	}
    }

    private class EstimateHandler extends Handler {
	static final int MSG_UPDATE_ESTIMATE = 7;
	/**
	 * Volatile because onResume reads it on the UI thread while the estimate thread writes it.
	 */
	private volatile boolean inProgress = false;

	public EstimateHandler(final Looper looper) {
	    super(looper);
	}

	@Override
	public void handleMessage(final Message msg) {
	    switch (msg.what) {
	    case MSG_UPDATE_ESTIMATE:
		// The module is set by MSG_INIT_SERVICE on the other thread; until then the request is
		// re-posted every 200 ms instead of being dropped.
		if (mEstimateModule != null) {
		    inProgress = true;
		    mAdapter.updateItemSize();
		    inProgress = false;
		} else {
		    this.sendEmptyMessageDelayed(MSG_UPDATE_ESTIMATE, 200);
		}
		break;
	    }
	}

	public boolean inProgress() {
	    return inProgress;
	}
    }

    public class DataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Each row pairs an item with its ticked flag; Pair cannot be changed, so setChecked replaces
	 * the whole entry.
	 */
	private ArrayList<Pair<ViewItem, Boolean>> mAdapterData = new ArrayList<Pair<ViewItem, Boolean>>();
	private Context mContext;
	/**
	 * Positions of ticked rows in the order they were ticked, kept in step with the Boolean flags
	 * by setChecked.
	 */
	private ArrayList<Integer> mSelected;

	/**
	 * Package names already added, so that repeated addItem calls for the same package are
	 * ignored.
	 */
	private HashSet<String> mAdded = new HashSet<String>();

	public DataAdapter(final Context context) {
	    mContext = context;
	    mSelected = new ArrayList<Integer>();
	}
	
	@Override
	public int getCount() {
	    return mAdapterData.size();
	}

	@Override
	public Object getItem(final int position) {
	    return mAdapterData.get(position);
	}

	@Override
	public long getItemId(final int position) {
	    return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
	    return true;
	}

	@Override
	public boolean isEnabled(int position) {
	    return true;
	}

	public boolean checkIfMusicAndVideoAdded() {
	    boolean contained = false;
	    // True as soon as any ticked row is the sdcardbackup or musicbackup package; false when
	    // nothing is ticked.
	    for (int idx : mSelected) {
		  final String pName = ((Pair<ViewItem, Boolean>) getItem(idx)).first.packageName;
		  if (pName.equals("com.htc.sdcardbackup")) {
		       contained = true;
		       break;
		  } else if (pName.equals("com.htc.musicbackup")) {
		       contained = true;
		       break;
		  }
	      }	    
	    return contained;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
	    View v;
	    // A recycled row is reused as is; bindView overwrites every field that it shows.
	    if (convertView == null) {
		v = newView(position, parent);
	    } else {
		v = convertView;
	    }

	    bindView(position, v);

	    return v;
	}

	public void bindView(final int position, final View view) {
	    Pair<ViewItem, Boolean> data = mAdapterData.get(position);
	    // Relies on the holder tagged by newView, which is why getView only accepts views built
	    // there or recycled from them.
	    final ItemViewHolder holder = (ItemViewHolder) view.getTag();
	    holder.text.setText(data.first.title);
	    holder.button.setChecked(data.second);
	    final String packageName = data.first.packageName;
	    // set sub title
	    if ("com.htc.htccontacts.frisbee".equals(packageName) || MessageBackupAgent.PACKAGE_NAME.equals(packageName)) {
		holder.subText.setVisibility(View.VISIBLE);
		holder.subText.setText(R.string.oobe_item_only_on_device);
	    } else if ("com.htc.musicbackup".equals(packageName)) {
		holder.subText.setVisibility(View.VISIBLE);
		holder.subText.setText(getString(R.string.oobe_backup_estimate_size_info_sub_text, Formatter.formatShortFileSize(mContext, MusicBackupAgent.mTotal_size),
			MusicBackupAgent.mTotal_selected));
	    } else if ("com.htc.sdcardbackup".equals(packageName)) {
		holder.subText.setVisibility(View.VISIBLE);
		holder.subText.setText(getString(R.string.oobe_backup_estimate_size_info_sub_text, Formatter.formatShortFileSize(mContext, PhotoVideoBackupAgent.mTotal_size),
			PhotoVideoBackupAgent.mTotal_selected));
	    } else if ("com.htc.agent.docagent".equals(packageName)) {
		holder.subText.setVisibility(View.VISIBLE);
		holder.subText.setText(getString(R.string.oobe_backup_estimate_size_info_sub_text, Formatter.formatShortFileSize(mContext, DocumentBackupAgent.mTotal_size),
			DocumentBackupAgent.mTotal_selected));
	    } else if ("com.htc.backupapplications".equals(packageName)) {
		 holder.subText.setVisibility(View.VISIBLE);
		 holder.subText.setText(getString(R.string.oobe_backup_estimate_size_info_sub_text, Formatter.formatShortFileSize(mContext, ApplicationBackupAgent.mTotal_size),
			 ApplicationBackupAgent.mTotal_selected));
	    } else {
		holder.subText.setVisibility(View.GONE);
	    }
	    if ("com.htc.backupapplications".equals(packageName)) {
		holder.more.setVisibility(View.VISIBLE);
		// Only the applications row opens SelectPackagesActivity from its text area; the result
		// comes back to onActivityResult as request 999.
		holder.text_area.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
			 Intent mIntent = new Intent();
			 mIntent.setClass(mContext,SelectPackagesActivity.class);
			 startActivityForResult(mIntent,999);
		     }
		 });
	    } else {
		holder.more.setVisibility(View.INVISIBLE);
	    }

	}

	/**
	 * Called from updateLocale on the non-UI thread; it reloads each title from AgentUtils by
	 * package name.
	 */
	public void updateAllTitle() {
	    for (Pair<ViewItem, Boolean> data : mAdapterData) {
		ViewItem item = data.first;
		item.title = AgentUtils.getAgentName(mActivity, item.packageName);
	    }
	}

	public View newView(@SuppressWarnings("unused") final int position, @SuppressWarnings("unused") final ViewGroup parent) {
	    ItemViewHolder holder = new ItemViewHolder();
	    View view = LayoutInflater.from(mContext).inflate(R.layout.backup_select_listitem, null);
	    holder.text_area = (RelativeLayout) view.findViewById(R.id.text_area);
	    holder.text = (TextView) view.findViewById(R.id.text);
	    holder.button = (CheckBox) view.findViewById(R.id.button);
	    holder.subText = (TextView) view.findViewById(R.id.sub_text);
	    holder.more  = (ImageView) view.findViewById(R.id.more);
	    view.setTag(holder);
	    return view;
	}

	public void addItem(final ViewItem data, final boolean checked) {
	    if (!mAdded.contains(data.packageName)) {
		mAdded.add(data.packageName);
		// The row is added unticked and then flipped by setChecked, so the flag and mSelected
		// change together; false keeps Next disabled until an estimate is ready.
		mAdapterData.add(new Pair<ViewItem, Boolean>(data, false));
		if (checked) {
		    setChecked(mAdapterData.size() - 1, false);
		}
	    }
	}

	public void updateItemSize() {
	    // Marks the estimate as pending, so row clicks will not enable Next and onCreateView will
	    // not show stale figures.
	    mIsEstimateSizeReady = false;
	    mTotalSecond = -1;
	    ArrayList<String> selectedPackages = new ArrayList<String>();
	    for (Pair<ViewItem, Boolean> data : mAdapterData) {
		ViewItem item = data.first;
		if (data.second) {
		    selectedPackages.add(item.packageName);
		}
	    }
	    try {
		ArrayList<String> scanPackages = new ArrayList<String>(selectedPackages);
		// The applications package is always scanned, whether or not its row is ticked.
		scanPackages.add("com.htc.backupapplications");
		mEstimateModule.rescan(scanPackages, new EstimateModule.IEstimateCallback() {
		    @Override
		    public void onEstimateEnd() {
			if (!mIsDestroy) {
			    // The selection is read again when the rescan ends, so rows toggled during the
			    // scan are counted in the figures.
			    ArrayList<String> selectedPackages = new ArrayList<String>();
			    for (Pair<ViewItem, Boolean> data : mAdapterData) {
				ViewItem item = data.first;
				if (data.second) {
				    selectedPackages.add(item.packageName);
				}
			    }
			    mTotalSecond = mEstimateModule.getDurations(selectedPackages);
			    mEstimateTotalSize = mEstimateModule.getSize(selectedPackages);
			    mEstimateTotalDuration = mEstimateModule.getMapDurations(selectedPackages);
			    LogUtil.d(TAG, "TotalEstimatedDuration: ", mTotalSecond);
			    mActivity.runOnUiThread(new Runnable() {
				   @Override
				   public void run() {
				        String sizeText = Formatter.formatShortFileSize(mActivity, mEstimateTotalSize);
					String[] sizeParts = sizeText.split("(?=[A-Za-z])");
					mEstimateSizeStr_1.setText(sizeParts[0].substring(0, sizeParts[0].length() - 1));
					mEstimateSizeStr_2.setText(sizeText.substring(sizeParts[0].length()));
					mEstimateSizeStr_3.setText(R.string.oobe_backup_select_item_estimate_size_unit);
					mEstimateText.setText(mActivity.getString(R.string.oobe_backup_select_item_estimate_text, getEstimateString(mTotalSecond)));
					mEstimateText.setVisibility(View.VISIBLE);
					// Next follows whether any row is ticked, and in both cases the estimate
					// counts as ready from here on.
					if (mSelected.size() > 0) {
					    mActivity.setNextButtonEnabled(true);
					    mIsEstimateSizeReady = true;
					} else {
					    mActivity.setNextButtonEnabled(false);
					    mIsEstimateSizeReady = true;
					}
					mAdapter.notifyDataSetChanged();
				   }
				});
			}
		    }
		});
	    } catch (Throwable e) {
		// Any failure is only logged; mTotalSecond stays -1 and mIsEstimateSizeReady stays false.
		LogUtil.w(TAG, e.getMessage(), e);
	    }
	}

	/**
	 * Toggles the row's flag and its presence in mSelected. Next is disabled whenever nothing is
	 * ticked, but it is enabled only when enableNext is true.
	 */
	private void setChecked(final int index, final boolean enableNext) {
	    Pair<ViewItem, Boolean> data = mAdapterData.get(index);
	    mAdapterData.set(index, new Pair<ViewItem, Boolean>(data.first, !data.second));
	    if (mSelected.contains(index)) {
		// Removing by the position found with indexOf is needed, because remove(int) with the row
		// index itself would remove by list position instead.
		mSelected.remove(mSelected.indexOf(index));
	    } else {
		mSelected.add(index);
	    }
	    if (mSelected.size() > 0) {
		if (enableNext) {
		    mActivity.setNextButtonEnabled(true);
		}
	    } else {
		mActivity.setNextButtonEnabled(false);
	    }
	}

	public ArrayList<Integer> getSelectedItemIDs() {
	    return mSelected;
	}

	@Override
	public void onItemClick(@SuppressWarnings("unused") final AdapterView<?> parent, @SuppressWarnings("unused") final View view, final int position, @SuppressWarnings("unused") final long id) {
	    // A click may enable Next only once an estimate has completed.
	    setChecked(position, mIsEstimateSizeReady);
	    // Figures for the new selection are read from the module without a rescan.
	    mTotalSecond = getEstimatedTime();
	    mEstimateTotalSize = getEstimatedSize();
	    String sizeText = Formatter.formatShortFileSize(mActivity, mEstimateTotalSize);
	    String[] sizeParts = sizeText.split("(?=[A-Za-z])");
	    mEstimateSizeStr_1.setText(sizeParts[0].substring(0, sizeParts[0].length() - 1));
	    mEstimateSizeStr_2.setText(sizeText.substring(sizeParts[0].length()));
	    mEstimateText.setText(mActivity.getString(R.string.oobe_backup_select_item_estimate_text, getEstimateString(mTotalSecond)));
	    mEstimateText.setVisibility(View.VISIBLE);
	    notifyDataSetInvalidated();
	}

	/**
	 * Besides returning the duration, this refreshes the class-wide mEstimateTotalDuration for the
	 * same selection.
	 */
	private long getEstimatedTime() {
	    ArrayList<String> selectedPackage = new ArrayList<String>();
	    for (int i : mSelected) {
		selectedPackage.add(mAdapterData.get(i).first.packageName);
	    }
	    mEstimateTotalDuration = mEstimateModule.getMapDurations(selectedPackage);
	    return mEstimateModule.getDurations(selectedPackage);
	}

	private long getEstimatedSize() {
	    ArrayList<String> selectedPackage = new ArrayList<String>();
	    for (int i : mSelected) {
		selectedPackage.add(mAdapterData.get(i).first.packageName);
	    }
	    return mEstimateModule.getSize(selectedPackage);
	}

	private class ItemViewHolder {
	    CheckBox button;
	    TextView text;
	    RelativeLayout text_area;
	    TextView subText;
	    ImageView more;
	}
    }

    /**
     * Row model whose title updateAllTitle replaces in place; toString yields only the package
     * name.
     */
    public class ViewItem {
	String packageName;
	String title;
	int type;

	@Override
	public String toString() {
	    return packageName;
	}
    }
}
