/*
 * Sends an order to the payment server and turns the JSON reply into a result for the caller.
 * submitPayment builds the signed parameters, picks the endpoint, keeps the request in a field and
 * sends it; sendRequest passes transport failures straight through and hands replies to
 * handleResponse, which branches on the "stat" field. Some statuses open extra steps: an identity
 * prompt whose later verification can finish the order listener and activity, or a captcha dialog
 * whose confirmation sends the same stored request again. Failures are sent to ErrorReporter with
 * a snapshot of that request.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.GameCenterRouter;
import cn.m4399.operate.StartConfig;
import cn.m4399.operate.HashUtil;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OrderArgs;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.aga.anti.AgaDialog;
import cn.m4399.operate.aga.anti.AgaVerifier;
import cn.m4399.operate.aga.anti.BBSFragment;
import cn.m4399.operate.component.HtmlFullScreenFragmentLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OrderSubmitter {

    // Errors when verifying aga
    public static final int CODE_AGA_VERIFY_FAILED = 256;

    private static final String STATUS_IDCARD_NONE = "idcard_none";
    private static final String STATUS_IDCARD_LESS_8 = "idcard_less_8";
    private static final String STATUS_IDCARD_LESS_16 = "idcard_less_16";
    private static final String STATUS_IDCARD_LESS_18 = "idcard_less_18";
    public static final String STATUS_REQUEST_UNUSUAL = "request_unusual";
    private static final String STATUS_BZ_SUCCESS = "bz_success";
    public static final String STATUS_MARK_REPEAT = "mark_repeat";

    /**
     * Assigned in submitPayment and reused for the captcha retry and for error reports, so
     * submitPayment must run before any of those.
     */
    private NetworkRequest request;

    /**
     * Starts from a copy of the caller's params, so the caller's map is not changed, then sets the
     * action, order, account and game fields plus a signature.
     */
    public static Map<String, String> buildParams(OrderArgs arguments) {
        final String commodity = arguments.getCommodity().getName();
        final String payType = arguments.getPayType();

        Map<String, String> params = new HashMap<>(arguments.params);
        String action;
        // Pay type "55" uses the "chinaums" action and every other pay type uses "api";
        // submitPayment may overwrite it.
        if ("55".equals(payType)) {
            action = "chinaums";
        } else {
            action = "api";
        }
        params.put("ac", action);
        params.put("device", OperateCore.getInstance().getDeviceId());

        String mark = arguments.getMark();
        params.put("mark", mark);
        params.put("pay_money", String.valueOf(arguments.getMoney()));
        params.put("jelock", "1");

        // Subject
        if ("39".equals(payType)) {
            // For pay type "39" plus signs are removed instead of the whole name being encoded.
            params.put("subject", commodity.replaceAll("\\+", ""));
        } else {
            params.put("subject", StringUtils.encode(commodity));
        }
        params.put("pay_type", payType);

        // Append account info.
        UserInfo account = OperateCore.getInstance().getUser();
        params.put("uid", account.uid);
        params.put("uname", account.name);
        params.put("token", account.token);
        params.put("server", account.server);

        StartConfig game = OperateCore.getInstance().getConfig();

        final String gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        params.put("game_union", gameUnion);
        params.put("game_name", game.name);

        // The MD5 covers these seven values in this order and keeps characters 8 to 23 of the
        // 32-character hex digest, a 16-character sign; changing the order or any value changes
        // it, and the name is encoded here although uname is sent unencoded.
        String sign = HashUtil.md5(StringUtils.join(
                gameUnion,
                payType,
                arguments.getMoney(),
                mark,
                account.uid,
                StringUtils.encode(account.name),
                account.token
        )).substring(8, 24);
        params.put("sdk_sign", sign);
        // Only pay type "77" also carries the game name as body.
        if ("77".equals(payType)) {
            params.put("body", game.name);
        }

        return params;
    }

    /**
     * On successful verification with the activity still alive, the order listener is told the
     * order finished and the activity is closed; a failed verification does nothing here.
     */
    private void runAgaVerify(final Activity activity, AgaDialog caller, final OrderArgs arguments) {
        AgaVerifier.verify(activity, caller, new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess() && AppUtils.isAlive(activity)) {
                    if (arguments.hasListener()) {
                        arguments.getListener().onFinished(
                                arguments.order.mark(),
                                arguments.getMoney(),
                                arguments.getMessage()
                        );
                    }
                    activity.finish();
                }
            }
        });
    }

    /**
     * Parses the server reply into a model that supplies the link and code used by the dialog's
     * link action.
     */
    private void showAgaDialog(final Activity activity, final OrderArgs arguments, JSONObject response,
                               String errorHint) {
        final OrderPostModel model = new OrderPostModel();
        model.parse(response);

        new AgaDialog(activity, model, errorHint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(activity, model.url, model.code);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runAgaVerify(activity, (AgaDialog) dialog, arguments);
            }
        }).show();
    }

    /**
     * An empty link is only logged; otherwise the link opens through GameCenterRouter when its
     * action is supported, or else in a full-screen web fragment.
     */
    private void openLink(Activity activity, String link, int code) {
        if (TextUtils.isEmpty(link)) {
            SdkLog.debug("WARNING:  error for url isEmpty");
            return;
        }

        if (GameCenterRouter.isSupported("com.m4399.gamecenter.action.ROUTER")) {
            // Open link in game center
            int gid = 0;
            // The id is the number after the last "-"; for example a link ending in "-123" gives
            // 123, while a non-numeric tail leaves 0.
            if (link.contains("-")) {
                String gidText = link.substring(link.lastIndexOf("-") + 1);
                try {
                    gid = Integer.parseInt(gidText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            new GameCenterRouter()
                    .setup(gid, code, "extra_pay_anti")
                    .route(activity);
        } else {
            HtmlFullScreenFragmentLauncher.create()
                    .fragment(BBSFragment.class)
                    .url(link)
                    .style(1)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * Maps the reply's status to a result: success passes the reply through, the captcha status
     * defers the callback, and every other status reports a failed result.
     */
    private void handleResponse(FragmentActivity activity, OrderArgs arguments,
                                Result<JsonResult> outcome, ResultCallback<JsonResult> callback) {
        JsonResult response = outcome.getData();
        Result<JsonResult> result;
        JSONObject root = response.getJson();
        // Get the base status and reason to decide how to resolve this situation.
        String status = root.optString("stat", "error");
        // Joins msg and error_msg; for example "a" and "" give "a", and when both are empty a
        // generic network error string is used.
        String errorHint = root.optString("msg", "") + root.optString("error_msg", "");
        errorHint = TextUtils.isEmpty(errorHint)
                ? ResUtil.getString(ResUtil.stringId("m4399_login_volley_network_error")) : errorHint;

        switch (status) {
            case "success":
                // Order posted. Enjoy it!
                callback.onResult(outcome);
                return;
            // This status is still reported as a failure, with code 41 and the success subject
            // text.
            case STATUS_BZ_SUCCESS:
                result = new Result<>(41, false, ResUtil.stringId("m4399_pay_status_success_subject"));
                break;
            // The identity dialog is shown and the callback also gets a failure at once; a later
            // successful verification finishes the order through the listener instead.
            case STATUS_IDCARD_NONE:
            case STATUS_IDCARD_LESS_8:
            case STATUS_IDCARD_LESS_16:
            case STATUS_IDCARD_LESS_18:
                showAgaDialog(activity, arguments, root, errorHint);
                int failedHint = ResUtil.stringId("m4399_pay_status_failed_details_aga");
                result = new Result<>(CODE_AGA_VERIFY_FAILED, false, failedHint, outcome.getData());
                break;
            // Returns without calling the callback, which is called later by the captcha dialog,
            // with code 1 on cancel or with the result of the resent request.
            case STATUS_REQUEST_UNUSUAL:
                // Show a captcha input dialog.
                // Cancel -> fail this order.
                // Confirm -> request order again.
                showCaptcha(activity, arguments, callback);
                return;
            // A repeated mark and any unknown status are reported with code 3 and fail with the
            // server's hint.
            case STATUS_MARK_REPEAT:
            default:
                new ErrorReporter()
                        .action("pay.order")
                        .request(request.snapshot())
                        .content(String.valueOf(root))
                        .code(3)
                        .send();
                result = new Result<>(
                        3, false,
                        errorHint, outcome.getData()
                );
        }
        callback.onResult(result);
    }

    /**
     * Sends the stored request; only replies that arrive successfully are examined, while
     * transport failures are reported and passed on unchanged.
     */
    private void sendRequest(final FragmentActivity activity, final OrderArgs arguments,
                             final ResultCallback<JsonResult> callback) {
        request.enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
            @Override
            public void onResult(Result<JsonResult> result) {
                if (result.isSuccess()) {
                    handleResponse(activity, arguments, result, callback);
                } else {
                    new ErrorReporter()
                            .action("pay.order")
                            .request(request.snapshot())
                            .content(String.valueOf(result))
                            .code(result.code())
                            .send();
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Resending reuses the same request object, so the retry carries the same params, mark and
     * sign.
     */
    private void showCaptcha(final FragmentActivity activity, final OrderArgs arguments,
                             final ResultCallback<JsonResult> callback) {
        new OrderCaptcha(activity) {
            @Override
            protected void onCaptchaResult(int result) {
                if (result == 1) {
                    // User evaded to verify this order, cancel this order.
                    callback.onResult(new Result<JsonResult>(1, false,
                            ResUtil.stringId("m4399_pay_captcha_msg_evaded")));
                } else {
                    // Retry
                    sendRequest(activity, arguments, callback);
                }
            }
        }.show();
    }

    /**
     * When free recharge is allowed, the action is replaced with "department" and the URL comes
     * from the pay config; otherwise the fixed payment URL is used.
     */
    public void submitPayment(final FragmentActivity activity, final OrderArgs arguments,
                              final ResultCallback<JsonResult> callback) {
        RechargeManager manager = RechargeManager.getInstance();
        Map<String, String> params = buildParams(arguments);
        String url;
        if (manager.isFreeRechargeAllowed()) {
            params.put("ac", "department");
            url = manager.getPayConfig().departmentUrl;
        } else {
            url = "https://pay.payments.example/sdk_pay_notify.php";
        }
        // The request is stored before sending because retries and error reports read this field.
        request = NetworkRequest.create()
                .url(url)
                .params(params);
        sendRequest(activity, arguments, callback);
    }
}
