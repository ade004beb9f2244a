package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * One APK download through the system DownloadManager.
 */
public class DownloadTask {

    private final String url;
    private final String path;
    private final int status;

    /**
     * @param status a DownloadManager.STATUS_*, 0 when the APK's app is installed already,
     *               DownloadQuery.STATUS_NONE when there is no task
     */
    DownloadTask(String url, String path, int status) {
        this.url = url;
        this.path = path;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The local file of the APK (where it is or will be).
     */
    public String getPath() {
        return path;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Hands the download to the DownloadManager.
     */
    public void start() {
        Context context = AppContext.get();
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(ApkUtils.MIME_APK)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName(url));
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            long id = manager.enqueue(request);
            SdkLog.info("Download %s enqueued as %d", url, id);
        } catch (RuntimeException e) {
            // Not an http(s) URL (the box URL not resolved yet), or no DownloadManager.
            SdkLog.warn("Download %s not started: %s", url, e);
        }
    }

    static String fileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return name != null && name.endsWith(".apk") ? name : HashUtil.md5(url) + ".apk";
    }
}
