package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.support.app.NavigationBarBuilder;

/**
 * Shows the web page of the "url" argument. The navigation bar shows the "title" argument unless
 * the "style" argument is {@link #STYLE_NO_NAVIGATION}. Subclasses may add script interfaces to
 * {@link #webView} before calling super.onViewCreated, which loads the page.
 */
public class HtmlFullScreenFragment extends AbsFullScreenFragment {
    public static final int STYLE_NO_NAVIGATION = 2;

    static final String KEY_URL = "url";
    static final String KEY_TITLE = "title";
    static final String KEY_STYLE = "style";
    static final String KEY_ORIENTATION = "orientation";

    protected HtmlWebView webView;

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_ope_html_fragment");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        webView = new HtmlWebView((WebView) root.findViewById(ResUtil.viewId("m4399_ope_id_web_view")));
        return root;
    }

    @Override
    protected void initView() {
        Bundle args = getArguments();
        if (args.containsKey(KEY_ORIENTATION)) {
            setOrientation(args.getInt(KEY_ORIENTATION));
        }

        View bar = findView(ResUtil.viewId("m4399_navigation_bar"));
        if (args.getInt(KEY_STYLE) == STYLE_NO_NAVIGATION) {
            bar.setVisibility(View.GONE);
        } else {
            new NavigationBarBuilder(bar).setTitle(args.getString(KEY_TITLE)).setOnBackClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!onBackPressed()) {
                        close();
                    }
                }
            });
        }

        webView.view.loadUrl(args.getString(KEY_URL));
    }

    /**
     * Goes back in the page history first.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.view.canGoBack()) {
            webView.view.goBack();
            return true;
        }
        return false;
    }

    /**
     * The page's WebView, with JavaScript on and links opening in place.
     */
    public static class HtmlWebView {
        final WebView view;

        @SuppressLint("SetJavaScriptEnabled")
        HtmlWebView(WebView view) {
            this.view = view;
            view.getSettings().setJavaScriptEnabled(true);
            view.setWebViewClient(new WebViewClient());
        }

        /**
         * Page script reaches the object's {@code @JavascriptInterface} methods under the name.
         */
        @SuppressLint("JavascriptInterface")
        public void addJsInterface(Object target, String name) {
            view.addJavascriptInterface(target, name);
        }
    }
}
