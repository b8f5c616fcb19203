/*
 * Shows the introduction page inside the MainActivity flow. onCreate caches the host activity,
 * which must be a MainActivity. onCreateView inflates the layout and reads the raw introduction
 * text on a worker thread, then posts it back to the UI thread. It also sets the activity's title
 * bar and its back and next buttons. Back opens an exit confirmation, and next asks the activity
 * to change to the next page. Below API 8 it first shows a Bluetooth dialog, and every choice in
 * that dialog ends the activity.
 */
package com.htc.dnatransfer.legacy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.dnatransfer.legacy.utils.BluetoothUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class IntroFragment extends Fragment {

    private final String TAG = IntroFragment.class.getSimpleName();
    /**
     * Set in onCreate. The cast throws ClassCastException if the host activity is not a
     * MainActivity.
     */
    private MainActivity mActivity;


    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onresume");
    }


    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
    }

    /**
     * Every outcome (no, yes, or cancel) finishes the activity. Yes first calls
     * setBTVisibilityDuration.
     */
    private void showBTDialog() {
        String bt = mActivity.getString(R.string.bluetooth);
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_name)
                .setMessage(
                        mActivity.getString(R.string.AlertCorrection_content,
                                bt, bt))
                .setNegativeButton(R.string.noQM,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                mActivity.finish();

                            }
                        })
                .setPositiveButton(
                        R.string.yesQM,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                BluetoothUtil
                                        .setBTVisibilityDuration(mActivity);
                                dialog.dismiss();
                                mActivity.finish();

                            }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                dialog.dismiss();
                                mActivity.finish();
                            }
                        }).create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs only below API level 8, and the page is still built and shown behind the dialog.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            showBTDialog();
        }

        View v = inflater.inflate(R.layout.fragment_intro, container, false);
        final TextView tv = (TextView) v.findViewById(R.id.IntroductionView);
        // The raw resource is read off the UI thread. onCreateView returns right away, and the
        // text appears once this thread finishes.
        new Thread(new Runnable() {

            @Override
            public void run() {
                InputStream iFile = null;
                BufferedReader input = null;
                StringBuilder text = new StringBuilder();
                String s;

                try {
                    iFile = getResources().openRawResource(R.raw.introduction);
                    input = new BufferedReader(new InputStreamReader(iFile));

                    // A newline is added after each line read. Non-empty text therefore always
                    // ends with a newline.
                    while ((s = input.readLine()) != null) {
                        text.append(s).append("\n");
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                } finally {
                    // Each close is guarded on its own, so a failure closing the reader still lets
                    // the raw stream be closed.
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (iFile != null) {
                            iFile.close();
                        }
                    } catch (Exception e) {
                    }
                }
                final String r = text.toString();
                // The TextView may only be changed on the UI thread, so the finished text is
                // posted there.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tv.setText(r);
                    }
                });
            }
        }).start();

        //set TopBar
        mActivity.setActionBarTitle(mActivity.getString(R.string.app_name));
        mActivity.setActionBarSubTitle(mActivity.getString(R.string.Introduction));

        //set Back button
        mActivity.setBackButtonVisible(View.VISIBLE);
        mActivity.setBackButtonEnabled(true);
        mActivity.setBackButtonText(mActivity.getString(R.string.btn_back));
        // The back button opens an exit confirmation. The negative button dismisses and finishes
        // the activity, and the positive button only dismisses, so the user stays on this page.
        mActivity.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.Introduction)
                        .setMessage(R.string.ExitMessage)
                        .setNegativeButton(
                                R.string.ExitMessage_Dis,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        mActivity.finish();

                                    }
                                })
                        .setPositiveButton(
                                R.string.ExitMessage_Con,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });

        //set Next button
        mActivity.setNextButtonVisible(View.VISIBLE);
        mActivity.setNextButtonEnabled(true);
        mActivity.setNextButtonText(mActivity.getString(R.string.btn_next));
        // Next moves the flow forward through changePage, passing an empty string as its second
        // argument.
        mActivity.setNextButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.changePage(MainActivity.StateChange.NEXT, "");
            }
        });

        // This returns before the worker thread has filled in the text.
        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
