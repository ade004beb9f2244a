/*
 * Shows the bind-phone web page full screen in portrait and reports how it ended. The page script
 * calls onResult through a JavaScript bridge, which stores a code and message and closes the
 * fragment. onDestroy then maps that code and passes it to OperateCore's bind phone listener, then
 * restores the configured orientation.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.component.HtmlFullScreenFragment;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int HAS_BOUND_CODE = 201;
    private static final int BOUND_RESULT = 2;
    private static final int CANCEL_RESULT = -2;

    /**
     * Stays CANCEL_RESULT unless the page calls onResult, so leaving the page any other way
     * reports code 1 with the cancel message.
     */
    private int resultCode = CANCEL_RESULT;
    private String resultMessage = ResUtils.getString(ResUtils.stringId("m4399_ope_bind_phone_cancel_bind"));

    @JavascriptInterface
    @Keep
    public void onResult(int code, String msg) {
        this.resultCode = code;
        this.resultMessage = msg;

        close();
    }

    @Override
    public void onDestroy() {
        OpeResultListener bindPhoneListener = OperateCore.getInstance().getBindPhoneListener();
        // Maps the page code for the listener: -2 becomes 1 and 2 becomes 0, and any other code is
        // passed through, so a page sending 201 reports 201.
        if (resultCode == CANCEL_RESULT) {
            bindPhoneListener.onResult(1, resultMessage);
        } else if (resultCode == BOUND_RESULT) {
            bindPhoneListener.onResult(0, resultMessage);
        } else {
            bindPhoneListener.onResult(resultCode, resultMessage);
        }
        setOrientation(OperateCore.getInstance().getConfig().getOrientation());

        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Exposes onResult to the page script under the name bindPhoneCallback.
        webView.addJsInterface(this, "bindPhoneCallback");

        // Portrait holds only while the page is shown, because onDestroy sets the configured
        // orientation back.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onViewCreated(view, savedInstanceState);
    }
}
