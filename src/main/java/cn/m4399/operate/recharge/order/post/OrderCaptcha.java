/*
 * Shows a dialog that asks the user to type an image captcha before an order request is sent
 * again. Opening the dialog fetches a captcha image, whose Set-Cookie header is kept and sent back
 * with the typed answer so the two can be matched. Confirm checks network access and length, then
 * posts the answer with the user's uid and token; success reports 0 and closes, any other status
 * loads a new image and shows the error text. Cancel reports 1 and closes. Subclasses receive the
 * outcome through onCaptchaResult.
 */
package cn.m4399.operate.recharge.order.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.JsonResult;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.component.progress.ProgressCircleAnimator;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.NetworkResponse;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class OrderCaptcha extends ActionDialog {

    private EditText captchaInput;
    private TextView messageView;

    /**
     * Set only after a captcha arrives with both a decodable image and a non-empty cookie;
     * submitCaptcha sends it as the Cookie header.
     */
    private String sessionCookie;

    /**
     * The negative button reports 1 and closes; the positive button checks network access before
     * submitting and leaves the dialog open either way.
     */
    public OrderCaptcha(Activity activity) {
        super(activity, new AbsDialog.Options()
                .layout(ResUtil.layoutId("m4399_pay_order_catpcha_dialog"))
                .width(ResUtil.dimenId("m4399_dialog_width_normal")));

        options.negative(ResUtil.stringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCaptchaResult(1);
                        dismiss();
                    }
                })
                .positive(ResUtil.stringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without network access the user only sees a toast, so the typed answer
                        // is kept for another attempt.
                        if (AppUtils.isNetworkAvailable()) {
                            submitCaptcha();
                        } else {
                            Toasts.show(ResUtil.stringId("m4399_pay_captcha_error_network"));
                        }
                    }
                });
    }

    /**
     * Receives 1 when the user cancels and 0 when the server accepts the captcha.
     */
    protected abstract void onCaptchaResult(int result);

    /**
     * Views are looked up here before requestCaptcha runs, because it clears captchaInput and sets
     * text on messageView.
     */
    @Override
    protected void initViews() {
        messageView = (TextView) findViewById(ResUtil.viewId("m4399_pay_captcha_message"));
        captchaInput = (EditText) findViewById(ResUtil.viewId("m4399_pay_captcha_edt"));
        captchaInput.clearFocus();
        // The first captcha is requested as soon as the views exist; tapping the image asks for a
        // new one.
        requestCaptcha();

        setOnClick(ResUtil.viewId("m4399_pay_captcha_iv"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCaptcha();
            }
        });
    }

    /**
     * While loading, the positive button is hidden so the answer cannot be submitted twice, and
     * the spinner view is shown and animated.
     */
    private void setLoading(boolean loading) {
        setViewVisible(ResUtil.viewId("m4399_id_tv_positive"), !loading);
        ImageView refresh = (ImageView) findViewById(ResUtil.viewId("m4399_pay_refresh_refresh"));
        if (loading) {
            ProgressCircleAnimator.start(refresh);
            setViewVisible(ResUtil.viewId("m4399_pay_refresh_refresh"), true);
        } else {
            setViewVisible(ResUtil.viewId("m4399_pay_refresh_refresh"), false);
            // Clearing the drawable removes the spinner image once loading ends.
            refresh.setImageDrawable(null);
        }
    }

    private void showErrorResId(int resId) {
        showMessage(ResUtil.getString(resId));
    }

    /**
     * Also clears the answer field, so after any error the user types a fresh answer.
     */
    private void showMessage(String message) {
        TextView captchaMessage = (TextView) findViewById(ResUtil.viewId("m4399_pay_captcha_message"));
        captchaMessage.setVisibility(View.VISIBLE);
        captchaMessage.setText(message);
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_captcha_edt"))).setText("");
    }

    /**
     * Hides the old message and clears the answer before asking for a new image, so a stale answer
     * never stays paired with a new captcha.
     */
    private void requestCaptcha() {
        captchaInput.setText("");
        ((TextView) findViewById(ResUtil.viewId("m4399_pay_captcha_message"))).setVisibility(View.INVISIBLE);

        setLoading(true);
        messageView.setText(ResUtil.stringId("m4399_pay_captcha_msg_requesting"));

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "captcha");
        // The current time makes each request's parameters differ.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        // fetchRaw is used because the body is image bytes and the cookie comes from the response
        // headers.
        NetworkRequest.create().url("https://pay.payments.example/sdk_pay_notify.php").params(params)
                .fetchRaw(new ResultCallback<NetworkResponse>() {
                    @Override
                    public void onResult(Result<NetworkResponse> result) {
                        if (result.isSuccess()) {
                            CaptchaResponse captchaData = new CaptchaResponse(result.getData());
                            if (captchaData.hasValidCaptcha()) {
                                ((ImageView) findViewById(ResUtil.viewId("m4399_pay_captcha_iv")))
                                        .setImageBitmap(captchaData.image);
                                sessionCookie = captchaData.cookie;
                            } else {
                                showErrorResId(ResUtil.stringId("m4399_pay_captcha_msg_request_failed"));
                            }
                        } else {
                            showErrorResId(ResUtil.stringId("m4399_pay_captcha_msg_request_failed"));
                        }
                        setLoading(false);
                    }
                });
    }

    /**
     * Answers shorter than four characters are rejected locally and no request is sent.
     */
    private void submitCaptcha() {
        CharSequence captcha = ((TextView) findViewById(ResUtil.viewId("m4399_pay_captcha_edt"))).getText();
        if (TextUtils.isEmpty(captcha) || captcha.length() < 4) {
            showErrorResId(ResUtil.stringId("m4399_pay_captcha_error_length"));
            return;
        }

        messageView.setText(ResUtil.stringId("m4399_pay_captcha_msg_validating"));
        setLoading(true);

        HashMap<String, String> params = new HashMap<>();
        params.put("ac", "checkcap");
        params.put("captcha", String.valueOf(captcha));
        UserInfo user = OperateCore.getInstance().getUser();
        params.put("uid", user.uid);
        params.put("token", user.token);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        NetworkRequest.create().url("https://pay.payments.example/sdk_pay_notify.php").params(params)
                // Captcha echoed must carry the cookies given by the server
                .header("Cookie", sessionCookie)
                .enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Any status other than "success", including a missing one which defaults
                        // to "error", counts as a wrong answer.
                        JSONObject json = result.getData().getJson();
                        String status = json.optString("stat", "error");
                        setLoading(false);
                        if ("success".equals(status)) {
                            onCaptchaResult(0);
                            dismiss();
                        } else {
                            // A new captcha is requested before the message is shown, because
                            // requestCaptcha hides the message view; the reverse order would hide
                            // the error at once.
                            requestCaptcha();
                            String errorText = json.optString(
                                    "msg", ResUtil.getString(ResUtil.stringId("m4399_pay_captcha_error_network"))
                            );
                            showMessage(errorText);
                        }
                    }
                });
    }

    /**
     * Wraps a raw captcha response: the body is decoded as a bitmap and the Set-Cookie header kept
     * as text.
     */
    static class CaptchaResponse {
        Bitmap image;
        String cookie;

        public CaptchaResponse(NetworkResponse data) {
            byte[] raw = data.getBody();
            image = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            // If the header is missing the cookie stays null and hasValidCaptcha reports false.
            cookie = data.getHeaders().get("Set-Cookie");
        }

        /**
         * BitmapFactory returns null for bytes it cannot decode, so a non-image body fails this
         * check as well.
         */
        boolean hasValidCaptcha() {
            return image != null && !TextUtils.isEmpty(cookie);
        }
    }
}
