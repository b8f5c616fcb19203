/*
 * Hosts a step-by-step transfer wizard that swaps one fragment at a time into a single holder
 * view, unless it can hand off to an external client activity. The flow, tracked in mPage, runs
 * video, pin, select and transfer pages; changePage moves it on NEXT, BACK or FAIL signals from
 * the fragments and from local failure broadcasts. Fragments drive the shared title, footer and
 * buttons through the public setters, and reach the backup service through getService. A
 * TimerHandler clears keep-screen-on after a timeout and closes the wizard if it stays in the
 * background on certain pages.
 */
package com.htc.dnatransfer.legacy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.dnatransfer.legacy.BackupRestoreService.ErrorState;
import com.htc.dnatransfer.legacy.utils.ErrorDialogUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.ServiceHelper;

import java.lang.reflect.Method;
import java.util.Locale;

public class MainActivity extends FragmentActivity {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Message codes for TimerHandler; the two delays below are 140000 ms (2 min 20 s) before
     * keep-screen-on is cleared and 300000 ms (5 min) in the background before the wizard may
     * close itself.
     */
    private static final int MSG_SCREEN_ON = 0;
    private static final int MSG_IN_BACKGROUND = 1;
    private static final long TIME_OUT_SCREEN_ON = 140000;
    private static final long TIME_IN_BACKGROUND = 300000;

    public enum Pages {
        PAGE_CLIENT_INTRO,
        PAGE_CLIENT_VIDEO,
        PAGE_CLIENT_PIN,
        PAGE_CLIENT_SELECT,
        PAGE_CLIENT_TRANSFER,
        PAGE_CLIENT_ERROR
    }

    public enum StateChange {
        NEXT,
        BACK,
        FAIL
    }

    private OnClickListener mBackPressListener;
    private ProgressBar mOObeProgress, mTitleProgressBar;
    private Button mBtnBack = null;
    private Button mBtnNext = null;
    private View mFooter = null;
    private TextView mTitle;
    /**
     * Current wizard step; changePage reads it to pick the next fragment, and TimerHandler reads
     * it to decide whether a background timeout should finish the activity.
     */
    private Pages mPage;
    private FragmentManager mFragmentManager;
    /**
     * Shared between changePage and changeToSelectPage: changePage begins the transaction and the
     * helper commits it, so the helper must only run inside changePage.
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * mConfigurationChanged defers the layout rebuild to onResume when a configuration change
     * arrives while paused; mResumed tells onConfigurationChanged whether it can rebuild at once.
     */
    private boolean mConfigurationChanged, mResumed;
    /**
     * Stays null until getService is first called, so every lifecycle call to the service below is
     * skipped before then.
     */
    private BackupRestoreService mService;
    private ServiceHelper mHelper;
    private TimerHandler mTimerHandler;
    /**
     * Kept so a locale change can rebuild the body text of an error dialog that is already
     * showing.
     */
    private BackupRestoreService.ErrorState mLastError = BackupRestoreService.ErrorState.NA;
    private AlertDialog mErrorDialog = null;
    /**
     * Starts null, so the first configuration change with a non-null locale always counts as a
     * locale change.
     */
    private Locale mOldLocale;
    private TextView mSubTitle;
    /**
     * Set while a cancel dialog is up so repeated back presses do not stack several dialogs.
     */
    private boolean mIsDialogShow = false;
    /**
     * Snapshot of isFinishing() taken in onPause; changePage ignores every request while it is
     * true.
     */
    private boolean isFinishing = false;
    private BroadcastReceiver mReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the user whose serial number is 0, with the backup service active, may run the
        // wizard; otherwise a toast is shown and the activity finishes.
        if (!isAdminUser(this) || !isBakcupServiceEnable()) {
            Toast.makeText(MainActivity.this, R.string.error_backup_not_enable, Toast.LENGTH_SHORT).show();
            finishAndCancel();
        } else {
            try {
                // First tries to hand off to an external client activity and finish; startActivity
                // throws when no such activity is installed, and only then does the catch block
                // build the in-app wizard.
                Intent wrapper = new Intent("com.htc.dnatransfer.START_CLIENT_ACTIVITY");
                wrapper.setClassName("com.htc.dnatransfer", "com.htc.dnatransfer.activity.ClientMainActivity");
                wrapper.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                startActivity(wrapper);
                finish();
            } catch (Exception e) {
                LogUtil.i(TAG, "Find no DNA package");
                setContentView(R.layout.activity_main_wrapper);

                initializeControls();

                mFragmentManager = getSupportFragmentManager();
                mFragmentTransaction = mFragmentManager.beginTransaction();
                // The in-app flow opens on the video page, not the intro page, so mPage is set to
                // match.
                Fragment fragment = new WatchVideoFragment();
                mFragmentTransaction.add(R.id.linear_layout_holder, fragment);
                mFragmentTransaction.commit();

                mPage = Pages.PAGE_CLIENT_VIDEO;

                mHelper = new ServiceHelper(getApplicationContext());

                // Failures posted by the service arrive through this local broadcast and turn into
                // error dialogs.
                registerReceiver();

                mTimerHandler = new TimerHandler();
            }
        }
    }

    /**
     * Remembers the state before showing the dialog so onConfigurationChanged can re-render its
     * text later.
     */
    protected void showErrorDialog(ErrorState state) {
        mLastError = state;
        mErrorDialog = ErrorDialogUtil.showDialog(this, state);
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra carries an ErrorState ordinal; a missing extra defaults to 0, the
                // first constant. USER_CANCEL is ignored because the user chose to stop and needs
                // no error dialog.
                int ordinal = intent.getIntExtra("state", 0);
                ErrorState state = ErrorState.values()[ordinal];

                if (state != ErrorState.USER_CANCEL) {
                    showErrorDialog(state);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.htc.dnatransfer.ACTION_ON_FAILED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        if (mReceiver != null) {
            // Unregisters the receiver from registerReceiver so no failure broadcast reaches a
            // destroyed activity.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        // Listeners are cleared so the buttons stop holding references to fragment click handlers
        // after destroy.
        if (mBtnNext != null) {
            setNextButtonOnClickListener(null);
        }
        
        if (mBtnBack != null) {
            setBackButtonOnClickListener(null);
        }
        if (mService != null) {
            // Removes the service's notification and releases it; this only happens if getService
            // was called at some point.
            mService.removeNotification();
            mService.doRelease();
        }
        if( mHelper != null ) {
            mHelper.release();
        }
        if( mTimerHandler != null ) {
            // Drops pending screen-on and background messages so the handler does not act on a
            // destroyed activity.
            mTimerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        LogUtil.v(TAG, "onConfigurationChanged()");

        mConfigurationChanged = true;

        // Only a locale change refreshes the error dialog; other changes such as rotation leave
        // its text as is.
        if (!config.locale.equals(mOldLocale)) {
            mOldLocale = config.locale;
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                ErrorDialogUtil.setDialogBody(this, mErrorDialog, mLastError);
            }
        }

        // While resumed the layout is rebuilt here; while paused the flag set above makes onResume
        // rebuild it instead.
        if (mResumed) {
            resetLayout();
            // The title view is new after the rebuild, so its selected state has to be set again.
            TextView tv = (TextView) findViewById(R.id.title);
            tv.setSelected(true);
        }

        // The intro page uses its own title; every other page shows the app name.
        if (mPage == Pages.PAGE_CLIENT_INTRO) {
            setActionBarTitle(getString(R.string.title_0));
        } else {
            setActionBarTitle(getString(R.string.app_name));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;

        isFinishing = isFinishing();

        if (mService != null) {           
            // Schedules the background check; onResume removes it, so it fires only if the
            // activity stays in the background for the full 5 minutes.
            mService.onActivityPause();
        }
        mTimerHandler.sendEmptyMessageDelayed(MSG_IN_BACKGROUND, TIME_IN_BACKGROUND);
        LogUtil.d(TAG, "onPause");
    }

    /**
     * Fetches the service from the helper on first use and caches it; it may still return null if
     * the helper has none yet, in which case the next call tries again.
     */
    public BackupRestoreService getService() {
        if (mService == null) {
            mService = mHelper.getService();
        }
        return mService;
    }

    @Override
    protected void onResume() {

        LogUtil.d(TAG, "onResume page=", mPage);
        super.onResume();
        mResumed = true;

        // Handles a configuration change that arrived while paused.
        if (mConfigurationChanged) {
            resetLayout();
        }

        // A resumed activity is not finishing, so changePage accepts page changes again.
        isFinishing = false;

        if (mService != null) {
            mService.onActivityResume();            
        }

        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null) {
            tv.setSelected(true);
        }
        mTimerHandler.removeMessages(MSG_IN_BACKGROUND);
    }

    private void resetLayout() {
        // Re-inflating the layout replaces every view, so the cached controls must be looked up
        // again before the fragment is redrawn.
        setContentView(R.layout.activity_main_wrapper);

        initializeControls();

        mFragmentTransaction = mFragmentManager.beginTransaction();
        Fragment currentFragment = mFragmentManager.findFragmentById(R.id.linear_layout_holder);
        // Detaching and attaching the current fragment in one transaction makes it recreate its
        // view inside the newly inflated holder.
        mFragmentTransaction.detach(currentFragment);
        mFragmentTransaction.attach(currentFragment);
        mFragmentTransaction.commit();
        mConfigurationChanged = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }

    @Override
    public void onBackPressed() {
        // A fragment that registered its own listener takes over the back key; otherwise back is
        // routed through changePage as a BACK step, which may finish or ask to cancel.
        if (mBackPressListener == null) {
            changePage(StateChange.BACK, "");
        } else {
            // The listener is called with a null view, so it must not rely on the view argument.
            mBackPressListener.onClick(null);
        }
    }

    private void initializeControls() {
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mFooter = findViewById(R.id.footer);
        mTitle = (TextView) findViewById(R.id.title);
        mTitleProgressBar = (ProgressBar) findViewById(R.id.title_progress_bar);

        mOObeProgress = (ProgressBar) findViewById(R.id.oobe_progress);
        mSubTitle = (TextView) findViewById(R.id.tv_subtitle);
    }

    public void setActionBarTitle(String text) {
        mTitle.setText(text);
    }

    public void setActionBarSubTitle(String text) {

        TextView subTitle = (TextView) findViewById(R.id.actionbar_subtitle);
        if( subTitle != null ) {
            subTitle.setText(text);
            subTitle.setVisibility(View.VISIBLE);
        }
        if( subTitle != null && TextUtils.isEmpty(text) ) {
            subTitle.setVisibility(View.GONE);
        }
    }
    public void setActionBarVisible(int visibility) {
        View actionBar = findViewById(R.id.actionbar);
        if( actionBar != null ) {
            // Any value other than VISIBLE or INVISIBLE hides the bar with GONE; for example
            // passing GONE or an unrelated int both end as GONE.
            if( visibility == View.VISIBLE || visibility == View.INVISIBLE ) {
                actionBar.setVisibility(visibility);
            } else {
                actionBar.setVisibility(View.GONE);
            }
        }

    }

    public void setOnBackPressedListener(OnClickListener l) {
        mBackPressListener = l;
    }

    public void setProgressBarVisibility(int visibility) {
        mTitleProgressBar.setVisibility(visibility);
    }

    public void setOObeProgressVisibility(int visibility) {
        mOObeProgress.setVisibility(visibility);
    }

    public void setOObeProgressPercentage(int percentage) {
        mOObeProgress.setProgress(percentage);
    }

    public void setNextButtonVisible(int visibility) {
        mBtnNext.setVisibility(visibility);
    }

    public void setBackButtonVisible(int visibility) {
        mBtnBack.setVisibility(visibility);
    }

    public void setFooterVisible(int visivle) {
        mFooter.setVisibility(visivle);
    }

    public void setNextButtonEnabled(boolean bEnable) {
        mBtnNext.setEnabled(bEnable);
    }

    public void setBackButtonEnabled(boolean bEnable) {
        mBtnBack.setEnabled(bEnable);
    }

    public void setNextButtonText(String text) {
        mBtnNext.setText(text);
    }

    public void setBackButtonText(String text) {
        mBtnBack.setText(text);
    }

    public void setNextButtonOnClickListener(OnClickListener listener) {
        mBtnNext.setOnClickListener(listener);
    }

    public void setBackButtonOnClickListener(OnClickListener listener) {
        mBtnBack.setOnClickListener(listener);
    }

    /**
     * Relies on changePage having just begun mFragmentTransaction; it commits that transaction and
     * records the select page.
     */
    private void changeToSelectPage() {
        Fragment fragment = new SelectItemFragment();
        mFragmentTransaction.replace(R.id.linear_layout_holder, fragment);
        mFragmentTransaction.commit();
        mPage = Pages.PAGE_CLIENT_SELECT;
    }

    public void changePage(StateChange step, String errorText) {

        LogUtil.d(TAG, "current page=", mPage, " change=", step);

        // Guards against fragment transactions after onPause found the activity finishing.
        if( isFinishing ) {
            LogUtil.d(TAG, "is finishing");
            return;
        }

        try {
            // A fresh transaction is begun for each call, since a committed transaction cannot be
            // reused.
            mFragmentTransaction = mFragmentManager.beginTransaction();
            // NEXT walks intro to video, video to pin, pin to select and select to transfer; on
            // the transfer or error page NEXT changes nothing.
            if (step == StateChange.NEXT) {
                switch (mPage) {
                    case PAGE_CLIENT_INTRO:
                        Fragment fragment = new WatchVideoFragment();
                        mFragmentTransaction.replace(R.id.linear_layout_holder, fragment);
                        mFragmentTransaction.commit();
                        mPage = Pages.PAGE_CLIENT_VIDEO;
                        break;
                    case PAGE_CLIENT_VIDEO:
                        PincodeFragment pincodeFrag = new PincodeFragment();
                        mFragmentTransaction.replace(R.id.linear_layout_holder, pincodeFrag);
                        mFragmentTransaction.commit();
                        mPage = Pages.PAGE_CLIENT_PIN;
                        break;
                    case PAGE_CLIENT_PIN:
                        changeToSelectPage();
                        break;
                    case PAGE_CLIENT_SELECT:
                        Fragment transferFragment = new TransferFragment();
                        mFragmentTransaction.replace(R.id.linear_layout_holder, transferFragment);
                        mFragmentTransaction.commit();
                        mPage = Pages.PAGE_CLIENT_TRANSFER;
                        break;
                    default:
                        break;
                }
            } else if (step == StateChange.BACK) {
                // On the first three pages and on the error page back ends the wizard at once; on
                // select and transfer it first asks for confirmation, since work may be in
                // progress.
                switch (mPage) {
                    case PAGE_CLIENT_INTRO:
                    case PAGE_CLIENT_VIDEO:
                    case PAGE_CLIENT_PIN:
                        finishAndCancel();
                        break;
                    case PAGE_CLIENT_SELECT:
                        showCancelDialog(getString(R.string.cancel_backup));
                        break;
                    case PAGE_CLIENT_TRANSFER:
                        showCancelDialog(getString(R.string.cancel_restore));
                        break;
                    case PAGE_CLIENT_ERROR:
                        finishAndCancel();
                        break;
                    default:
                        break;
                }
            } else if (step == StateChange.FAIL) {
                // FAIL from any page replaces the current fragment with an error page that
                // receives errorText under the "text" argument key.
                Fragment errorFrag = new ErrorFragment();
                Bundle b = new Bundle();
                b.putString("text", errorText);
                errorFrag.setArguments(b);
                mFragmentTransaction.replace(R.id.linear_layout_holder, errorFrag);
                mFragmentTransaction.commit();
                mPage = Pages.PAGE_CLIENT_ERROR;
            }
        } catch (Exception e) {
            // Any exception from the transaction, such as a commit after state loss, is only
            // logged and the page stays as it was.
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    protected void showCancelDialog(String message) {
        // Each way out of the dialog (positive, negative, back cancel and dismiss) clears
        // mIsDialogShow so a later back press can show it again.
        if (!mIsDialogShow) {
            mIsDialogShow = true;
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.title_0).setMessage(message)
                    .setPositiveButton(R.string.button_positive_btn,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsDialogShow = false;
                                    dialog.dismiss();
                                    // Confirming stops the service work and closes the wizard.
                                    finishAndCancel();
                                }
                            })
                    .setNegativeButton(R.string.button_negative_btn,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIsDialogShow = false;
                                    dialog.dismiss();
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mIsDialogShow = false;
                            dialog.dismiss();

                        }
                    }).create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mIsDialogShow = false;
                }
            });

            // Touching outside does not dismiss it, so the user must choose a button or press
            // back.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }

    private void finishAndCancel() {
        // Tells the service to cancel before finishing, when one has been fetched.
        if (mService != null) {
            mService.onCancel();
        }
        finish();
    }

    /**
     * Sets keep-screen-on and cancels any pending timeout; with hasTimout true the flag is cleared
     * again 140000 ms later by TimerHandler, with false it stays until removeKeepScreenOn.
     */
    public void setKeepScreenOn(boolean hasTimout) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTimerHandler.removeMessages(MSG_SCREEN_ON);
        if (hasTimout) {
            mTimerHandler.sendMessageDelayed(mTimerHandler.obtainMessage(MSG_SCREEN_ON), TIME_OUT_SCREEN_ON);
        }
    }

    public void removeKeepScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mTimerHandler.removeMessages(MSG_SCREEN_ON);
    }

    @SuppressLint("NewApi")
    boolean isAdminUser(Context context) {
        boolean bAdmin = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UserHandle uh = Process.myUserHandle();
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (um != null) {
                long userId = um.getSerialNumberForUser(uh);
                LogUtil.d(TAG, "userSerialNumber = ", userId);
                if( 0 == userId )  {
                    bAdmin = true;
                } else {
                    bAdmin = false;
                }
            }
        }
        return bAdmin;
    }

    @SuppressLint("NewApi")
    private boolean isBakcupServiceEnable() {
        boolean enable = true;
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return enable;
        }
        try {
            //get IBackupManager interface
            Class<?> service = Class.forName("android.os.ServiceManager");
            Method serviceMethod = service.getMethod("getService", String.class);
            if (serviceMethod != null) {
                IBinder binder = (IBinder) serviceMethod.invoke(null, "backup");
                Class backupManagerStub = Class.forName("android.app.backup.IBackupManager$Stub");
                if (backupManagerStub != null && binder != null) {
                    Method asInterface = backupManagerStub.getMethod("asInterface", IBinder.class);
                    Object backupServiceActive = asInterface.invoke(null, binder);

                    //get isBackupServiceEnable method
                    Class backupManager = Class.forName("android.app.backup.IBackupManager");
                    if (backupManager != null) {
                        Method isBackupServiceEnable = backupManager.getDeclaredMethod("isBackupServiceActive", Integer.TYPE);
                        if (isBackupServiceEnable != null) {
                            //get current userId
                            Method myUserID = UserHandle.class.getDeclaredMethod("myUserId");
                            if (myUserID != null) {
                                // Reflection returns boxed values, so both results are cast back
                                // to primitives before use.
                                enable = (boolean) isBackupServiceEnable.invoke(backupServiceActive, (int) myUserID.invoke(null));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
          LogUtil.e(TAG, e.getMessage(), e);
        }
        return enable;
    }

    /**
     * Runs on the thread that created it, in onCreate, so it can change the window flags and
     * finish the activity directly.
     */
    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch( msg.what ) {
                case MSG_SCREEN_ON:
                    LogUtil.d(TAG, "remove screen on");
                    // The keep-screen-on timeout set by setKeepScreenOn has expired, so the screen
                    // may sleep again.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;

                case MSG_IN_BACKGROUND:
                    LogUtil.d(TAG, "close activity because app is in background");
                    // Only the pin, select and error pages are closed after 5 minutes in the
                    // background; intro, video and transfer stay open, so a running transfer is
                    // not cut off.
                    switch( mPage ) {
                        case PAGE_CLIENT_PIN:
                        case PAGE_CLIENT_SELECT:
                        case PAGE_CLIENT_ERROR:
                            finishAndCancel();
                            break;
                    }
                    break;
            }
        }
    }
}
