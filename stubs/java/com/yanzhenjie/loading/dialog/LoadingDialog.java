/*
 * Stands for com.yanzhenjie:loading 1.0.2's LoadingDialog (album 2.0.2's wait dialog; not served):
 * a dialog that shows a spinning progress wheel and can't be cancelled.
 */
package com.yanzhenjie.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
