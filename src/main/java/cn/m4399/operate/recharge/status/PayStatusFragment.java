/*
 * Fills the status page from RechargeManager's current status: a title chosen by titleOf from the
 * code, then the details and tips, each hidden when empty. The back arrow, the close button and
 * the back key all run leave, which finishes the recharge and then closes the page.
 */
package cn.m4399.operate.recharge.status;

import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.NavigationBarBuilder;

/**
 * The last page of a recharge: the status, its details and tips. Leaving it (back or close) ends
 * the flow, so that the game's listener hears the status once, and closes the pay activity.
 */
public class PayStatusFragment extends AbsFullScreenFragment {

    /**
     * One listener shared by the back arrow and the close button, so both exits behave the same
     * way.
     */
    private final View.OnClickListener leaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            leave();
        }
    };

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_pay_status_fragment");
    }

    @Override
    protected void initView() {
        PayStatusController status = RechargeManager.getInstance().getRechargeStatus();
        new NavigationBarBuilder(findView(ResUtil.viewId("m4399_navigation_bar")))
                .setTitle(ResUtil.stringId("m4399_pay_status_fragment_title"))
                .setOnBackClick(leaveClick);
        setText("m4399_pay_status_title", ResUtil.getString(titleOf(status.code)));
        setText("m4399_pay_status_details", status.message);
        setText("m4399_pay_status_tips", status.getTips());
        setOnClick(ResUtil.viewId("m4399_pay_status_close"), leaveClick);
    }

    private void setText(String id, String text) {
        TextView view = (TextView) findView(ResUtil.viewId(id));
        view.setText(text);
        // An empty text hides its view entirely instead of leaving a blank line.
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static int titleOf(int code) {
        switch (code) {
            case 0:
                return ResUtil.stringId("m4399_pay_status_title_success");
            // Duplicate case labels would not compile, so RechargeManager.STATUS_PROCESSING is a
            // constant other than 0, 1, 2 and 41.
            case 2:
            case RechargeManager.STATUS_PROCESSING:
                return ResUtil.stringId("m4399_pay_status_title_processing");
            case 41:
                return ResUtil.stringId("m4399_pay_status_title_submitted");
            case 1:
                return ResUtil.stringId("m4399_pay_status_title_unfinished");
            // Any code not listed above, for example 5, gets the failed title.
            default:
                return ResUtil.stringId("m4399_pay_status_title_failed");
        }
    }

    @Override
    public boolean onBackPressed() {
        leave();
        // Returning true keeps AbsActivity from popping or finishing by itself; leave does the
        // closing.
        return true;
    }

    private void leave() {
        RechargeManager.getInstance().finishRecharge();
        close();
    }
}
