/*
 * Robolectric tests that drive ActionDispatcher end to end. For each case the server is given an
 * action under a key, an ENTRY call for that key must answer 0, and handleAction for the key then
 * returns a code that the test compares with the one expected for that action type. Each test then
 * checks the visible effect: a toast, a started intent, a dialog's texts or a DownloadManager
 * task. idle() lets posted work run before the assertions, and the helpers read the single queued
 * download and dialog texts by resource id name.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.widget.TextView;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest extends StartCase {

    /**
     * Registers the action, requires the ENTRY answer to have code 0, then returns handleAction's
     * code for the same key with a null second argument.
     */
    private int entry(String key, String action) throws Exception {
        server.entry(key, action);
        Answer answer = perform(OperateAction.ENTRY, new ActionParams(key));
        assertEquals(0, (int) answer.code);
        return ActionDispatcher.handleAction(key, null);
    }

    @Test
    public void entryAnswersThenRunsToastAndLinks() throws Exception {
        assertEquals(36, entry("k-toast", "{action_type:toast,action_args:{prompt:'签到有礼'}}"));
        assertEquals("签到有礼", ShadowToast.getTextOfLatestToast());
        // A key that was never entered gives 37, a different code from the toast's 36.
        assertEquals(37, ActionDispatcher.handleAction("other-key", null));

        assertEquals(33, entry("k-out", "{action_type:outer_link,action_args:{url:'https://www.example.com/a'}}"));
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/a", browser.getDataString());

        // The inner link points at a page on the test server and asks for portrait, so the started
        // OperateActivity must lock portrait and pass the title to its first fragment's arguments.
        assertEquals(32, entry("k-in", "{action_type:inner_link,action_args:"
                + "{title:'活动',url:'" + server.baseUrl() + "/bind-phone.html',orientation:portrait}}"));
        OperateActivity page = Robolectric.buildActivity(OperateActivity.class, nextStarted()).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals("活动", page.getSupportFragmentManager().getFragments().get(0).getArguments().getString("title"));
    }

    @Test
    public void unknownEntryAnswersThreeWithTheToastedMessage() throws Exception {
        // An unknown key answers 3, and the same message is both returned and shown as a toast.
        Answer answer = perform(OperateAction.ENTRY, new ActionParams("missing"));
        assertEquals(3, (int) answer.code);
        assertEquals("活动不存在", answer.message);
        assertEquals("活动不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appActionFillsAskedAccountExtrasOrFallsBack() throws Exception {
        // Registers an activity that resolves the target intent so the app action can launch it;
        // the later NONE intent has no such activity and must fall back.
        Intent target = new Intent("com.example.game.OPEN").setPackage("com.example.game");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.game";
        info.activityInfo.name = "Open";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(target, info);

        // In extra, uid and access_token act as flags: 1 fills in the account value and 0 drops
        // the key, while other entries pass through as int, boolean or string extras by their JSON
        // type.
        assertEquals(31, entry("k-app", "{action_type:app,action_args:{action:'com.example.game.OPEN',"
                + "package:'com.example.game',extra:{uid:1,access_token:0,level:3,vip:true,from:sdk}}}"));
        Intent launched = nextStarted();
        assertEquals("com.example.game.OPEN", launched.getAction());
        assertEquals("u1", launched.getStringExtra("uid"));
        assertFalse(launched.hasExtra("access_token"));
        assertEquals(3, launched.getIntExtra("level", 0));
        assertTrue(launched.getBooleanExtra("vip", false));
        assertEquals("sdk", launched.getStringExtra("from"));

        // action_type box also gives 31 and launches the same way; here only the access token is
        // asked for.
        assertEquals(31, entry("k-token", "{action_type:box,action_args:{action:'com.example.game.OPEN',"
                + "package:'com.example.game',extra:{uid:0,access_token:1}}}"));
        launched = nextStarted();
        assertFalse(launched.hasExtra("uid"));
        assertEquals("at-u1", launched.getStringExtra("access_token"));

        // No activity resolves this intent, so the fallback outer link runs and the code is the
        // outer link's 33.
        assertEquals(33, entry("k-none", "{action_type:app,action_args:{action:'com.example.NONE',package:'com.example.none'},"
                + "fallback_type:outer_link,fallback_args:{url:'https://www.example.com/get'}}"));
        assertEquals("https://www.example.com/get", nextStarted().getDataString());
    }

    @Test
    public void downloadAsksThenStartsTheTaskAndPopupConfirms() throws Exception {
        String url = "https://www.example.com/files/game.apk";
        assertEquals(34, entry("k-dl", "{action_type:download,action_args:{url:'" + url + "',title:'下载游戏',"
                + "prompt:'<b>马上下载</b>',positive_text:'下载',negative_text:'取消'}}"));
        // Runs posted work so the confirm dialog is showing before it is read.
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The prompt's bold markup is rendered, so the message text holds no tags.
        assertEquals("马上下载", text(confirm, "m4399_ope_id_tv_message"));
        confirm.findViewById(ResUtil.viewId("m4399_id_tv_positive")).performClick();
        // A positive click dismisses the dialog and must leave exactly one task for the url.
        assertFalse(confirm.isShowing());
        DownloadManager.Request request = onlyTask(url);
        assertEquals(toast("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());

        // Done, but the file is gone: the player is told to open it.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A second handleAction on the same key sees the finished task and, after idle, toasts the
        // open-file hint.
        assertEquals(34, ActionDispatcher.handleAction("k-dl", null));
        idle();
        assertEquals(toast("m4399_download_toast_open_file"), ShadowToast.getTextOfLatestToast());

        // A popup with only a positive text still gives a dialog whose title and message come from
        // the action.
        assertEquals(35, entry("k-pop", "{action_type:popup,action_args:{title:'公告',prompt:'维护通知',positive_text:'知道了'}}"));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("公告", text(popup, "m4399_ope_id_tv_title"));
        assertEquals("维护通知", text(popup, "m4399_ope_id_tv_message"));
    }

    @Test
    public void boxDownloadFollowsTheRedirectThenAsksAndStarts() throws Exception {
        // The route answers with a redirect whose Location is the url the downloader must resolve.
        server.route("/box/latest", new StandInServer.Handler() {
            @Override
            public StandInServer.Reply handle(Map<String, String> p, Map<String, String> h) {
                return StandInServer.Reply.text(302, "").header("Location", "https://cdn.example.com/box-7.apk");
            }
        });
        AppDownloader.resolveDownloadUrl("https://m.gameapi.example/box/latest");
        // Polls with idle() at most 100 times until the resolved url is non-empty, so a stalled
        // resolution ends in the assertion below instead of looping forever.
        for (int i = 0; i < 100 && AppDownloader.getDownloadUrl().isEmpty(); i++) {
            idle();
        }
        assertEquals("https://cdn.example.com/box-7.apk", AppDownloader.getDownloadUrl());

        AppDownloader.showDownloadMessage(game, "下载盒子领礼包");
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("下载盒子领礼包", text(confirm, "m4399_ope_id_tv_message"));
        confirm.findViewById(ResUtil.viewId("m4399_id_tv_positive")).performClick();
        // With no task yet for the url, confirming starts one and toasts the pending hint.
        assertEquals(toast("m4399_download_toast_pending"), ShadowToast.getTextOfLatestToast());

        // Marking the task running makes the next call toast the running hint instead.
        shadowOf(onlyTask("https://cdn.example.com/box-7.apk")).setStatus(DownloadManager.STATUS_RUNNING);
        AppDownloader.showDownloadMessage(game, "下载盒子领礼包");
        idle();
        assertEquals(toast("m4399_download_toast_running"), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Fails unless exactly one task is queued and its URI is the url, then returns that task's
     * shadow request so a test can set its status.
     */
    private DownloadManager.Request onlyTask(String url) {
        DownloadManager manager = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor tasks = manager.query(new DownloadManager.Query());
        assertEquals(1, tasks.getCount());
        assertTrue(tasks.moveToFirst());
        assertEquals(url, tasks.getString(tasks.getColumnIndex(DownloadManager.COLUMN_URI)));
        return shadowOf(manager).getRequest(tasks.getLong(tasks.getColumnIndex(DownloadManager.COLUMN_ID)));
    }

    /**
     * Reads a string resource by name, so toasts are compared without hard-coding their text.
     */
    private static String toast(String name) {
        return ResUtil.getString(ResUtil.stringId(name));
    }

    /**
     * Text of the dialog's TextView found by its resource id name.
     */
    private static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResUtil.viewId(id))).getText().toString();
    }
}
