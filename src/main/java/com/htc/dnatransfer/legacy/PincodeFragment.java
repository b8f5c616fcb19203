/*
 * Shows a four-digit pin taken from the name of the Wi-Fi network a transfer service is joining,
 * along with status text, Next, Back and Retry buttons, and a link that opens a QR scanner.
 * Service calls run on a private background thread through message codes 0 to 3, and code 0 must
 * be handled first because it fetches the service the other codes use. A local broadcast receiver
 * turns each connection-state change into a new pin, state, status text and Next-button setting. A
 * scanned code queues a connect to that network and remembers its pin, so a matching connected
 * broadcast moves to the next page automatically. onCreate must run before onCreateView, and
 * onResume before onPause and onDetach, because each later step uses objects built by the earlier
 * one.
 */
package com.htc.dnatransfer.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.dnatransfer.barcode2.CaptureActivity;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.wifi.ConnectionModule;
import com.htc.dnatransfer.legacy.wifi.WifiUtils;

import java.util.Locale;

public class PincodeFragment extends Fragment implements TimerDialog.TimerDialogOnClickListener{

    /**
     * Used both as the log tag and as the name of the background HandlerThread.
     */
    private final String TAG = PincodeFragment.class.getSimpleName();
    private Locale mOldLocale;

    private TextView mPincode1;
    private TextView mPincode2;
    private TextView mPincode3;
    private TextView mPincode4;
    /**
     * Pin from the last connection broadcast, or empty after a disconnect; it is kept outside the
     * views so a re-created view can show it again.
     */
    private String mPincode;
    /**
     * Pin taken from a scanned QR code; it stays set until the page advances, so that one later
     * connected broadcast with the same pin can trigger the move.
     */
    private String mQRPincode;
    /**
     * False until the first onCreateView finishes; it makes sure only the first view creation
     * sends message 0 to start connecting.
     */
    private boolean mInitialized;
    private MainActivity mActivity;
    Button mRetryButton;
    private String mConnection;
    /**
     * Holds one of the ConnectionModule state constants; it chooses the status text, the
     * Next-button state and whether the progress bar is shown.
     */
    private int mConnectionState;
    private TextViewWrapper mWrapper;
    private IFrisbeeService mService;
    private NonUiHandler mNonUiHandler;
    private BroadcastReceiver mReceiver;
    /**
     * Created lazily in the first onResume, so onPause, onDetach and the dialog callbacks depend
     * on onResume having run.
     */
    private TimerDialog mTimerDialog;

    /**
     * The first resume builds the dialog with this fragment as its button listener; later resumes
     * attach the existing dialog to the current activity and restart its timer.
     */
    public void onResume() {
        super.onResume();
        mWrapper.start();
        LogUtil.d(TAG, "onresume");
        if (mTimerDialog == null) {
            mTimerDialog = new TimerDialog(getActivity(), 14, this);
        } else {
           mTimerDialog.renewActivity(getActivity());
           mTimerDialog.reSetTimer();
        }

        mActivity.setKeepScreenOn(true);
    }

    public void onPause() {
        super.onPause();
        mWrapper.stop();
        LogUtil.d(TAG, "onPause");
          mTimerDialog.cancel();

        mActivity.removeKeepScreenOn();
    }

    public void onDetach() {
        LogUtil.d(TAG, "onDetach");
        super.onDetach();
        mTimerDialog.dismissWrap();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Service calls go through this thread's looper so they do not block the UI thread;
        // onDestroy quits the looper to end the thread.
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        mNonUiHandler = new NonUiHandler(ht.getLooper());

        // The host must be a MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity) getActivity();

        // Registered here and unregistered in onDestroy, so state updates are received for the
        // fragment's whole life, not only while it is resumed.
        registerReceiver();

        mInitialized = false;

        mConnectionState = ConnectionModule.STATE_NOT_CONNECT;

        mWrapper = new TextViewWrapper();

        // Saved so onConfigurationChanged can tell a locale change from other configuration
        // changes.
        mOldLocale = getResources().getConfiguration().locale;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a locale change rebuilds the status string, and only into mConnection; the new text
        // appears when mConnection is next passed to mWrapper.setDisplayText.
        if (!newConfig.locale.equals(mOldLocale)) {
            mOldLocale = newConfig.locale;
            if (mConnectionState == ConnectionModule.STATE_NOT_CONNECT) {
                mConnection = mActivity.getString(R.string.pincode_searching);
            } else if (mConnectionState == ConnectionModule.STATE_CONNECTED) {
                // Needs mService, which is set only once message 0 has been handled on the
                // background thread.
                mConnection = mActivity.getString(R.string.pincode_connected_to, mService.getServerModel());
            } else if (mConnectionState == ConnectionModule.STATE_CONNECTING) {
                mConnection = mActivity.getString(R.string.pincode_connecting)
                        + " " + mPincode;
            }
        }
    }

    private class NonUiHandler extends Handler {

        public NonUiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Code 0 fetches the service and starts connecting, 1 moves to the next candidate, 2
            // quits the looper, and 3 connects to the network named in the bundle's "ssid" entry.
            switch (msg.what) {
                case 0:
                    mService = mActivity.getService();
                    mService.connectToWifiAp();
                    break;
                case 1:
                    mService.connectToNext();
                    break;
                case 2:
                    getLooper().quit();
                    break;
                case 3:
                    Bundle data = msg.getData();
                    String ssid = data.getString("ssid");
                    mService.connectToWifiAp(ssid);
                    break;
            }
        }

    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                String action = intent.getAction();

                if ("com.htc.dnatransfer.ACTION_CONNECT_TO_WIFI".equals(action)) {
                    int state = intent.getIntExtra("state", 0);
                    String ssid = intent.getStringExtra("ssid");
                    String pin = "";
                    if (!TextUtils.isEmpty(ssid)) {
                        // The pin is the text after the last space; for "HTC transfer tool 1234"
                        // the last space is at index 17, so the pin is "1234". A null or empty
                        // name, or one with no space, leaves the pin empty.
                        int index = ssid.lastIndexOf(" ");
                        if (index != -1) {
                            pin = ssid.substring(index + 1);
                        }
                    }

                    // Connected: Next is enabled and the progress bar is hidden below. A state other
                    // than connected or connecting is treated as disconnected and clears the pin.
                    if (state == ConnectionModule.STATE_CONNECTED) {
                        mConnection = mActivity.getString(R.string.pincode_connected_to, mService.getServerModel());
                        mActivity.setNextButtonEnabled(true);
                        mPincode = pin;
                        mConnectionState = ConnectionModule.STATE_CONNECTED;

                        // Advances only when a scanned pin matches the network just joined;
                        // onNextButtonClick still checks the real Wi-Fi connection before changing
                        // page.
                        if (mQRPincode != null && mPincode.equals(mQRPincode)) {
                            onNextButtonClick(null);
                        }
                    } else if (state == ConnectionModule.STATE_CONNECTING) {
                        mConnection = mActivity.getString(R.string.pincode_connecting)
                                + " " + pin;
                        mActivity.setNextButtonEnabled(false);
                        mPincode = pin;
                        mConnectionState = ConnectionModule.STATE_CONNECTING;
                    } else {
                        mConnection = mActivity.getString(R.string.pincode_searching);
                        mActivity.setNextButtonEnabled(false);
                        mPincode = "";
                        mConnectionState = ConnectionModule.STATE_NOT_CONNECT;
                    }

                    mActivity.setProgressBarVisibility(mConnectionState == ConnectionModule.STATE_CONNECTED ?
                            View.INVISIBLE : View.VISIBLE);
                    // A pin that is not four characters long, including the empty one set on
                    // disconnect, is shown as four dashes.
                    setPincode(mPincode);
                    mWrapper.setDisplayText(mConnection);
                }
            }

        };

        IntentFilter filter = new IntentFilter("com.htc.dnatransfer.ACTION_CONNECT_TO_WIFI");
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pincode, container, false);

        mActivity.setNextButtonVisible(View.VISIBLE);
        mActivity.setNextButtonEnabled(false);
        mActivity.setActionBarTitle(mActivity.getString(R.string.pincode_title));
        mActivity.setActionBarSubTitle(mActivity.getString(R.string.pincode_subtitle));
        mActivity.setNextButtonText(mActivity.getString(R.string.pincode_next));

        mActivity.setFooterVisible(View.VISIBLE);

        mActivity.setNextButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Decides from the device's current Wi-Fi connection, not from mConnectionState,
                // so a stale broadcast cannot move the page on.
                boolean connected = WifiUtils.isConnected(mActivity);
                WifiInfo info = WifiUtils.getConnectionInfo(mActivity);

                String ssid = "";
                if (info != null) {
                    ssid = WifiUtils.trimSSID(info.getSSID());
                }

                // Same check as onNextButtonClick, but on failure this path also disables the
                // clicked Next button before it triggers a retry.
                if (connected && !TextUtils.isEmpty(ssid) && ssid.startsWith("HTC transfer tool")) {
                    mActivity.setNextButtonEnabled(false);
                    mActivity.changePage(MainActivity.StateChange.NEXT, "");
                    // Clearing the scanned pin stops a later connected broadcast from advancing
                    // the page a second time.
                    mQRPincode = null;
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.pincode_wifi_not_connected, "HTC transfer tool"), Toast.LENGTH_SHORT).show();
                    v.setEnabled(false);
                    if(null != mRetryButton) {
                        mRetryButton.performClick();
                    }

                }
            }

        });

        mActivity.setBackButtonText(mActivity.getString(R.string.pincode_back));
        mActivity.setBackButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.changePage(MainActivity.StateChange.BACK, "");
            }
        });

        TextView pincodeDetail = (TextView) v.findViewById(R.id.pincode_description);
        String confirm = mActivity.getString(R.string.pincode_next);
        String retry = mActivity.getString(R.string.pincode_retry);
        // Bolds the first place each button label appears in the sentence. If a translation lacks
        // a label, indexOf returns -1 and setSpan throws; the exception is logged and the text
        // view keeps its layout text.
        String confirm_pincode = mActivity.getString(R.string.pincode_description_text,
                confirm,retry);
        SpannableString span = new SpannableString(confirm_pincode);
        try {
            int start = confirm_pincode.indexOf(confirm);
            int end = start + confirm.length();
            span.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = confirm_pincode.indexOf(retry);
            end = start + retry.length();
            span.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pincodeDetail.setText(span);
        } catch (Exception e) {
            LogUtil.v(TAG, e.getMessage(), e);
        }
        TextView qrcodeText = (TextView) v.findViewById(R.id.qrcode_scan_text);
        String qrcode = mActivity.getString(R.string.qrcode_scan_link);
        String qrcode_connect = mActivity.getString(R.string.qrcode_scan_instruction, qrcode);
        SpannableString qrspan = new SpannableString(qrcode_connect);
        // Tapping the link opens the scanner with request code 9001, and onActivityResult handles
        // the result under that code.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(mActivity, CaptureActivity.class);
                startActivityForResult(intent, 9001);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ds.setColor(getResources().getColor(R.color.qrcode_link_color));
            }

        };
        try {
            // A missing link word is handled as above, and the link is then not set up.
            int start = qrcode_connect.indexOf(qrcode);
            int end = start + qrcode.length();
            qrspan.setSpan(clickableSpan,
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            qrcodeText.setText(qrspan);
            // Without LinkMovementMethod the text view would not pass taps to the ClickableSpan.
            qrcodeText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            LogUtil.v(TAG, e.getMessage(), e);
        }

        TextView tv = (TextView) v.findViewById(R.id.text);
        String search = mActivity.getString(R.string.pincode_searching);
        mWrapper.setTextView(tv, search, mActivity.getString(R.string.pincode_connecting));

        mPincode1 = (TextView) v.findViewById(R.id.pincode1);
        mPincode2 = (TextView) v.findViewById(R.id.pincode2);
        mPincode3 = (TextView) v.findViewById(R.id.pincode3);
        mPincode4 = (TextView) v.findViewById(R.id.pincode4);
        mRetryButton = (Button) v.findViewById(R.id.retry_connect);
        mRetryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry is locked for 1000 ms after each tap so taps in quick succession do not
                // queue repeated connect-to-next calls. The delayed task runs on the background
                // looper, so it hops back to the UI thread to enable the button again.
                mRetryButton.setEnabled(false);
                mNonUiHandler.sendEmptyMessage(1);
                mNonUiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mRetryButton.setEnabled(true);
                            }
                        });
                    }

                }, 1000);
            }
        });

        // The searching text is shown first; a re-created view then replaces it with the saved
        // mConnection, if there is one.
        mWrapper.setDisplayText(search);

        // The first creation queues message 0, which gets the service and starts the connection.
        // Later creations only restore the saved pin, the Next-button state and the status text.
        if (!mInitialized) {
            mNonUiHandler.sendEmptyMessage(0);
            setPincode(""); // show pincode placeholder
        } else {
            if (mPincode != null) {
                setPincode(mPincode);
                if (mConnectionState == ConnectionModule.STATE_CONNECTED) {
                    mActivity.setNextButtonEnabled(true);
                }

            } else {
                setPincode(""); // show pincode placeholder
            }
            if (mConnection != null) {
                mWrapper.setDisplayText(mConnection);
            }
        }

        // The progress bar is hidden only while connected, the same rule the receiver uses.
        mActivity.setProgressBarVisibility(mConnectionState == ConnectionModule.STATE_CONNECTED ? View.INVISIBLE : View.VISIBLE);
        mActivity.setOObeProgressVisibility(View.VISIBLE);
        mActivity.setOObeProgressPercentage(33);

        mInitialized = true;
        return v;
    }

    /**
     * Quitting the looper drops any messages still queued, so a pending retry or connect is not
     * run after destroy.
     */
    public void onDestroy() {
        mNonUiHandler.getLooper().quit();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 9001, which the QR link sends, is handled here; other request codes go to the
        // superclass.
        if (requestCode == 9001) {
            if (resultCode == CaptureActivity.RESULT_SCAN) {
                String scanResult = data.getStringExtra("qr_scan_result");
                // Because the accepted prefix contains spaces, lastIndexOf always finds one. For
                // "HTC transfer tool 5678" the full string is queued as the network name under
                // message 3, and "5678" becomes mQRPincode.
                if(scanResult.startsWith("HTC transfer tool")) {
                    Message msg = Message.obtain();
                    msg.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putString("ssid", scanResult);
                    msg.setData(bundle);
                    mNonUiHandler.sendMessage(msg);
                    int index = scanResult.lastIndexOf(" ");

                    mQRPincode = scanResult.substring(index + 1);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called when a connected broadcast matches a scanned pin, and v is never read. On failure it
     * shows the toast and retries, but unlike the Next-button listener it leaves the Next button
     * enabled.
     */
    private void onNextButtonClick(View v) {
        boolean connected = WifiUtils.isConnected(mActivity);
        WifiInfo info = WifiUtils.getConnectionInfo(mActivity);

        String ssid = "";
        if (info != null) {
            ssid = WifiUtils.trimSSID(info.getSSID());
        }

        if (connected && !TextUtils.isEmpty(ssid) && ssid.startsWith("HTC transfer tool")) {
            mActivity.setNextButtonEnabled(false);
            mActivity.changePage(MainActivity.StateChange.NEXT, "");
            mQRPincode = null;
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.pincode_wifi_not_connected, "HTC transfer tool"), Toast.LENGTH_SHORT).show();
            if(null != mRetryButton) {
                mRetryButton.performClick();
            }

        }
    }

    /**
     * A four-character pin is split into one character per view, so "1234" shows "1", "2", "3" and
     * "4"; any other length shows dashes in all four views.
     */
    private void setPincode(String text) {
        if (text.length() == 4) {
            mPincode1.setText(text.substring(0, 1));
            mPincode2.setText(text.substring(1, 2));
            mPincode3.setText(text.substring(2, 3));
            mPincode4.setText(text.substring(3));
        } else {
            mPincode1.setText("-");
            mPincode2.setText("-");
            mPincode3.setText("-");
            mPincode4.setText("-");
        }
    }

    /**
     * The dialog's positive button restarts its timer, runs a retry through the Retry button's
     * listener and keeps the screen on again.
     */
    @Override
    public void onBtnPos() {
        mTimerDialog.reSetTimer();
        mRetryButton.performClick();
        mActivity.setKeepScreenOn(true);
    }

    @Override
    public void onBtnNeg() {
        mTimerDialog.cancel();
        mActivity.finish();
    }
}
