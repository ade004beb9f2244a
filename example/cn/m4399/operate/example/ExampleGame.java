package cn.m4399.operate.example;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import cn.m4399.operate.ActionParams;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateAction;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.Order;
import cn.m4399.operate.StartConfig;
import cn.m4399.operate.StartOptions;
import cn.m4399.operate.UserInfo;

/**
 * A game as it uses the SDK: it starts the SDK with its signed-in account, sets the callback for
 * late results, and recharges when the player buys something. It prints what the SDK reports.
 */
public class ExampleGame extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInfo user = new UserInfo();
        user.uid = "10001";
        user.name = "示例玩家";
        user.state = "state-10001";
        user.token = "token-10001";
        user.server = "1";
        OperateFacade.start(this, new StartConfig("示例游戏", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
                printing("start"), new StartOptions(user));
        OperateFacade.setCallback(printing("callback"));
    }

    /** The buy button: 6 yuan for 60 gold. */
    public void buy() {
        Order order = new Order(6, "order" + System.currentTimeMillis(), "60金币");
        OperateFacade.perform(OperateAction.RECHARGE, new ActionParams(order), printing("recharge"));
    }

    static OpeResultListener printing(final String what) {
        return new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                System.out.println("[ExampleGame] " + what + ": code " + code + ", " + message);
            }
        };
    }
}
