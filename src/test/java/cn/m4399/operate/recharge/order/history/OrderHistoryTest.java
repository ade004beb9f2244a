/*
 * Checks the order history store and its delivery pass. One test writes rows through OrderDbHelper
 * and reads them back by mark, by status, as retryable and in full; the other stores an order the
 * server has marked paid and one left unpaid, runs deliver, and checks the listener, each row's
 * deliver state and the notification. The server, game, newOrder and until come from PayCase.
 */
package cn.m4399.operate.recharge.order.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import cn.m4399.operate.Result;
import cn.m4399.operate.recharge.PayCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryTest extends PayCase {

    @Test
    public void insertQueryUpdate() {
        OrderDbHelper db = new OrderHistory().helper();
        // A mark with an apostrophe checks that marks are stored and matched intact; the row read
        // back has the same bind arguments as the one inserted.
        OrderDbModel quoted = model("P1", "it's");
        db.insertModel(quoted);
        db.insertModel(model("P2", "m2"));
        assertArrayEquals(quoted.toBindArgs(), db.queryByMark("it's")[0].toBindArgs());
        assertEquals(1, db.queryByMark("it's").length);

        // The arguments are pay id, status 3 and deliver state 1; afterwards P1 is found by status
        // 3 with deliver state 1, and only P2, still in its starting state, is retryable.
        db.updateStatus("P1", 3, 1);
        assertEquals("P1", db.queryByStatus(3)[0].payId);
        assertEquals(1, db.queryByMark("it's")[0].deliverState);
        assertEquals("P2", db.queryRetryable()[0].payId);
        assertEquals(2, db.queryAll().length);
    }

    @Test
    public void deliveryTellsListenersAndNotifies() throws Exception {
        OrderHistory history = new OrderHistory();
        String paid = newOrder();
        server.markPaid(paid);
        history.helper().insertModel(model(paid, "m9"));
        history.helper().insertModel(model(newOrder(), "m10"));
        List<String> told = new ArrayList<>();
        List<Result<Void>> done = new ArrayList<>();
        // The listener gets delivered, mark and commodity; "truem960元宝" is true + m9 + 60元宝, so
        // only the paid order is reported.
        history.deliver(Collections.singletonList((delivered, mark, commodity) -> told.add(delivered + mark + commodity)),
                done::add);
        // deliver finishes asynchronously; until waits for its result callback.
        until(() -> !done.isEmpty());

        assertEquals(Collections.singletonList("truem960元宝"), told);
        // The delivery route answers deliver 0 for a paid order and 2 for an unpaid one, and these
        // values end up in each row's deliverState.
        assertEquals(0, history.helper().queryByMark("m9")[0].deliverState);
        assertEquals(2, history.helper().queryByMark("m10")[0].deliverState);
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("充值到账", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title"));
    }

    /**
     * Each row starts as processing and pending delivery, for user u1 at 6 yuan; createAt is the
     * current time in milliseconds as text.
     */
    private static OrderDbModel model(String payId, String mark) {
        OrderDbModel m = new OrderDbModel();
        m.userId = "u1";
        m.mark = mark;
        m.commodity = "60元宝";
        m.payId = payId;
        m.money = 6;
        m.createAt = String.valueOf(System.currentTimeMillis());
        m.status = OrderDbModel.STATUS_PROCESSING;
        m.deliverState = OrderDbModel.DELIVER_PENDING;
        return m;
    }
}
