package cn.m4399.operate.coupon;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.HolderAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's coupons of one top category (pay-coupons.html with top_cid), opened from the
 * coupon button of the pay page; the page reloads its coupons once this closes.
 */
public class CouponListDialog extends AbsDialog {
    private static final String COUPONS_URL = "https://m.api.example/openapiv2/pay-coupons.html";
    private final Activity activity;
    private final String uid;
    private final String topCid;

    public CouponListDialog(Activity activity, String uid, String topCid) {
        super(activity, new Options().layout(ResUtil.layoutId("m4399_pay_coupon_select_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_large"))
                .cancelable(true));
        this.activity = activity;
        this.uid = uid;
        this.topCid = topCid;
    }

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
        NetworkRequest.create().url(COUPONS_URL).param("uid", uid).param("top_cid", topCid)
                .param("state", OperateCore.getInstance().getUser().state)
                .enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        if (!AppUtils.isAlive(activity) || !isShowing()) {
                            return;
                        }
                        if (!result.isSuccess()) {
                            Toasts.show(result.message());
                        }
                        show(result.isSuccess() ? result.getData().getJson() : null);
                    }
                });
    }

    private void show(JSONObject json) {
        List<JSONObject> coupons = new ArrayList<>();
        JSONObject data = json == null ? null : json.optJSONObject("result");
        JSONArray array = data == null ? null : data.optJSONArray("coupons");
        for (int i = 0; array != null && i < array.length(); i++) {
            coupons.add(array.optJSONObject(i));
        }
        setViewVisible(ResUtil.viewId("m4399_pay_coupon_empty"), coupons.isEmpty());
        ListView list = (ListView) findViewById(ResUtil.viewId("m4399_pay_coupon_list"));
        list.setAdapter(new HolderAdapter<>(list, coupons, CouponHolder.class,
                ResUtil.layoutId("m4399_pay_coupon_select_item")));
    }

    private static class CouponHolder extends ItemViewHolder<JSONObject> {
        TextView amount;
        TextView rule;
        TextView label;

        @Override
        protected void initViews(View itemView) {
            amount = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_amount"));
            rule = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_rule"));
            label = (TextView) itemView.findViewById(ResUtil.viewId("m4399_pay_coupon_item_label"));
        }

        @Override
        protected void bind(int position, JSONObject coupon) {
            amount.setText(ResUtil.format(ResUtil.stringId("m4399_pay_coupon_item_amount"), coupon.optInt("amount")));
            rule.setText(ResUtil.format(ResUtil.stringId("m4399_pay_coupon_item_rule"), coupon.optInt("minimum")));
            label.setText(coupon.optString("label"));
        }
    }
}
