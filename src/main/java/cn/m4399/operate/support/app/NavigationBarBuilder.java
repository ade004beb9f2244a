package cn.m4399.operate.support.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.ResUtil;

/**
 * Fills the navigation bar of a page. The bar is the view with id m4399_navigation_bar (pages
 * include {@code @layout/m4399_navigation_bar}); it holds m4399_nav_return (ImageView),
 * m4399_nav_title (TextView) and m4399_nav_tools (LinearLayout, for tool buttons). The container
 * may be the bar itself or any view holding it.
 */
public class NavigationBarBuilder {
    private final View bar;

    public NavigationBarBuilder(View container) {
        this.bar = container;
    }

    public NavigationBarBuilder setTitle(int resId) {
        title().setText(resId);
        return this;
    }

    public NavigationBarBuilder setTitle(String title) {
        title().setText(title);
        return this;
    }

    public NavigationBarBuilder setOnBackClick(View.OnClickListener listener) {
        bar.findViewById(ResUtil.viewId("m4399_nav_return")).setOnClickListener(listener);
        return this;
    }

    public NavigationBarBuilder setBackClickListener(View.OnClickListener listener) {
        return setOnBackClick(listener);
    }

    /**
     * Adds the layout to the tools at the right end; a click on it calls the listener.
     */
    public NavigationBarBuilder addTool(int layoutId, View.OnClickListener listener) {
        ViewGroup tools = (ViewGroup) bar.findViewById(ResUtil.viewId("m4399_nav_tools"));
        View tool = LayoutInflater.from(bar.getContext()).inflate(layoutId, tools, false);
        tool.setOnClickListener(listener);
        tools.addView(tool);
        return this;
    }

    public NavigationBarBuilder addAction(int layoutId, View.OnClickListener listener) {
        return addTool(layoutId, listener);
    }

    private TextView title() {
        return (TextView) bar.findViewById(ResUtil.viewId("m4399_nav_title"));
    }
}
