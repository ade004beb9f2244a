package cn.m4399.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs ExampleGame under Robolectric against the stand-in server, playing the player's part:
 * {@code mvn -B test -Pexample -Dtest=ExampleGameRun}. The stand-in keeps the order unpaid, so the
 * SDK polls until the channel's timeout and reports the order as processing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

    @Test
    public void rechargeFromStartToListener() throws Exception {
        StandInServer server = new StandInServer().start().use().addUser("10001", "state-10001");
        try {
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            game.buy();
            Intent page = null;
            while (page == null) {
                step();
                page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            RechargeActivity pay = Robolectric.buildActivity(RechargeActivity.class, page).setup().get();
            System.out.println("[ExampleGame] the pay page is shown; the player confirms it");
            pay.findViewById(id(pay, "m4399_pay_tv_confirm")).performClick();
            while (pay.findViewById(id(pay, "m4399_pay_status_title")) == null) {
                step();
            }
            System.out.println("[ExampleGame] status page: " + text(pay, "m4399_pay_status_title") + " / "
                    + text(pay, "m4399_pay_status_details"));
            pay.onBackPressed();
        } finally {
            server.stop();
        }
    }

    /** A moment of the player's time: network answers arrive, the SDK's clock moves on. */
    private static void step() throws InterruptedException {
        Thread.sleep(15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static String text(Activity activity, String name) {
        return String.valueOf(((TextView) activity.findViewById(id(activity, name))).getText());
    }
}
