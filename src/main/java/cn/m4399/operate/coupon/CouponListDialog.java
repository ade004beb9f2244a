/*
 * Lists the coupons of one top category for a player. The constructor reuses the coupon selection
 * layout, onViewCreated gives it list texts, and initViews wires the close button and requests the
 * coupons. The answer either shows a toast or fills the list through HolderAdapter with
 * CouponSelector's holder.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.HolderAdapter;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.recharge.coupon.CouponManager;
import cn.m4399.operate.recharge.coupon.CouponSelector;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.List;

/**
 * The player's coupons of one top category (pay-coupons.html with top_cid), opened from the
 * coupon button of the pay page; the page reloads its coupons once this closes.
 */
public class CouponListDialog extends AbsDialog {
    private final String uid;
    private final String topCid;

    public CouponListDialog(Activity activity, String uid, String topCid) {
        // Same layout as coupon selection, in the large dialog width; the cancelable option is
        // turned on.
        super(activity, new Options().layout(ResUtil.layoutId("m4399_pay_coupon_select_dialog"))
                .width(ResUtil.dimenId("m4399_dialog_width_large"))
                .cancelable(true));
        this.uid = uid;
        this.topCid = topCid;
    }

    /**
     * The shared layout's title, empty hint and action button are relabelled, so the selection
     * dialog reads here as a plain list with a close button.
     */
    @Override
    protected void onViewCreated() {
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_title")))
                .setText(ResUtil.stringId("m4399_coupon_list_title"));
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_coupon_empty")))
                .setText(ResUtil.stringId("m4399_coupon_list_empty"));
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_coupon_dialog_action")))
                .setText(ResUtil.stringId("m4399_coupon_list_close"));
    }

    @Override
    protected void initViews() {
        setOnClick(ResUtil.viewId("m4399_pay_coupon_dialog_action"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The uid and top category come from the constructor; the state comes from the current
        // user at request time.
        NetworkRequest.create().url(CouponManager.COUPONS_URL).param("uid", uid).param("top_cid", topCid)
                .param("state", OperateCore.getInstance().getUser().state)
                .enqueue(CouponManager.CouponList.class, new ResultCallback<CouponManager.CouponList>() {
                    @Override
                    public void onResult(Result<CouponManager.CouponList> result) {
                        // On failure only a toast shows; the list and the empty hint stay as the
                        // layout left them.
                        if (!result.isSuccess()) {
                            Toasts.show(result.message());
                            return;
                        }
                        List<Coupon> coupons = result.getData().coupons;
                        // The empty hint is shown exactly when the server returned no coupons. For
                        // example, zero coupons gives a visible hint over an empty list.
                        setViewVisible(ResUtil.viewId("m4399_pay_coupon_empty"), coupons.isEmpty());
                        ListView list = (ListView) findViewById(ResUtil.viewId("m4399_pay_coupon_list"));
                        // Rows use the selection item layout, so each coupon looks as it does in
                        // the selection dialog.
                        list.setAdapter(new HolderAdapter<>(list, coupons, CouponSelector.CouponHolder.class,
                                ResUtil.layoutId("m4399_pay_coupon_select_item")));
                    }
                });
    }
}
