package cn.m4399.operate.support.app;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * An action dialog showing a message (plain or styled text) in its own layout.
 */
public class ConfirmDialog extends ActionDialog {
    private final CharSequence message;

    public ConfirmDialog(Activity activity, Options options, CharSequence message) {
        super(activity, options.layout(ResUtil.layoutId("m4399_ope_dialog_confirm")));
        this.message = message;
    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(ResUtil.viewId("m4399_ope_id_tv_message"))).setText(message);
    }
}
