package cn.m4399.operate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

/**
 * Installing downloaded APKs.
 */
public class ApkUtils {

    static final String MIME_APK = "application/vnd.android.package-archive";

    /**
     * Starts the system installer for the APK at path.
     *
     * @return false when the file is missing or no installer took it
     */
    public static boolean tryInstall(String path) {
        if (!new File(path).isFile()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), MIME_APK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            AppContext.get().startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // No installer, or file URIs refused on this system: the user opens the file.
            SdkLog.warn("Install %s failed: %s", path, e);
            return false;
        }
    }

    /**
     * Whether the app in the APK at path is installed already.
     */
    static boolean isInstalled(String path) {
        PackageInfo archive = AppContext.get().getPackageManager().getPackageArchiveInfo(path, 0);
        return archive != null && AppUtils.isInstalled(archive.packageName);
    }
}
