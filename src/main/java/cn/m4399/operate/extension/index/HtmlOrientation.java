package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.OperateCore;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragmentLauncher;
import cn.m4399.operate.component.OperateActivity;

/**
 * Opens an operations page in the SDK's own activity, in the orientation the page asks for.
 */
public class HtmlOrientation {

    /**
     * @param orientation "portrait", "landscape", or anything else for the game's own orientation
     */
    public static void open(Activity activity, String title, String url, String orientation) {
        HtmlFullScreenFragmentLauncher.create()
                .fragment(HtmlFullScreenFragment.class)
                .title(title)
                .url(url)
                .orientation(toActivityOrientation(orientation))
                .start(activity, OperateActivity.class);
    }

    static int toActivityOrientation(String orientation) {
        if ("portrait".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        if ("landscape".equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return OperateCore.getInstance().getConfig().getOrientation();
    }
}
