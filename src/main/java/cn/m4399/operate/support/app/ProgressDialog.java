package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.component.progress.ProgressCircleAnimator;

/**
 * A loading hint: a turning circle and a message. The user cannot cancel it; the code that
 * opened it dismisses it.
 */
public class ProgressDialog extends Dialog {
    private final CharSequence message;

    public ProgressDialog(Activity activity, int msgResId) {
        this(activity, ResUtil.getString(msgResId));
    }

    private ProgressDialog(Activity activity, CharSequence message) {
        super(activity);
        this.message = message;
        setCancelable(false);
    }

    /**
     * Shows a progress dialog with the message and returns it.
     */
    public static ProgressDialog show(Activity activity, String message) {
        ProgressDialog dialog = new ProgressDialog(activity, message);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog open(Activity activity, int msgResId) {
        return show(activity, ResUtil.getString(msgResId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResUtil.layoutId("m4399_ope_dialog_progress"));

        ((TextView) findViewById(ResUtil.viewId("m4399_ope_id_tv_message"))).setText(message);
        ProgressCircleAnimator.start((ImageView) findViewById(ResUtil.viewId("m4399_ope_id_progress")));
    }
}
