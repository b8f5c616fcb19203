/*
 * Shows a dialog after a fixed delay using a java.util.Timer that starts in the constructor. When
 * the timer fires on its own thread, it calls show with the current activity's fragment manager.
 * mIsShown is set in onCreateView and cleared in onDestroy, and gates both show and dismissWrap.
 * The default button handling restarts the countdown on positive and stops it on negative.
 * renewActivity swaps the activity used by later firings.
 */
package com.htc.dnatransfer.legacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class TimerDialog extends DialogFragment {
    private final static String TAG = TimerDialog.class.getSimpleName();

    private int mTitleString = 0;
    private int mPosBtnString = R.string.help_main_ok;
    private int mNegBtnString = R.string.help_main_cancel;
    private TimerDialogOnClickListener mOnClickListener;
    private String mMessageString;
    private long mDelayInMilliSecond;
    /**
     * True from onCreateView until onDestroy.
     */
    private boolean mIsShown = false;

    private FragmentActivity mActivity;
    private TimerTask mTimerTask;
    private Timer mTimer;

    public TimerDialog(FragmentActivity ctx, int dlgNumber, TimerDialogOnClickListener listener) {
        mActivity = ctx;

        // Case 14 and the default set the same title, a message formatted from three other
        // strings, and a delay of 600000 ms, which is ten minutes.
        switch (dlgNumber){
            case 14: {
                mTitleString = R.string.timer_dialog_title;
                String setting = ctx.getString(R.string.title_activity_setting);
                String transfer = ctx.getString(R.string.send_receive);
                String fullTransfer = ctx.getString(R.string.category_full_transfer);
                mMessageString= ctx.getString(R.string.timer_dialog_message, setting, transfer, fullTransfer);
                mDelayInMilliSecond = 600000L;
                break;
            }
            default: {
                mTitleString = R.string.timer_dialog_title;
                String setting = ctx.getString(R.string.title_activity_setting);
                String transfer = ctx.getString(R.string.send_receive);
                String fullTransfer = ctx.getString(R.string.category_full_transfer);
                mMessageString= ctx.getString(R.string.timer_dialog_message, setting, transfer, fullTransfer);
                mDelayInMilliSecond = 600000L;
                break;
            }
        }

        // With no listener given, positive restarts the countdown and negative stops the timer
        // without scheduling again.
        if (listener == null) {
            mOnClickListener = new TimerDialogOnClickListener() {
                @Override
                public void onBtnPos() {
                    reSetTimer();
                }

                @Override
                public void onBtnNeg() {
                    cancel();
                }
            };
        } else {
            mOnClickListener = listener;
        }
        // Scheduling here means the countdown begins as soon as the object is constructed.
        setTimer();
    }

    /**
     * Each call makes a new one-shot Timer with its own thread. A cancelled Timer cannot be
     * scheduled again, which is why reSetTimer comes back here.
     */
    private void setTimer(){
        mTimerTask = new TimerTask() {
            public void run() {
                try {
                    // Runs on the Timer's thread, so any exception from show is logged instead of
                    // propagating out of run.
                    TimerDialog.this.show(mActivity.getSupportFragmentManager(), "TimerDialog");
                }catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
            }
        };

        mTimer = new Timer();
        mTimer.schedule(mTimerTask, mDelayInMilliSecond);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        Dialog dlg = this.getDialog();
        if (dlg != null) {
            dlg.setCanceledOnTouchOutside(false);
        }
        mIsShown = true;
        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        mIsShown = false;
        super.onDestroy();
    }

    public interface TimerDialogOnClickListener {
        public void onBtnPos();
        public void onBtnNeg();
    }

    /**
     * Fields are nulled so repeated calls do nothing; a dialog already on screen stays open.
     */
    public void cancel() {
        try {
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
                mTimer = null;
            }
        }catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    public void reSetTimer() {
        this.cancel();
        this.setTimer();
    }

    /**
     * A null activity is ignored and the previous one is kept.
     */
    public void renewActivity(FragmentActivity ctx) {
        if (ctx != null) {
            mActivity = ctx;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons forward to mOnClickListener, so the default or caller-supplied handling
        // decides what happens next.
        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity())
                .setPositiveButton(mPosBtnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mOnClickListener.onBtnPos();
                    }
                });

        dlg.setNegativeButton(mNegBtnString, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                mOnClickListener.onBtnNeg();
            }
        });
        dlg.setTitle(mTitleString);
        dlg.setMessage(mMessageString);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                LogUtil.d(TAG, "onKey: ", keyCode);
                // Back is treated like the positive button, once, on its key up. Returning false
                // leaves the default Back handling in place.
                if(keyCode==KeyEvent.KEYCODE_BACK && keyEvent.getAction()==KeyEvent.ACTION_UP) {
                    mOnClickListener.onBtnPos();
                }
                return false;
            }
        });

        return dlg.create();
    }

    /**
     * Dismisses only while the dialog is shown, and logs any exception.
     */
    public void dismissWrap() {
        try {
            if (mIsShown) {
                Dialog dlg = this.getDialog();
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (!mIsShown) {
            super.show(manager, tag);
        }
    }
}
