/*
 * Keeps at most one shared, non-cancelable progress dialog in a static field; showProgress does
 * nothing while one exists, and dismissProgress clears the field so the next show creates a new
 * dialog.
 */
package com.github.dalvaza;

import android.app.ProgressDialog;
import android.content.Context;

class ProgressDialogHelper {
    private static ProgressDialog progress;

    static void dismissProgress() {
        if (progress == null)
            return;
        progress.dismiss();
        progress.cancel();
        progress = null;
    }

    static void showProgress(Context context) {
        if (progress != null)
            return;
        progress = new ProgressDialog(context, R.style.CustomProgressBarStyle);
        progress.setCancelable(false);
        progress.show();
    }

    static boolean isShowing() {
        return progress != null;
    }
}
