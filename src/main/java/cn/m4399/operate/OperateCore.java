/*
 * A singleton holding the SDK's session state. start records the activity, config and options,
 * sets AppContext, makes the device id, marks the instance ready, and then reports success to its
 * listener on the calling thread. perform routes each OperateAction to its handler, using the
 * activity saved by start, and passes the handler's outcome to the caller's listener as a code and
 * message. Other classes read the shared state through the getters, and the listener given to
 * setCallback is handed out as the bind-phone listener.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import cn.m4399.operate.main.bindphone.BindPhoneRequester;
import cn.m4399.operate.recharge.RechargeManager;

/**
 * The SDK's one runtime: the start, the actions and the state they share (activity, config,
 * signed-in user, device id, the callback of late results).
 */
public class OperateCore {

    private static final String VERSION = "1.0.0";
    private static final String PREFS = "m4399_operate";
    private static final String KEY_DEVICE = "device_id";

    /**
     * Built eagerly when the class loads, so getInstance needs no locking; each start overwrites
     * the session fields.
     */
    private static final OperateCore INSTANCE = new OperateCore();

    /**
     * What RechargeManager reports when a recharge flow ends.
     */
    public interface OnRechargeFinishedListener {
        void onRechargeFinished(boolean success, int code, String message);
    }

    private Activity activity;
    private StartConfig config;
    /**
     * A default instance gives getUser a value before start; start replaces it with the caller's
     * options.
     */
    private StartOptions options = new StartOptions();
    private String deviceId;
    /**
     * volatile makes the write in start visible to isReady on other threads; the other fields are
     * plain.
     */
    private volatile boolean ready;
    private OpeResultListener callback;

    public static OperateCore getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return VERSION;
    }

    public void start(Activity activity, StartConfig config, OpeResultListener listener, StartOptions options) {
        this.activity = activity;
        this.config = config;
        this.options = options;
        // Set before makeDeviceId and before any action runs, because helpers such as AppUtils and
        // DownloadTask read their Context through AppContext.get.
        AppContext.set(activity.getApplicationContext());
        this.deviceId = makeDeviceId(activity.getApplicationContext());
        this.ready = true;
        SdkLog.info("Operate SDK %s started for %s", VERSION, config.name);
        listener.onResult(Result.CODE_SUCCESS, ResUtil.getString(ResUtil.stringId("m4399_ope_start_success")));
    }

    public void perform(OperateAction action, ActionParams params, final OpeResultListener listener) {
        switch (action) {
            case RECHARGE:
                // The flow's success flag is dropped, so the game tells outcomes apart by the code
                // alone.
                RechargeManager.getInstance().recharge(activity, params.order, new OnRechargeFinishedListener() {
                    @Override
                    public void onRechargeFinished(boolean success, int code, String message) {
                        listener.onResult(code, message);
                    }
                });
                break;
            case BIND_PHONE:
                BindPhoneRequester.startBindPhone(activity, listener);
                break;
            case BIND_STATUS:
                BindPhoneRequester.queryBindStatus(listener);
                break;
            case RED_DOT:
                // Only the Result's code and message go on; its Void payload carries nothing.
                new RedDotChecker().fetchRedDot(new ResultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        listener.onResult(result.code(), result.message());
                    }
                });
                break;
            case ENTRY:
                ActionDispatcher.requestEntry(params.key, listener);
                break;
        }
    }

    @SuppressLint("HardwareIds")
    private static String makeDeviceId(Context context) {
        // ANDROID_ID is used when the platform gives one. Otherwise a random id is made once and
        // kept in private preferences, so later starts reuse it.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DEVICE, null);
        if (TextUtils.isEmpty(id)) {
            // A 36-character UUID loses its four dashes, leaving 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background, and the id is returned without waiting for the
            // write.
            prefs.edit().putString(KEY_DEVICE, id).apply();
        }
        return id;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The signed-in account; an empty, invalid one when the start brought none.
     */
    public UserInfo getUser() {
        return options.user;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Activity getActivity() {
        return activity;
    }

    public StartConfig getConfig() {
        return config;
    }

    /**
     * Replaces any earlier listener; getBindPhoneListener returns the one set last, or null if
     * none was set.
     */
    public void setCallback(OpeResultListener callback) {
        this.callback = callback;
    }

    /**
     * Where the bind-phone page's outcome goes: the listener of setCallback.
     */
    public OpeResultListener getBindPhoneListener() {
        return callback;
    }
}
