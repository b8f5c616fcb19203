/*
 * Shows a welcome page whose intro text links to the terms and conditions, and lets the user move
 * on only once a fixed set of runtime permissions is granted. onCreateView inflates the layout,
 * sets up the host activity's action bar, back and next buttons, styles the intro text, and reads
 * the raw terms resource on a worker thread before posting it to the terms view. Tapping the terms
 * link switches to the legal view through gotoTerms, and backFromTerms switches back. Permission
 * results come back through onRequestPermissionsResult into the PermissionCallbacks methods, which
 * advance the page, open app settings or show a dialog listing the missing permissions.
 */
package com.htc.dnatransfer.legacy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.permission.PermissionUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The host must be a MainActivity, because onCreate casts getActivity() to it and every handler
 * here goes through that reference.
 */
public class WatchVideoFragment extends Fragment implements PermissionUtils.PermissionCallbacks {

    private final String TAG = WatchVideoFragment.class.getSimpleName();

    private MainActivity mActivity;
    private View mLegalView;
    private View mWelcomeView;
    private TextView mWelcomeNext;
    private TextView mWelcomeBack;
    private HandlerThread mThread;
    /**
     * Every entry is checked before moving on, and formatPermissions needs a matching branch for
     * each one; an entry added here without a branch there would be left out of the permission
     * dialog.
     */
    private static String[] permissions = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment is attached to any other activity type, this cast throws
        // ClassCastException.
        mActivity = (MainActivity) getActivity();

        // The thread lives as long as the fragment: it is started here and quit in onDestroy.
        mThread = new HandlerThread(TAG);
        mThread.start();
    }

    @Override
    public void onDestroy() {
        mThread.quit();
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_watch, container, false);

        mLegalView = root.findViewById(R.id.legalLayout);
        mWelcomeView = root.findViewById(R.id.welcomeMain);
        mWelcomeNext = (TextView) root.findViewById(R.id.welcomeNext);
        mWelcomeBack = (TextView) root.findViewById(R.id.welcomeBack);

        // The action bar and buttons belong to the host activity and are shared between pages, so
        // this page sets all of them again each time its view is created. It hides the action bar,
        // and every way out of the page shows it again before changing page.
        mActivity.setActionBarSubTitle(mActivity.getString(R.string.connect_subtitle));
        mActivity.setActionBarTitle(mActivity.getString(R.string.welcome_title));
        mActivity.setActionBarVisible(View.GONE);
        mActivity.setBackButtonVisible(View.VISIBLE);
        mActivity.setBackButtonText(mActivity.getString(R.string.common_back));
        mActivity.setBackButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setActionBarVisible(View.VISIBLE);
                mActivity.changePage(MainActivity.StateChange.BACK, "");
            }
        });

        // The back link inside the layout does the same as the host's back button, so both leave
        // the page in the same state.
        mWelcomeBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setActionBarVisible(View.VISIBLE);
                mActivity.changePage(MainActivity.StateChange.BACK, "");
            }
        });

        mActivity.setNextButtonVisible(View.VISIBLE);
        mActivity.setNextButtonText(mActivity.getString(R.string.welcome_next));
        // Next moves on only when every listed permission is already held; otherwise it asks for
        // the missing ones with request code 12.
        mActivity.setNextButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PermissionUtils.hasPermissions(mActivity, permissions)) {
                    PermissionUtils.requestPermissions(mActivity, 12, permissions);
                } else {
                    goMainActivity();
                }
            }
        });

        mWelcomeNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PermissionUtils.hasPermissions(mActivity, permissions)) {
                    // This call passes the fragment itself, and onRequestPermissionsResult below
                    // forwards the results to PermissionUtils with this fragment as the callback.
                    PermissionUtils.requestPermissions(mActivity, WatchVideoFragment.this, 12, permissions);
                } else {
                    goMainActivity();
                }
            }
        });

        mActivity.setFooterVisible(View.GONE);

        TextView introText = (TextView) root.findViewById(R.id.welcomeText);
        String terms = mActivity.getString(R.string.terms);
        String next = mActivity.getString(R.string.welcome_next);
        // The terms and next labels are formatted into the intro, and their positions are then
        // searched for in the finished string so they can be styled.
        String welcome_intro = mActivity.getString(R.string.welcome_intro, terms, next);

        SpannableString spannable = new SpannableString(welcome_intro);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WatchVideoFragment.this.gotoTerms();
            }

            // The terms link is drawn bold, without underline, in the settings item colour,
            // instead of the default link look.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                ds.setColor(getResources().getColor(R.color.settings_entity_item_text_color));
            }
        };

        StyleSpan nextSpan = new StyleSpan(Typeface.BOLD);
        try {
            // indexOf finds the first match. For example, with an intro of "Read Terms, then tap
            // Next" and terms "Terms", start is 5 and end is 10. If a label is missing from the
            // intro, start is -1, setSpan throws, the catch logs it, and the intro text is never
            // set.
            int start = welcome_intro.indexOf(terms);
            int end = start + terms.length();
            spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            start = welcome_intro.indexOf(next);
            end = start + next.length();
            spannable.setSpan(nextSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            introText.setText(spannable);
            // Without LinkMovementMethod, taps on the text would never reach the ClickableSpan.
            introText.setMovementMethod(LinkMovementMethod.getInstance());
            introText.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
            introText.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        } catch (Exception e) {
            LogUtil.v(TAG, e.getMessage(), e);
        }


        final TextView termsText = (TextView) root.findViewById(R.id.termsText);
        // Load the terms text off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // readLine strips line endings, so each line gets "\n" again and the text ends
                // with a newline. If reading fails partway, whatever was read so far is still
                // posted.
                StringBuilder builder = new StringBuilder();
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    is = getResources().openRawResource(R.raw.terms_and_conditions);
                    reader = new BufferedReader(new InputStreamReader(is));
                    String tmp = null;
                    while ((tmp = reader.readLine()) != null) {
                        builder.append(tmp).append("\n");
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                } finally {
                    // Closing the reader also closes the stream it wraps; the separate close on is
                    // covers the case where the reader was never built.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignore) {
                        }
                    }
                }

                final String tc = builder.toString();
                // The view may only be changed on the UI thread, so the text is posted there;
                // termsText is final so this inner class can capture it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        termsText.setText(tc);
                    }
                });
            }
        }).start();

        return root;
    }

    /**
     * Switches the page to the legal view. Both the host back button and the system back press now
     * go to backFromTerms, so leaving the terms returns to the welcome view instead of the
     * previous page.
     */
    private void gotoTerms() {
        mActivity.setActionBarTitle(mActivity.getString(R.string.terms));
        mActivity.setActionBarSubTitle(mActivity.getString(R.string.action_bar_subtitle));
        mActivity.setActionBarVisible(View.VISIBLE);
        mActivity.setNextButtonVisible(View.GONE);
        OnClickListener terms = new OnClickListener() {
            @Override
            public void onClick(View view) {
                backFromTerms();
            }
        };
        mActivity.setBackButtonOnClickListener(terms);
        mActivity.setOnBackPressedListener(terms);
        mLegalView.setVisibility(View.VISIBLE);
        mWelcomeView.setVisibility(View.GONE);
        mActivity.setFooterVisible(View.VISIBLE);
    }

    /**
     * Reverses gotoTerms. It restores the welcome title, hides the action bar, shows Next and the
     * welcome view, and sets both back paths to leave the page.
     */
    private void backFromTerms() {
        mActivity.setActionBarTitle(mActivity.getString(R.string.welcome_title));
        mActivity.setActionBarVisible(View.GONE);
        mActivity.setNextButtonVisible(View.VISIBLE);
        OnClickListener welcome = new OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.setActionBarVisible(View.VISIBLE);
                mActivity.changePage(MainActivity.StateChange.BACK, "");
            }
        };
        mActivity.setBackButtonOnClickListener(welcome);
        mActivity.setOnBackPressedListener(welcome);
        mLegalView.setVisibility(View.GONE);
        mWelcomeView.setVisibility(View.VISIBLE);
        mActivity.setFooterVisible(View.GONE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsAllGranted(int requestCode, List<String> perms, boolean isAllGranted) {
        if(isAllGranted) {
            goMainActivity();
        } else {
            PermissionUtils.goToAppSetting(mActivity);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(PermissionUtils.somePermissionPermanentlyDenied(mActivity, perms)) {
            showRequestPermissionDialog(perms);
        } else {
            showRequestPermissionDialog(perms);
        }

    }

    /**
     * Builds one "- label" line per readable permission name. A null list gives an empty message,
     * but the dialog is still shown. It cannot be cancelled, so the user must pick settings or
     * cancel, and cancel leaves them on this page.
     */
    private void showRequestPermissionDialog(List<String> perms) {
        StringBuffer message = new StringBuffer("");
        if(perms != null) {
            List<String> permConverted = formatPermissions(perms);
            for(int i = 0; i < permConverted.size(); i++) {
                message.append("- ");
                message.append(permConverted.get(i));
                message.append("\n");
            }
        }
        new AlertDialog.Builder(mActivity).setTitle(R.string.request_permission)
                .setMessage(message).setPositiveButton(R.string.confirm_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.goToAppSetting(mActivity);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Matches by substring on the full permission name; for example "android.permission.READ_SMS"
     * contains "READ_SMS" and adds the SMS label. A permission with no matching branch adds
     * nothing, so the result can be shorter than perms.
     */
    private List<String> formatPermissions(List<String> perms) {
        List<String> perm = new ArrayList<String>();
        for(int i = 0; i < perms.size(); i++) {
            String singlePerm = perms.get(i);
            if(singlePerm.contains("ACCESS_COARSE_LOCATION")) {
                perm.add(getResources().getString(R.string.permission_location));
            }
            if(singlePerm.contains("READ_SMS")) {
                perm.add(getResources().getString(R.string.permission_sms));
            }
            if(singlePerm.contains("READ_PHONE_STATE")) {
                perm.add(getResources().getString(R.string.permission_phone));
            }
            if(singlePerm.contains("READ_CONTACTS")) {
                perm.add(getResources().getString(R.string.permission_contact));
            }
            if(singlePerm.contains("READ_CALL_LOG")) {
                perm.add(getResources().getString(R.string.permission_call_log));
            }
            if(singlePerm.contains("READ_CALENDAR")) {
                perm.add(getResources().getString(R.string.permission_calendar));
            }
            if(singlePerm.contains("WRITE_EXTERNAL_STORAGE")) {
                perm.add(getResources().getString(R.string.permission_storage));
            }
        }
        return perm;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from app settings is handled here; any other request code is left to the
        // super call.
        switch (requestCode) {
            case PermissionUtils.REQUEST_CODE_APP_SETTING:
                // Returned from the app settings screen
                if(!PermissionUtils.hasPermissions(mActivity, permissions)) {
                    PermissionUtils.requestPermissions(mActivity, 12, permissions);
                } else {
                    goMainActivity();
                }
                break;
        }
    }

    /**
     * Shows the action bar again, since this page hid it, before asking the host to move to the
     * next page.
     */
    private void goMainActivity() {
        mActivity.setActionBarVisible(View.VISIBLE);
        mActivity.changePage(MainActivity.StateChange.NEXT, "");
    }
}
