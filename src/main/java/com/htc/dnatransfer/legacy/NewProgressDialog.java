/*
 * A progress dialog that closes itself on the Back key and then calls an optional listener set
 * through setBackListener. Touch events always return false, which skips the dialog's default
 * touch handling, such as cancelling on an outside touch.
 */
package com.htc.dnatransfer.legacy;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class NewProgressDialog extends ProgressDialog {

    private final String TAG = NewProgressDialog.class.getSimpleName();

    private View.OnClickListener mBackListener;

    public NewProgressDialog(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the dialog is showing; otherwise the key goes to the default
        // handling.
        if (isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            if (mBackListener != null) {
                // The listener always receives null, so it must not rely on its view argument.
                mBackListener.onClick(null);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public void setBackListener(View.OnClickListener listener) {
        mBackListener = listener;
    }

}
