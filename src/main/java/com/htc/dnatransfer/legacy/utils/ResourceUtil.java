/*
 * Computes a scale factor that relates the current display to a 1080 by 1920 portrait reference.
 * In portrait it divides the reference width by the screen's shorter side. In landscape it divides
 * the reference height by the screen's longer side.
 */
package com.htc.dnatransfer.legacy.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ResourceUtil {
    private final static float BASE_PORTRAIT_WIDTH = 1080f;
    private final static float BASE_PORTRAIT_HEIGHT = 1920f;

    public static float getMutiplier(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // For example, a 720 by 1280 portrait screen gives 1080 / 720 = 1.5.
            return metrics.heightPixels > metrics.widthPixels ? BASE_PORTRAIT_WIDTH / metrics.widthPixels
                    : BASE_PORTRAIT_WIDTH / metrics.heightPixels;

        } else {
            // For example, a 1280 by 720 landscape screen gives 1920 / 1280 = 1.5.
            return metrics.heightPixels < metrics.widthPixels ? BASE_PORTRAIT_HEIGHT / metrics.widthPixels
                    : BASE_PORTRAIT_HEIGHT / metrics.heightPixels;
        }
    }
}
