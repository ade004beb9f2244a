/*
 * Fetches a server-configured action for a key and runs it later when the caller asks for that
 * same key. requestEntry posts the device id and key, and on success stores the parsed ActionInfo
 * in the static pendingAction. handleAction then runs dispatch only if its actionFrom equals
 * pendingAction.key. dispatch switches on the action type to launch an intent, open an in-app
 * page, open a browser, start a download, show a popup or show a toast, and reports a stat
 * carrying the action's statData. The static resultCode collects the outcome, and an intent that
 * cannot be resolved re-enters dispatch with the fallback type and args.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.JsonModel;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 动态运营用户行为
 */
public class ActionDispatcher {

    /**
     * Endpoint requestEntry queries, sending the "device" and "key" params.
     */
    private static final String ENTER_INDEX_URL = "https://m.gameapi.example/openapiv2/enter-index.html";

    /**
     * Returned by handleAction when nothing matches, when the type is unknown, or when an
     * "app"/"box" launch neither succeeds nor falls back.
     */
    private static final int DISPATCH_FAILED = 37;

    /**
     * Null until the first successful requestEntry, and replaced by each later success; dispatch,
     * launchIntent and launchApp all read it.
     */
    private static ActionInfo pendingAction;

    // Result code of the last dispatch
    private static int resultCode;

    private static OperateCore currentSession() {
        return OperateCore.getInstance();
    }

    /**
     * 封装的 handle Action
     */
    public static int handleAction(String actionFrom, Intent invokeIntent) {
        // Resets the code on every call so a value left by an earlier dispatch is not returned.
        // For example, after an inner_link returned 32, a non-matching key now returns 37.
        resultCode = DISPATCH_FAILED;
        if (invokeIntent == null)
            invokeIntent = new Intent();
        // actionFrom must be non-null once an action is pending, because equals is called on it. A
        // key from a different request does nothing.
        if (pendingAction != null && actionFrom.equals(pendingAction.key)) {
            return dispatch(invokeIntent, pendingAction.actionType, pendingAction.actionArgs);
        }
        return resultCode;
    }

    /**
     * Returns the static resultCode, not a local value. When launchIntent falls back, the nested
     * dispatch overwrites resultCode, so the outer call returns the fallback's code. For example,
     * an unresolvable "app" whose fallback is "toast" returns 36.
     */
    private static int dispatch(Intent intent,
                                String actionType,
                                JSONObject args) {

        Activity activity = currentSession().getActivity();
        // Carries the whole server result as a JSON string to every stat report.
        String log = pendingAction.statData;

        // Missing types parse to "" through optString, so they reach default and leave 37.
        switch (actionType) {
            case "app":
            case "box":
                // The code 31 is set only inside launchApp, when the activity is alive; otherwise
                // a fallback or 37 decides.
                launchIntent(intent, args);
                break;

            case "inner_link":
                resultCode = 32;
                openHtml(activity, args);
                StatReporter.report(46, log);
                break;

            case "outer_link":
                resultCode = 33;
                // Open the url via a browser.
                intent.setAction(Intent.ACTION_VIEW);
                // A missing "url" yields "", which parses to an empty Uri.
                intent.setData(Uri.parse(args.optString("url")));
                activity.startActivity(intent);
                StatReporter.report(47, log);
                break;

            case "download":
                resultCode = 34;
                downloadApp(activity, args);
                StatReporter.report(48, log);
                break;

            case "popup":
                resultCode = 35;
                showConfirm(activity, args);
                StatReporter.report(49, log);
                break;

            case "toast":
                resultCode = 36;
                Toasts.show(args.optString("prompt"));
                StatReporter.report(50, log);
                break;

            default:
                break;
        }
        return resultCode;
    }

    /**
     * <p>启动Activity</p>
     *
     * @param intent Intent to to launch the target Activity.
     */
    private static void launchApp(final Activity activity, final Intent intent) {
        try {
            if (AppUtils.isAlive(activity)) {
                // Set before startActivity, so the code reads 31 once the launch is attempted.
                resultCode = 31;
                activity.startActivity(intent);

                UiConfig.Animations animations = UiConfig.getAnimations();
                // Applies the SDK's configured enter and exit animations to the launch just
                // started.
                activity.overridePendingTransition(animations.enterAnim, animations.exitAnim);

                StatReporter.report(45, pendingAction.statData);
            } else {
                SdkLog.warn("use Intent Failed, activity un Valid");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            // Reports the failing intent and the activity's simple class name alongside the
            // exception.
            new ErrorReporter().action("operate.action.launch_app")
                    .intent(intent)
                    .error(e)
                    .source(activity.getClass().getSimpleName())
                    .send();
        }
    }

    /**
     * Shows a progress dialog, then posts device and key. The dialog is dismissed first on both
     * paths. Success stores the action and reports CODE_SUCCESS; failure may toast the server
     * message and reports code 3.
     */
    public static void requestEntry(String key, final OpeResultListener listener) {
        final Dialog dialog = ProgressDialog.show(currentSession().getActivity(), ResHelper.getString("m4399_ope_loading"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("device", currentSession().getDeviceId());
        params.put("key", key);

        NetworkRequest.create().url(ENTER_INDEX_URL)
                .params(params)
                .enqueue(ActionInfo.class, new ResultCallback<ActionInfo>() {

                    @Override
                    public void onResult(Result<ActionInfo> response) {
                        dialog.dismiss();
                        if (response.isSuccess()) {
                            // Stored for a later handleAction call with the same key.
                            ActionDispatcher.pendingAction = response.getData();
                            listener.onResult(Result.CODE_SUCCESS, response.message());
                        } else {
                            if (response.shouldPrompt())
                                Toasts.show(response.message());

                            listener.onResult(3, response.message());
                        }
                    }

                });
    }

    /**
     * <p>启动 APP 或 Intent Action</p>
     *
     * @param intent Intent to launch an APP or jump page.
     */
    private static void launchIntent(Intent intent, JSONObject action) {
        // Builds the intent from the args: "action", then "package" (a null default leaves the
        // intent unrestricted), then optional "uri_data" and "extra".
        intent.setAction(action.optString("action"));
        intent.setPackage(action.optString("package", null));

        final String uri = action.optString("uri_data");
        if (!TextUtils.isEmpty(uri))
            intent.setData(Uri.parse(uri));

        final JSONObject args = action.optJSONObject("extra");
        if (args != null) {
            // The keys "uid" and "access_token" are flags: only the value 1 puts the current
            // user's value, and other values skip the key. Other keys keep Integer or Boolean
            // type, and anything else becomes a string. For example,
            // {"uid":1,"level":3,"vip":true} gives uid as the user id, level as int 3 and vip as
            // boolean true.
            for (Iterator<String> it = args.keys(); it.hasNext(); ) {
                String key = it.next();
                String value;

                switch (key) {
                    case "uid":
                        if (args.optInt(key) != 1)
                            continue;
                        value = currentSession().getUser().uid;
                        break;

                    case "access_token":
                        if (args.optInt(key) != 1)
                            continue;
                        value = currentSession().getUser().accessToken;
                        break;

                    default:
                        if (args.opt(key) instanceof Integer)
                            intent.putExtra(key, args.optInt(key));
                        else if (args.opt(key) instanceof Boolean) {
                            intent.putExtra(key, args.optBoolean(key));
                        } else {
                            intent.putExtra(key, args.optString(key));
                        }
                        // Skips the shared putExtra below, since the value was already put with
                        // its own type.
                        continue;
                }

                intent.putExtra(key, value);
            }
        }

        // Launches only when some activity can handle the intent.
        if (AppUtils.canResolve(intent)) {
            // Launch action
            launchApp(currentSession().getActivity(), intent);
        } else {
            SdkLog.warn("intent is not supported");
            // Fall back to the secondary action.
            dispatch(new Intent(), pendingAction.fallbackType, pendingAction.fallbackArgs);
        }
    }

    /**
     * An installed app only toasts. Otherwise the download state of the "url" decides between a
     * toast, an install attempt, or a confirm dialog whose positive button starts the download.
     */
    private static void downloadApp(final Activity activity, final JSONObject json) {
        // Install already
        if (AppUtils.isInstalled()) {
            Toasts.show(ResHelper.getString("m4399_download_toast_install_already"));
            return;
        }

        // Query the download state of the APP.
        new DownloadQuery() {
            @Override
            protected void onTask(final DownloadTask newTask) {
                String toastId;
                // Status 0 shows the same toast as an installed app. A successful download tries
                // to install the file, and any other status offers to start the task.
                switch (DownloadQuery.taskFor(newTask.getUrl()).getStatus()) {
                    case 0:
                        toastId = "m4399_download_toast_install_already";
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        toastId = "m4399_download_toast_running";
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        toastId = ApkUtils.tryInstall(newTask.getPath()) ?
                                "m4399_download_toast_success"
                                : "m4399_download_toast_open_file";
                        break;
                    default:
                        showConfirm(activity, newTask, json);
                        return;
                }
                Toasts.show(ResHelper.getString(toastId));
            }
        }.query(DownloadQuery.taskFor(json.optString("url")).getUrl());
    }

    /**
     * 打开应用内页面
     */
    private static void openHtml(final Activity activity, final JSONObject json) {
        // Passes title, url and orientation from the args, each "" when missing.
        HtmlOrientation.open(activity,
                json.optString("title"),
                json.optString("url"),
                json.optString("orientation"));
    }

    /**
     * Title, button texts and the HTML-rendered prompt come from the args. The positive button
     * starts the download only when a task is given; with a null task, as from a popup, it just
     * closes.
     */
    private static void showConfirm(final Activity activity,
                                    final DownloadTask task, final JSONObject json) {
        new ConfirmDialog(activity, new AbsDialog.Options()
                .cancelable(true)
                .title(json.optString("title"))
                .negative(json.optString("negative_text"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .positive(json.optString("positive_text"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (task != null) {
                                    // Download the APP resource.
                                    task.start();
                                    Toasts.show(ResHelper.getString("m4399_download_toast_running"));
                                }
                            }
                        }), Html.fromHtml(json.optString("prompt"))).show();
    }

    /**
     * Popup form: with no task, both buttons only close the dialog.
     */
    private static void showConfirm(final Activity activity, final JSONObject json) {
        showConfirm(activity, null, json);
    }

    // -------------------- Model --------------------

    private static class ActionInfo implements JsonModel {

        String actionType;

        String fallbackType;

        String statData;

        String key;

        JSONObject actionArgs, fallbackArgs;

        /**
         * Wraps the whole result under "result" for statData. For example, {"key":"k1"} becomes
         * {"result":{"key":"k1"}}. Missing strings become "" and missing args become null.
         */
        @Override
        public void parse(JSONObject result) {
            JSONObject origin = new JSONObject();
            try {
                origin.put("result", result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.statData = origin.toString();

            this.key = result.optString("key");
            this.actionType = result.optString("action_type");
            this.fallbackType = result.optString("fallback_type");
            this.actionArgs = result.optJSONObject("action_args"); // primary action args
            this.fallbackArgs = result.optJSONObject("fallback_args"); // secondary action args
        }

        /**
         * Needs code 200 and a non-null "result" for parse to be treated as successful.
         */
        @Override
        public boolean isSuccess(int code, JSONObject result) {
            return result.optInt("code") == 200
                    && !result.isNull("result");
        }
    }
}
