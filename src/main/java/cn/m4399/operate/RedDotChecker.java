/*
 * Asks the server whether the current user has a red dot. It posts the uid and device id, and the
 * callback gets POSITIVE only when the request succeeds with code 200 and "result" is true.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.network.NetworkRequest;

/**
 * 游戏红点
 */
class RedDotChecker {

    private static final String RED_DOT_URL
            = "https://m.gameapi.example/openapiv2/game-reddot.html";

    void fetchRedDot(final ResultCallback<Void> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", OperateCore.getInstance().getUser().uid);
        params.put("device", OperateCore.getInstance().getDeviceId());

        NetworkRequest.create().url(RED_DOT_URL)
                .params(params)
                .enqueue(JsonResult.class,
                        new ResultCallback<JsonResult>() {

                            @Override
                            public void onResult(Result<JsonResult> response) {
                                // Missing "result" reads as false. Errors also yield NEGATIVE, so
                                // callers cannot tell a failure from "no dot".
                                if (response.isSuccess() && response.code() == 200) {
                                    boolean hasRedDot = response.getData()
                                            .getJson()
                                            .optBoolean("result", false);
                                    callback.onResult(hasRedDot ?
                                            Result.POSITIVE : Result.NEGATIVE);
                                } else {
                                    callback.onResult(Result.NEGATIVE);
                                }
                            }

                        });
    }
}
