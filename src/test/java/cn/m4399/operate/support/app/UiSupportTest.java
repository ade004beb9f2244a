package cn.m4399.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.SelectableAdapter;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragmentLauncher;
import cn.m4399.operate.component.OperateActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiSupportTest {
    private Activity from;

    @Before
    public void setUp() {
        AppContext.set(RuntimeEnvironment.getApplication());
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private OperateActivity nextActivity() {
        OperateActivity activity = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Object top(OperateActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(ResUtil.viewId("m4399_ope_id_fragment_container"));
    }

    @Test
    public void startedFragmentShowsAndGetsBackFirst() {
        AbsActivity.with(from, OperateActivity.class).fragment(Page.class).start();
        OperateActivity activity = nextActivity();
        Page first = (Page) top(activity);
        assertTrue(first.getView().isShown());

        activity.showFragment(new Page(), true);
        shadowOf(Looper.getMainLooper()).idle();
        Page second = (Page) top(activity);
        second.consume = true;
        activity.onBackPressed();
        assertEquals(1, second.backs);
        assertSame(second, top(activity));

        second.consume = false;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, top(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherOpensUrlInHtmlPage() {
        HtmlFullScreenFragmentLauncher.create().fragment(HtmlFullScreenFragment.class)
                .url("https://m.api.example/page.html").title("标题").style(1).start(from, OperateActivity.class);
        OperateActivity activity = nextActivity();
        View page = ((HtmlFullScreenFragment) top(activity)).getView();
        WebView web = page.findViewById(ResUtil.viewId("m4399_ope_id_web_view"));
        assertEquals("https://m.api.example/page.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("标题", ((TextView) page.findViewById(ResUtil.viewId("m4399_nav_title"))).getText().toString());
    }

    @Test
    public void confirmButtonRunsItsListener() {
        final int[] which = {0};
        ConfirmDialog dialog = new ConfirmDialog(from, new AbsDialog.Options().title("提示")
                .positive("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        which[0] = w;
                    }
                }), "消息");
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(ResUtil.viewId("m4399_id_tv_negative")).getVisibility());
        dialog.findViewById(ResUtil.viewId("m4399_id_tv_positive")).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, which[0]);
    }

    @Test
    public void filtersSetItemStatesThatSurviveLayout() {
        GridView grid = new GridView(from);
        from.setContentView(grid);
        SelectableAdapter<Holder, Integer> adapter = new SelectableAdapter<>(grid, Arrays.asList(10, 30, 50),
                Holder.class, android.R.layout.simple_list_item_1);
        adapter.setEnabledFilter(money -> money >= 30);
        adapter.setSelectedFilter(money -> money == 50);
        grid.setAdapter(adapter);
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 600);

        assertFalse(adapter.isEnabled(0));
        for (int i = 0; i < 3; i++) {
            View item = ((ViewGroup) grid.getChildAt(i)).getChildAt(0);
            assertEquals(i > 0, item.isEnabled());
            assertEquals(i == 2, item.isSelected());
        }
        assertEquals("50", ((TextView) ((ViewGroup) grid.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    public static class Page extends AbsFullScreenFragment {
        boolean consume;
        int backs;

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void initView() {
        }

        @Override
        public boolean onBackPressed() {
            backs++;
            return consume;
        }
    }

    static class Holder extends ItemViewHolder<Integer> {
        TextView text;

        @Override
        protected void initViews(View itemView) {
            text = (TextView) itemView;
        }

        @Override
        protected void bind(int position, Integer data) {
            text.setText(String.valueOf(data));
        }
    }
}
