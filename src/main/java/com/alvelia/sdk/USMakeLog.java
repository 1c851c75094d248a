/*
 * Thin wrappers over android.util.Log at debug, info and error levels.
 */
package com.alvelia.sdk;

import android.util.Log;

/*
 * 日志
 */
class USMakeLog {
    static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
