package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.ResUtil;
import cn.m4399.operate.component.AbsFullScreenFragment;

/**
 * Hosts one full screen fragment at a time in a container made in code. Start it with
 * {@code AbsActivity.with(from, SomeActivity.class).fragment(SomeFragment.class).start()}.
 */
public abstract class AbsActivity extends FragmentActivity {
    private static final String EXTRA_FRAGMENT = "cn.m4399.operate.extra.FRAGMENT";
    private static final String EXTRA_ARGUMENTS = "cn.m4399.operate.extra.ARGUMENTS";

    public static Starter with(Activity from, Class<? extends AbsActivity> activityClass) {
        return new Starter(from, activityClass);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(containerId());
        setContentView(container);

        // After a recreation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_ARGUMENTS));
            showFragment(fragment, false);
        }
    }

    /**
     * Replaces the shown fragment; with addToBackStack, back returns to the previous one.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Results of network work may arrive after the state was saved.
        transaction.commitAllowingStateLoss();
    }

    /**
     * The shown fragment may consume the key first; otherwise the back stack pops or the activity finishes.
     */
    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(containerId());
        if (top instanceof AbsFullScreenFragment && ((AbsFullScreenFragment) top).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    private static int containerId() {
        return ResUtil.viewId("m4399_ope_id_fragment_container");
    }

    public static class Starter {
        private final Activity from;
        private final Intent intent;

        Starter(Activity from, Class<? extends AbsActivity> activityClass) {
            this.from = from;
            this.intent = new Intent(from, activityClass);
        }

        public Starter fragment(Class<? extends Fragment> fragmentClass) {
            intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
            return this;
        }

        /**
         * Becomes the fragment's arguments.
         */
        public Starter arguments(Bundle arguments) {
            intent.putExtra(EXTRA_ARGUMENTS, arguments);
            return this;
        }

        public void start() {
            from.startActivity(intent);
        }
    }
}
