/*
 * Builds the age-verification dialog from the server's order-post model. The constructor sets the
 * title, layout and width, then adds a cancel button and a verified button that runs the caller's
 * verifyClick. initViews fills in the hint, the optional content and the link once the layout
 * exists. The link click and the verify action both belong to the caller; AgaVerifier is what
 * closes the dialog after a successful check.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.recharge.order.post.OrderPostModel;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Tells that the order needs the age verification: the server's hint and texts, a link to the
 * verification page, and a button to check the verification once done.
 */
public class AgaDialog extends ActionDialog {

    private final OrderPostModel model;
    private final String hint;
    private final View.OnClickListener linkClick;

    public AgaDialog(Activity activity, OrderPostModel model, String hint,
                     View.OnClickListener linkClick, DialogInterface.OnClickListener verifyClick) {
        // Title, layout and width go to the superclass, which needs them to build the dialog.
        super(activity, new Options()
                .title(model.title)
                .layout(ResUtil.layoutId("m4399_aga_dialog"))
                .width(ResUtil.dimenId("m4399_dialog_width_normal")));
        this.model = model;
        this.hint = hint;
        this.linkClick = linkClick;
        // The buttons are added after super, through the options field the superclass keeps;
        // cancel only dismisses, while the verified button hands the press to the caller's
        // listener.
        options.negative(ResUtil.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).positive(ResUtil.stringId("m4399_aga_action_verified"), verifyClick);
    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(ResUtil.viewId("m4399_aga_hint"))).setText(hint);
        TextView content = (TextView) findViewById(ResUtil.viewId("m4399_aga_content"));
        content.setText(model.content);
        // Content is hidden when the model gives none, so an empty text leaves no blank space.
        content.setVisibility(TextUtils.isEmpty(model.content) ? View.GONE : View.VISIBLE);
        TextView link = (TextView) findViewById(ResUtil.viewId("m4399_aga_link"));
        // When the model has no link text, the link keeps the text from the layout; it stays
        // clickable either way.
        if (!TextUtils.isEmpty(model.linkText)) {
            link.setText(model.linkText);
        }
        link.setOnClickListener(linkClick);
    }
}
