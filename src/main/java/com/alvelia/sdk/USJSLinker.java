/*
 * Exposes to the web page a JavaScript-callable getLog that returns the game's log file as UTF-8
 * text. It returns an empty string when no path was given or the file can't be read.
 */
package com.alvelia.sdk;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.io.FileInputStream;

/*
 * 页面js接口 window.QdazzleClientService
 */
class USJSLinker {
    private static String TAG = USJSLinker.class.getSimpleName();
    private String mLogPath;

    USJSLinker(Activity activity, String logPath) {
        mLogPath = logPath;
    }

    @JavascriptInterface
    public String getLog() {
        if (mLogPath == null || mLogPath.equals("")) {
            return "";
        }
        try {
            return USHttpReq.readText(new FileInputStream(mLogPath));
        } catch (Exception e) {
            // Read errors are logged and the page gets an empty string, not an exception.
            USMakeLog.e(TAG, e.toString());
            return "";
        }
    }
}
