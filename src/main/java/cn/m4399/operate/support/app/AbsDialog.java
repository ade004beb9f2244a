/*
 * Builds a dialog from an Options value. onCreate removes the title bar, inflates the options'
 * layout, applies cancelability and an optional width, and then runs the two subclass hooks in a
 * fixed order. Subclasses look up their views in those hooks, after the content exists, and wire
 * them through the setOnClick, setViewVisible and setNavigationClick helpers.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.m4399.operate.ResUtil;

/**
 * A dialog built from {@link Options}. onCreate sets the content view, then calls
 * {@link #onViewCreated()} and {@link #initViews()}.
 */
public abstract class AbsDialog extends Dialog {
    protected final Options options;

    public AbsDialog(Activity activity, Options options) {
        super(activity);
        this.options = options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the window rejects feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createContentView());
        // cancelable defaults to false, so the back key only cancels the dialog when the options
        // ask for it.
        setCancelable(options.cancelable);
        // A width of 0 means none was given, and the window keeps its default size; otherwise the
        // dimension resource sets the width and the height wraps the content.
        if (options.width != 0) {
            getWindow().setLayout(getContext().getResources().getDimensionPixelSize(options.width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Runs only after the content view and window size are set, so both hooks can look up
        // views.
        onViewCreated();
        initViews();
    }

    /**
     * The content: the options' layout.
     */
    protected View createContentView() {
        // Inflated without a parent, so the root's layout attributes are dropped and the window
        // layout in onCreate decides the size.
        return getLayoutInflater().inflate(options.layout, null);
    }

    /**
     * Called once the content view is set, before {@link #initViews()}.
     */
    protected abstract void onViewCreated();

    protected abstract void initViews();

    /**
     * Shows the navigation view (e.g. a return arrow) and listens to its clicks.
     */
    protected void setNavigationClick(int id, View.OnClickListener listener) {
        findViewById(id).setVisibility(View.VISIBLE);
        setOnClick(id, listener);
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        // The id must exist in the content view; findViewById returns null otherwise, and this
        // call throws.
        findViewById(id).setOnClickListener(listener);
    }

    protected void setViewVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * What a dialog shows. Buttons do not dismiss the dialog by themselves; their listeners do.
     * Not cancelable unless told so.
     */
    public static class Options {
        String title;
        /**
         * A dimension resource id, not pixels; onCreate converts it.
         */
        int layout;
        int width;
        boolean cancelable;
        String negativeText;
        String positiveText;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnClickListener positive;

        public Options title(String title) {
            this.title = title;
            return this;
        }

        public Options layout(int layoutId) {
            this.layout = layoutId;
            return this;
        }

        public Options width(int dimenResId) {
            this.width = dimenResId;
            return this;
        }

        public Options cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Options negative(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negative = listener;
            return this;
        }

        public Options negative(int textResId, DialogInterface.OnClickListener listener) {
            return negative(ResUtil.getString(textResId), listener);
        }

        public Options positive(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positive = listener;
            return this;
        }

        public Options positive(int textResId, DialogInterface.OnClickListener listener) {
            return positive(ResUtil.getString(textResId), listener);
        }
    }
}
