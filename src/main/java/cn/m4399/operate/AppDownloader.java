/*
 * Prompts the user to download a game package and tracks its state. resolveDownloadUrl resolves a
 * URL once in the background by reading the first redirect's Location header, then caches it in
 * the static downloadUrl. Both prompt methods build a task for that cached URL and query the
 * download state. A running download or an existing downloaded file results in a toast or an
 * install attempt; anything else shows a confirm dialog that starts the task. Until the resolve
 * finishes, downloadUrl is "".
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.NetworkRequest;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * APP 下载器。
 */
public class AppDownloader {

    /**
     * Written only on the main thread by RedirectResolver.onPostExecute.
     */
    private static String downloadUrl = "";

    public static String getDownloadUrl() {
        return downloadUrl;
    }

    public static void showDownloadPrompt(Activity activity, int messageResId) {
        // Wraps the configured game name in a green font tag; Html.fromHtml renders it in the
        // dialog.
        String gameName = "<font color='#54ba3d'>《" + OperateCore.getInstance().getConfig().name + "》</font>";
        startDownload(activity, DownloadQuery.taskFor(downloadUrl),
                ResHelper.format(messageResId, gameName));
    }

    public static void showDownloadMessage(Activity activity, String msg) {
        startDownload(activity, DownloadQuery.taskFor(downloadUrl), msg);
    }

    private static void showConfirmDialog(final Activity activity, final DownloadTask task, String message) {
        new ConfirmDialog(activity, new AbsDialog.Options().title(ResHelper.getString("m4399_ope_game_box_tip"))
                .negative(ResHelper.getString("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .positive(ResHelper.getString("m4399_ope_upd_action_download"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                task.start();
                                Toasts.show(ResHelper.getString("m4399_download_toast_pending"));
                            }
                        }), Html.fromHtml(message)).show();
    }

    public static void resolveDownloadUrl(String url) {
        // Each call made while the URL is still empty starts another resolve task.
        if (StringUtils.isEmpty(downloadUrl)) {
            new RedirectResolver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * A successful status counts only if the file still exists; a deleted file offers the download
     * again, as do unknown statuses.
     */
    private static void startDownload(final Activity activity, final DownloadTask task, final String message) {
        new DownloadQuery() {

            @Override
            protected void onTask(DownloadTask newTask) {
                String msgId;
                switch (DownloadQuery.taskFor(newTask.getUrl()).getStatus()) {
                    case DownloadManager.STATUS_RUNNING:
                        msgId = "m4399_download_toast_running";
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        // If the downloaded file is still there, open it.
                        if (new File(newTask.getPath()).exists()) {
                            msgId = ApkUtils.tryInstall(newTask.getPath()) ? "m4399_download_toast_success" : "m4399_download_toast_open_file";
                        } else {
                            showConfirmDialog(activity, newTask, message);
                            return;
                        }
                        break;
                    default:
                        showConfirmDialog(activity, newTask, message);
                        return;
                }
                Toasts.show(ResHelper.getString(msgId));
            }
        }.query(task.getUrl());
    }

    private static class RedirectResolver extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                HttpURLConnection connection = HttpMethod.HEAD.open(NetworkRequest.createRaw()
                        .url(params[0]));
                // Not following redirects makes Location hold the first redirect target rather
                // than the final response.
                connection.setInstanceFollowRedirects(false);
                String resolved = connection.getHeaderField("Location");
                // With no Location header, or on any exception, the input URL is kept, so
                // downloadUrl becomes the original URL.
                params[0] = TextUtils.isEmpty(resolved) ? params[0] : resolved;
            } catch (Exception e) {
                e.printStackTrace();
                return params[0];
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(String resolvedUrl) {
            downloadUrl = resolvedUrl;
        }
    }
}
