/*
 * Starts phone binding for the current user or asks whether the user already has a bound phone.
 * Both requests send the user's state token through NetworkRequest and turn the server's reply
 * code into a small listener code. startBindPhone opens the returned URL in BindPhoneFragment,
 * which reports the page outcome separately. queryBindStatus reports only through its listener,
 * and passes each reply to AccountErrors.
 */
package cn.m4399.operate.main.bindphone;

import android.app.Activity;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.account.AccountErrors;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragmentLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

public class BindPhoneRequester {

    private static final String BIND_TYPE = "SAFE_BIND_PHONE";
    private static final String BIND_URL = "https://m.api.example/openapiv2/oauth-geturl.html";
    private static final String CHECK_URL = "https://m.api.example/openapiv2/oauth-userInfoCheck.html";

    /**
     * Fetches the bind page URL and opens it full screen. This listener only gets 2 (already
     * bound) or 3 (request error); the page outcome goes through OperateCore's bind phone listener
     * from BindPhoneFragment.
     */
    public static void startBindPhone(final Activity activity, final OpeResultListener listener) {
        // With a dead activity it returns at once, so neither the dialog nor the listener is
        // touched.
        if (!AppUtils.isAlive(activity)) {
            return;
        }

        // Show a loading hint.
        final ProgressDialog progressDialog = new ProgressDialog(
                activity, ResUtils.stringId("m4399_ope_loading"));
        progressDialog.show();

        // Grab the url.
        Map<String, String> params = new HashMap<>();
        params.put("device", OperateCore.getInstance().getDeviceId());
        params.put("state", OperateCore.getInstance().getUser().state);
        params.put("type", BIND_TYPE);

        NetworkRequest.create().url(BIND_URL).params(params).enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                // Dismissed before branching, so the loading hint goes away on every outcome.
                progressDialog.dismiss();

                // On 200 the page URL comes from the "url" field of the JSON body, and the
                // listener is not called here.
                if (result.code() == 200) {
                    HtmlFullScreenFragmentLauncher.create().fragment(BindPhoneFragment.class)
                            .url(result.getData().getJson().optString("url")).style(HtmlFullScreenFragment.STYLE_NO_NAVIGATION).start(activity, OperateActivity.class);
                } else if (result.code() == BindPhoneFragment.HAS_BOUND_CODE) {
                    // Server code 201 (HAS_BOUND_CODE) means the user already has a bound phone,
                    // reported as 2 with a local message.
                    listener.onResult(
                            2,
                            ResUtils.getString(ResUtils.stringId("m4399_ope_bind_phone_has_bound")));
                } else {// error
                    listener.onResult(3, result.message());

                    // Called after the listener, so the caller learns of the failure before
                    // AccountErrors acts on the code.
                    AccountErrors.handle(activity, result.code(), result.message());
                }
            }
        });
    }

    public static void queryBindStatus(final OpeResultListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("state", OperateCore.getInstance().getUser().state);

        NetworkRequest.create().url(CHECK_URL).params(params).enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.code() == 200) {
                    int bound;
                    // Only the string "1" counts as bound, giving 2; a missing field makes
                    // optString return an empty string, which gives 0.
                    boolean isBound = "1".equals(result.getData().getJson().optString("bind_phone"));
                    if (isBound) {
                        bound = 2;
                    } else {
                        bound = 0;
                    }

                    listener.onResult(bound, result.message());

                } else if (result.code() == 606) {
                    // Server code 606 maps to listener code 6; every other non-200 code maps to 3.
                    listener.onResult(6, result.message());
                } else {
                    listener.onResult(3, result.message());
                }

                // Runs for every reply, including 200, and uses OperateCore's current activity
                // because this method takes no activity.
                AccountErrors.handle(OperateCore.getInstance().getActivity(), result.code(), result.message());
            }
        });
    }
}
