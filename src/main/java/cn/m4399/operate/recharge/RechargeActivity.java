/*
 * Hosts recharge screens in the configured orientation and cancels the running recharge both in
 * finish() and in onDestroy. cancelRecharge does nothing once isRunning is false, so the second of
 * these calls has no effect.
 */
package cn.m4399.operate.recharge;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.support.app.AbsActivity;

public class RechargeActivity extends AbsActivity {

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(OperateCore.getInstance().getConfig().getOrientation());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        RechargeManager.getInstance().cancelRecharge();
    }

    @Override
    public void finish() {
        super.finish();

        RechargeManager.getInstance().cancelRecharge();
    }
}
