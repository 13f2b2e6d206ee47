/*
 * Returns the height in pixels of the default display of the given activity's window manager.
 */
package com.brimeto.recordapp.utils;

import android.app.Activity;
import android.view.Display;

public class ScreenUtil {
    public static int getScreenHeight(Activity activity){
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        return defaultDisplay.getHeight();
    }
}
