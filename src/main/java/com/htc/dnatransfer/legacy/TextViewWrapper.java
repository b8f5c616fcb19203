/*
 * Animates trailing dots on a TextView while its text contains one of two running strings.
 * setTextView must run before setDisplayText, which shows the text and calls start to begin or end
 * the loop. Every 300 ms a handler message calls updateText, which posts a Runnable to the view
 * that appends zero to three dots and queues the next message while mStart stays true. stop
 * removes pending messages.
 */
package com.htc.dnatransfer.legacy;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class TextViewWrapper {
    private static final String TAG = TextViewWrapper.class.getSimpleName();

    private TextView mTV;
    private String mText;
    private String mRunning1;
    private String mRunning2;
    private final int UPDATE_INTERVAL = 300;
    /**
     * Cycles 0, 1, 2, 3; it is incremented inside the posted Runnable and reset once it passes 3,
     * giving text, text., text.., text..., then text again.
     */
    private int mDotCount = 0;
    private boolean mStart = false;
    private TextHandler mHandler;

    public TextViewWrapper(){
        mHandler = new TextHandler();
    }

    public void setTextView(TextView tv, String runningText1, String runningText2){
        mTV = tv;
        mRunning1 = runningText1;
        mRunning2 = runningText2;
    }
    private void updateText() {
        if(mStart){
            if (mDotCount > 3) {
                mDotCount = 0;
            }

            mTV.post(new Runnable() {
                public void run() {
                    String text = mText;
                    if (mDotCount == 3){
                        text = mText + "...";
                    } else if (mDotCount == 2){
                        text = mText + "..";
                    } else if (mDotCount == 1){
                        text = mText + ".";
                    }
                    mDotCount++;
                    // Checked again because stop may run between posting and running.
                    if(mStart) {
                        mTV.setText(text);
                    }
                }
            });

            if(mStart) {
                mHandler.sendEmptyMessageDelayed(TextHandler.UPDATE_TEXT, UPDATE_INTERVAL);
            }
        }
    }
    public void start(){
        // Calling start while already running queues no second message, so the dots never advance
        // twice as fast; text without either running string stops the loop and resets the dots.
        if(mText.contains(mRunning1) || mText.contains(mRunning2)) {
            if (!mStart) {
                mStart = true;
                mHandler.sendEmptyMessageDelayed(TextHandler.UPDATE_TEXT, UPDATE_INTERVAL);
            }
        }
        else {
            mStart = false;
            mDotCount = 0;
            mHandler.removeMessages(TextHandler.UPDATE_TEXT);
        }
    }
    public void stop() {
        mStart = false;
        mHandler.removeMessages(TextHandler.UPDATE_TEXT);
    }
    public void setDisplayText(String text) {
        mText = text;
        mTV.setText(mText);
        this.start();
    }

    private class TextHandler extends Handler{
        public static final int UPDATE_TEXT = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case UPDATE_TEXT:
                    updateText();
                    break;
                default:
                    break;
            }
        }
    }

}
