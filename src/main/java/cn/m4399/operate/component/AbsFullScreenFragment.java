package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * A page filling an {@link AbsActivity}. Once its layout is inflated, {@link #initData()} decides
 * whether the page can show; if so {@link #initView()} binds it, otherwise the page goes back.
 */
public abstract class AbsFullScreenFragment extends Fragment {

    protected abstract int getLayoutId();

    protected boolean initData() {
        return true;
    }

    protected abstract void initView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initData()) {
            initView();
        } else {
            goBack();
        }
    }

    protected View findView(int id) {
        return getView().findViewById(id);
    }

    protected void setOnClick(int id, View.OnClickListener listener) {
        findView(id).setOnClickListener(listener);
    }

    /**
     * Shows the fragment in place of this one in the host activity.
     */
    protected void showFragment(Fragment fragment, boolean addToBackStack) {
        ((AbsActivity) getActivity()).showFragment(fragment, addToBackStack);
    }

    /**
     * Back to the previous page, or finishes the host activity when this is the first page.
     */
    protected void goBack() {
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            close();
        }
    }

    /**
     * @return true if this page consumed the back key
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Finishes the host activity.
     */
    public void close() {
        getActivity().finish();
    }

    /**
     * @param orientation one of ActivityInfo.SCREEN_ORIENTATION_*
     */
    protected void setOrientation(int orientation) {
        getActivity().setRequestedOrientation(orientation);
    }
}
