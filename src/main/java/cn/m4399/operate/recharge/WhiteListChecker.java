/*
 * Decides whether the current user may use virtual currency. It answers at once when virtual
 * recharge is off (success, false) or when the uid is already in the static cache (success, true).
 * Otherwise it asks the server and adds the uid to the cache on a positive reply. The latest
 * server response is kept for isWhiteListed.
 */
package cn.m4399.operate.recharge;

import cn.m4399.operate.ResponseChecker;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.NetworkRequest;
import cn.m4399.operate.support.network.JsonModel;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * To judge if the user could use virtual currency
 */
class WhiteListChecker {
    private static final String VIRTUAL_RECHARGE_URL = "https://m.api.example/openapiv2/pay-virtualRecharge.html";
    /**
     * Static, so it is shared by every instance. Only uids with a positive reply are added, and
     * nothing here removes them.
     */
    protected static final Set<String> whiteListedUsers = new HashSet<>();
    private WhiteListResponse response;

    void checkWhiteList(final ResultCallback<Boolean> callback) {
        OperateCore core = OperateCore.getInstance();
        final UserInfo user = core.getUser();
        boolean isVirtualEnabled = RechargeManager.getInstance().getPayConfig().virtualEnabled;

        SdkLog.debug("%s, %s, %s", whiteListedUsers, isVirtualEnabled, user.uid);
        if (!isVirtualEnabled) {
            // Virtual recharge is off, treat as an ordinary account.
            callback.onResult(new Result<>(Result.CODE_SUCCESS, false));
            return;
        }

        if (whiteListedUsers.contains(user.uid)) {
            // Already known as white-listed.
            callback.onResult(new Result<>(Result.CODE_SUCCESS, true));
            return;
        }

        NetworkRequest.create().url(VIRTUAL_RECHARGE_URL)
                .param("state", user.state)
                .param("device", core.getDeviceId())
                .enqueue(WhiteListResponse.class, new ResultCallback<WhiteListResponse>() {
                    @Override
                    public void onResult(Result<WhiteListResponse> result) {
                        if (result.isSuccess()) {
                            response = result.getData();
                            if (response.isWhite) {
                                whiteListedUsers.add(user.uid);
                            }
                            // Builds a result that keeps the server result's code and message,
                            // carrying the white list flag as data.
                            callback.onResult(new Result<>(result, response.isWhite));

                        } else {
                            callback.onResult(new Result<>(result, false));
                        }
                    }
                });
    }

    boolean isWhiteListed() {
        return response != null && response.isWhite;
    }

    private static class WhiteListResponse implements JsonModel {
        boolean isWhite;

        @Override
        public void parse(JSONObject json) {
            // Only is_white equal to 1 counts; a missing key defaults to 0 and reads as false.
            isWhite = json.optInt("is_white", 0) == 1;
        }

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // The reply counts as success only when ResponseChecker accepts 200 in "code" together
            // with a "result" entry.
            return new ResponseChecker().expect(200, "code")
                    .require("result").check(json);
        }
    }
}
