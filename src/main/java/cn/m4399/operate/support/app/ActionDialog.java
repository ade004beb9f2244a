package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * A dialog framed by a title on top and the negative / positive buttons
 * (m4399_id_tv_negative / m4399_id_tv_positive) below the options' layout. A button without a
 * listener is hidden, as is an empty title.
 */
public abstract class ActionDialog extends AbsDialog {

    public ActionDialog(Activity activity, Options options) {
        super(activity, options);
    }

    @Override
    protected View createContentView() {
        View frame = getLayoutInflater().inflate(ResUtil.layoutId("m4399_ope_dialog_action"), null);
        getLayoutInflater().inflate(options.layout,
                (ViewGroup) frame.findViewById(ResUtil.viewId("m4399_ope_id_dialog_content")), true);
        return frame;
    }

    @Override
    protected void onViewCreated() {
        TextView title = (TextView) findViewById(ResUtil.viewId("m4399_ope_id_tv_title"));
        title.setText(options.title);
        title.setVisibility(TextUtils.isEmpty(options.title) ? View.GONE : View.VISIBLE);

        bindButton("m4399_id_tv_negative", "m4399_action_cancel", options.negativeText, options.negative, DialogInterface.BUTTON_NEGATIVE);
        bindButton("m4399_id_tv_positive", "m4399_action_confirm", options.positiveText, options.positive, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A button without a listener is hidden; one without a text gets the default word.
     */
    private void bindButton(String id, String word, String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = (TextView) findViewById(ResUtil.viewId(id));
        if (listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(TextUtils.isEmpty(text) ? ResUtil.getString(ResUtil.stringId(word)) : text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ActionDialog.this, which);
            }
        });
    }
}
