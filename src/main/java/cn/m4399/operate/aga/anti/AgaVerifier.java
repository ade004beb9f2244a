/*
 * Asks the account server whether the signed-in user has passed age verification and reports the
 * answer. verify sends the user's uid and state while a progress dialog shows, then closes that
 * dialog on every response. A pass dismisses the calling AgaDialog and answers POSITIVE. Anything
 * else shows a toast, answers NEGATIVE and leaves the dialog open so the player can try again.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Toasts;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.NetworkRequest;

/**
 * Asks the account server whether the user has passed the age verification.
 */
public class AgaVerifier {

    /**
     * Address of the verification request; the signed-in user's uid and state go with it as
     * parameters.
     */
    static final String VERIFY_URL = "https://m.api.example/openapiv2/aga-verify.html";

    /**
     * Success dismisses the caller and answers {@link Result#POSITIVE}; otherwise the reason is
     * shown and the dialog stays.
     */
    public static void verify(Activity activity, final AgaDialog caller, final ResultCallback<Void> callback) {
        // The user is read when verify is called, so a later sign-in change does not affect a
        // request already sent.
        UserInfo user = OperateCore.getInstance().getUser();
        final ProgressDialog progress = ProgressDialog.open(activity, ResUtil.stringId("m4399_ope_loading"));
        NetworkRequest.create().url(VERIFY_URL)
                .param("uid", user.uid)
                .param("state", user.state)
                .enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // Dismissed first, so the progress dialog closes on both outcomes.
                        progress.dismiss();
                        // Both a successful request and a true verified flag are needed; a missing
                        // flag reads as false, so a successful response without it counts as not
                        // verified.
                        if (result.isSuccess() && result.getData().getJson().optBoolean("verified")) {
                            caller.dismiss();
                            callback.onResult(Result.POSITIVE);
                            return;
                        }
                        // The server's message is used when it has text; otherwise a general
                        // verification-failed string is shown.
                        String message = result.shouldPrompt() ? result.message()
                                : ResUtil.getString(ResUtil.stringId("m4399_aga_verify_failed"));
                        Toasts.show(message);
                        // NEGATIVE is answered without dismissing the caller, so the dialog stays
                        // up for another try.
                        callback.onResult(Result.NEGATIVE);
                    }
                });
    }
}
