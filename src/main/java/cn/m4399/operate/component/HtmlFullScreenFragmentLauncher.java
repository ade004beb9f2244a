/*
 * Collects a fragment class and an arguments bundle through chained setters, then start hands both
 * to AbsActivity.with to open the given activity class. The bundle keys are
 * HtmlFullScreenFragment's own, so its initView reads back the url, title, style and orientation
 * set here. Only values set before start reach the page.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * Opens a web page in an {@link AbsActivity}:
 * {@code create().fragment(SomeHtmlFragment.class).url(url).title(title).style(2).start(activity, OperateActivity.class)}.
 */
public class HtmlFullScreenFragmentLauncher {
    /**
     * Stays null until fragment() is called; start passes it on as is.
     */
    private Class<? extends Fragment> fragment;
    /**
     * One bundle per launcher: each setter adds to it, and setting the same key twice keeps the
     * last value.
     */
    private final Bundle arguments = new Bundle();

    public static HtmlFullScreenFragmentLauncher create() {
        return new HtmlFullScreenFragmentLauncher();
    }

    public HtmlFullScreenFragmentLauncher fragment(Class<? extends Fragment> fragment) {
        this.fragment = fragment;
        return this;
    }

    public HtmlFullScreenFragmentLauncher url(String url) {
        arguments.putString(HtmlFullScreenFragment.KEY_URL, url);
        return this;
    }

    public HtmlFullScreenFragmentLauncher title(String title) {
        arguments.putString(HtmlFullScreenFragment.KEY_TITLE, title);
        return this;
    }

    /**
     * @param style {@link HtmlFullScreenFragment#STYLE_NO_NAVIGATION} hides the navigation bar;
     *              any other style shows it
     */
    public HtmlFullScreenFragmentLauncher style(int style) {
        // When style is never set, the fragment's Bundle.getInt reads 0, which shows the
        // navigation bar.
        arguments.putInt(HtmlFullScreenFragment.KEY_STYLE, style);
        return this;
    }

    /**
     * @param orientation one of ActivityInfo.SCREEN_ORIENTATION_*, applied to the host activity
     */
    public HtmlFullScreenFragmentLauncher orientation(int orientation) {
        // The fragment changes the activity's orientation only when this key is present, so
        // leaving it unset keeps the activity's own.
        arguments.putInt(HtmlFullScreenFragment.KEY_ORIENTATION, orientation);
        return this;
    }

    public void start(Activity activity, Class<? extends AbsActivity> activityClass) {
        AbsActivity.with(activity, activityClass).fragment(fragment).arguments(arguments).start();
    }
}
