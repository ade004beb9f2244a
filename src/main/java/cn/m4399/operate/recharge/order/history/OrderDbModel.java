/*
 * Carries one stored order between the database and the app: toBindArgs lists the fields as bind
 * values for a write, and fromCursor reads them back by column index. Both use the same nineteen
 * positions, from userId at 0 to deliverState at 18. Adding or moving a field means changing both
 * methods and the table together.
 */
package cn.m4399.operate.recharge.order.history;

import android.database.Cursor;

import androidx.annotation.NonNull;

/**
 * One row of the order history table; the fields follow the table's column order.
 */
public class OrderDbModel {

    /** status: the pay status codes of the flow. */
    static final int STATUS_SUCCESS = 0;
    /**
     * The state OrderHistory.add gives a new row; HistoryFragment shows it as processing.
     */
    static final int STATUS_PROCESSING = 2;
    /** deliverState: 0 delivered, 1 not delivered, 2 not known yet. */
    static final int DELIVER_DONE = 0;
    /**
     * Only rows in this state are sent to the delivery check.
     */
    static final int DELIVER_PENDING = 2;

    public String userId;
    public String userName;
    public String serverId;
    public String gameName;
    public String gameUnion;
    public int money;
    public String commodity;
    public String mark;
    public String passThrough;
    public int supportExcess;
    public String channelId;
    public int payable;
    public String payId;
    public String couponId;
    public String couponName;
    public int couponAmount;
    public String createAt;
    public int status;
    public int deliverState;

    Object[] toBindArgs() {
        return new Object[]{userId, userName, serverId, gameName, gameUnion, money, commodity, mark,
                passThrough, supportExcess, channelId, payable, payId, couponId, couponName, couponAmount,
                createAt, status, deliverState};
    }

    /**
     * The cursor must already sit on a row whose columns are in the toBindArgs order.
     */
    static OrderDbModel fromCursor(Cursor c) {
        OrderDbModel m = new OrderDbModel();
        m.userId = c.getString(0);
        m.userName = c.getString(1);
        m.serverId = c.getString(2);
        m.gameName = c.getString(3);
        m.gameUnion = c.getString(4);
        m.money = c.getInt(5);
        m.commodity = c.getString(6);
        m.mark = c.getString(7);
        m.passThrough = c.getString(8);
        m.supportExcess = c.getInt(9);
        m.channelId = c.getString(10);
        m.payable = c.getInt(11);
        m.payId = c.getString(12);
        m.couponId = c.getString(13);
        m.couponName = c.getString(14);
        m.couponAmount = c.getInt(15);
        m.createAt = c.getString(16);
        m.status = c.getInt(17);
        m.deliverState = c.getInt(18);
        return m;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the identifying and status fields are printed; the user and coupon fields are left
        // out.
        return "OrderDbModel{payId='" + payId + "', mark='" + mark + "', money=" + money
                + ", status=" + status + ", deliverState=" + deliverState + '}';
    }
}
