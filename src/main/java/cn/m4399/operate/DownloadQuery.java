package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Looks up the download task of a URL off the main thread and hands it to onTask on the main
 * thread.
 */
public abstract class DownloadQuery {

    /** No task for the URL yet. */
    static final int STATUS_NONE = -1;

    protected abstract void onTask(DownloadTask task);

    public void query(final String url) {
        final Handler main = new Handler(Looper.getMainLooper());
        ThreadPools.executor().execute(new Runnable() {
            @Override
            public void run() {
                final DownloadTask task = taskFor(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onTask(task);
                    }
                });
            }
        });
    }

    /**
     * The latest task the DownloadManager has for url: its status, 0 when it finished and its
     * app is installed already, STATUS_NONE when there is none.
     */
    public static DownloadTask taskFor(String url) {
        Context context = AppContext.get();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String path = new File(dir, DownloadTask.fileName(url)).getPath();
        int status = STATUS_NONE;

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query());
        try {
            long latest = -1;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (!url.equals(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))) || id < latest) {
                    continue;
                }
                latest = id;
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null) {
                    path = Uri.parse(local).getPath();
                }
            }
        } finally {
            cursor.close();
        }
        if (status == DownloadManager.STATUS_SUCCESSFUL && ApkUtils.isInstalled(path)) {
            status = 0;
        }
        return new DownloadTask(url, path, status);
    }
}
