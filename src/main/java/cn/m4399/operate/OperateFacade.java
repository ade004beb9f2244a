/*
 * Public static entry points that forward each call to the OperateCore singleton, with no state of
 * their own.
 */
package cn.m4399.operate;

import android.app.Activity;

public class OperateFacade {
    /**
     * 获取当前 Operate 会话
     */
    public static UserInfo getCurrent() {
        return OperateCore.getInstance().getUser();
    }

    /**
     * 启动
     *
     * @param activity 当前页
     * @param profile  启动参数
     * @param callback 回调
     */
    public static void start(Activity activity, StartConfig profile, OpeResultListener callback) {
        // Uses default StartOptions; the four-argument overload lets callers supply their own.
        OperateCore.getInstance().start(activity, profile, callback, new StartOptions());
    }

    public static void start(Activity activity, StartConfig profile, OpeResultListener callback, StartOptions options) {
        OperateCore.getInstance().start(activity, profile, callback, options);
    }

    public static void setCallback(OpeResultListener callback) {
        OperateCore.getInstance().setCallback(callback);
    }

    public static void perform(OperateAction action, ActionParams data, OpeResultListener callback) {
        OperateCore.getInstance().perform(action, data, callback);
    }

    /**
     * 获取 Operate 版本
     *
     * @return 版本名
     */
    public static String getVersion() {
        return OperateCore.getVersion();
    }

    public static boolean isReady() {
        return OperateCore.getInstance().isReady();
    }
}
