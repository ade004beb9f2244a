/*
 * Loads the coupon button config for the current recharge order. It shows a progress dialog and
 * posts the device id, the user's state and the current order amount. The dialog is dismissed only
 * if the activity is still alive, and the raw response goes to the caller's callback. CouponInfo
 * reads the "btn_coupon" object of the result.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CouponLoader {
    private static final String COUPON_URL = "https://m.gameapi.example/openapiv2/gbcoupon-conf.html";

    public static void load(final Activity activity, final ResultCallback<CouponInfo> callback) {
        final ProgressDialog dialog = ProgressDialog.show(activity, ResHelper.getString("m4399_ope_loading"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("device", OperateCore.getInstance().getDeviceId());
        params.put("state", OperateCore.getInstance().getUser().state);
        // Requires RechargeManager to hold a current order; its amount is sent as a decimal
        // string.
        params.put("money", String.valueOf(RechargeManager.getInstance().getCurrentOrder().getAmount()));

        NetworkRequest.create().url(COUPON_URL)
                .params(params)
                .enqueue(CouponInfo.class, new ResultCallback<CouponInfo>() {

                    @Override
                    public void onResult(Result<CouponInfo> response) {
                        // A finished activity's dialog is left alone, but the callback still runs.
                        if (AppUtils.isAlive(activity)) {
                            dialog.dismiss();
                        }
                        callback.onResult(response);
                    }

                });
    }

    public static class CouponInfo implements JsonModel {
        public String name;
        public String topCid;
        public boolean isCoupon;

        @Override
        public void parse(JSONObject result) {
            // Without "btn_coupon", name and topCid stay null and isCoupon stays false.
            JSONObject jsonCoupon = result.optJSONObject("btn_coupon");
            if (jsonCoupon != null) {
                this.name = jsonCoupon.optString("name");
                this.topCid = jsonCoupon.optString("top_cid");
                // True only when "func" is exactly "coupon".
                this.isCoupon = "coupon".equals(jsonCoupon.optString("func"));
            }
        }

        @Override
        public boolean isSuccess(int code, JSONObject result) {
            // Succeeds only for code 200 with a "result" field present.
            return new ResponseChecker()
                    .expect(200, "code")
                    .require("result")
                    .check(result);
        }
    }
}
