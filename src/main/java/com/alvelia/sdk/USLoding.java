/*
 * Shows an indeterminate, cancelable progress dialog reading 加载中...; cancelling it runs onCancel.
 */
package com.alvelia.sdk;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * 加载等待框
 */
class USLoding {
    static Dialog showWaitingDialog(Context context, DialogInterface.OnCancelListener onCancel) {
        return ProgressDialog.show(context, null, "加载中...", true, true, onCancel);
    }
}
