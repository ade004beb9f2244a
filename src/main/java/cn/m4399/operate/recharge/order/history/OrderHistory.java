/*
 * Writes each submitted order into a local table and later checks the owed ones with the pay
 * server. add stores the order as processing with delivery pending. deliver collects this user's
 * pending rows, sends their pay ids in one request and passes each answered order to settle.
 * settle updates the row and the in-memory model, then tells the notifier and the listeners about
 * settled results. getOrders and deliver both filter by the signed-in user's uid.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.TextUtils;

import cn.m4399.operate.JsonResult;
import cn.m4399.operate.OperateCore;
import cn.m4399.operate.RechargeOrder;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SingleGame;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.recharge.coupon.Coupon;
import cn.m4399.operate.support.network.NetworkRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The submitted orders of this device, kept in OrderDbHelper's table, and the delivery step that
 * asks the pay server about orders whose goods are still owed.
 */
public class OrderHistory {

    private static final String DELIVERY_URL = "https://m.api.example/openapiv2/pay-delivery.html";
    /** Orders older than 20 days are dropped when the table is opened. */
    private static final int RETENTION_MILLIS = 20 * 24 * 3600 * 1000;

    private OrderDbHelper helper;

    OrderDbHelper helper() {
        // Created on first use, so nothing is built until an order is added, read or delivered;
        // later calls share this instance.
        if (helper == null) {
            helper = new OrderDbHelper("m4399_pay_orders.db", "pay_orders", RETENTION_MILLIS);
        }
        return helper;
    }

    /** Records a submitted order, processing and not delivered yet. */
    public void add(RechargeOrder order, String payId) {
        UserInfo user = OperateCore.getInstance().getUser();
        OrderDbModel m = new OrderDbModel();
        m.userId = user.uid;
        m.userName = user.name;
        m.serverId = user.server;
        m.gameName = OperateCore.getInstance().getConfig().name;
        m.gameUnion = RechargeManager.getInstance().getPayConfig().gameUnion;
        m.money = order.getAmount();
        m.commodity = order.getCommodity().getName();
        m.mark = order.order.mark();
        m.supportExcess = order.order.supportExcess() ? 1 : 0;
        m.channelId = order.getChannelId();
        m.payable = order.getPayable();
        m.payId = payId;
        // The coupon code goes into couponId, while couponName keeps the coupon's label.
        m.couponId = order.getCouponCode();
        Coupon coupon = order.getSelectedCoupon();
        m.couponName = coupon == null ? "" : coupon.label;
        m.couponAmount = coupon == null ? 0 : coupon.amount;
        m.createAt = String.valueOf(System.currentTimeMillis());
        // These two states make the row a candidate for deliver, which only picks rows still
        // pending delivery.
        m.status = OrderDbModel.STATUS_PROCESSING;
        m.deliverState = OrderDbModel.DELIVER_PENDING;
        helper().insertModel(m);
    }

    /** The signed-in user's orders, newest first. */
    public List<OrderDbModel> getOrders() {
        List<OrderDbModel> list = new ArrayList<>();
        String uid = OperateCore.getInstance().getUser().uid;
        for (OrderDbModel m : helper().queryAll()) {
            // Rows of other users on this device stay hidden; the order from queryAll is kept.
            if (TextUtils.equals(uid, m.userId)) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Asks pay-delivery.html about the user's orders still owed, stores the answers, tells of the
     * settled ones (notification and listeners), then calls back.
     */
    public void deliver(final List<SingleGame.OnDeliveringGoodsListener> listeners,
                        final ResultCallback<Void> callback) {
        final UserInfo user = OperateCore.getInstance().getUser();
        final List<OrderDbModel> owed = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (OrderDbModel m : helper().queryRetryable()) {
            if (m.deliverState == OrderDbModel.DELIVER_PENDING && TextUtils.equals(user.uid, m.userId)) {
                owed.add(m);
                // Pay ids are joined with commas, so a1 and b2 give a1,b2.
                ids.append(ids.length() == 0 ? "" : ",").append(m.payId);
            }
        }
        // When nothing is owed no request is sent, and the callback succeeds at once.
        if (owed.isEmpty()) {
            callback.onResult(Result.POSITIVE);
            return;
        }
        NetworkRequest.create().url(DELIVERY_URL)
                .param("uid", user.uid)
                .param("state", user.state)
                .param("porders", ids.toString())
                .enqueue(JsonResult.class, new ResultCallback<JsonResult>() {
                    @Override
                    public void onResult(Result<JsonResult> result) {
                        // A transport success with any code other than 200 is passed on as a
                        // failure, and no row changes.
                        if (!result.isSuccess() || result.code() != 200) {
                            callback.onResult(new Result<Void>(result, null));
                            return;
                        }
                        JSONObject orders = result.getData().getJson().optJSONObject("orders");
                        for (OrderDbModel m : owed) {
                            // Answers are keyed by pay id. An order missing from the answer keeps
                            // its row untouched, and a missing field keeps the current value, so
                            // an answer with only status 2 stores 2 with the old delivery state.
                            JSONObject o = orders.optJSONObject(m.payId);
                            if (o != null) {
                                settle(m, o.optInt("status", m.status), o.optInt("deliver", m.deliverState), listeners);
                            }
                        }
                        callback.onResult(Result.POSITIVE);
                    }
                });
    }

    private void settle(OrderDbModel m, int status, int deliverState,
                        List<SingleGame.OnDeliveringGoodsListener> listeners) {
        // The row is written before the model, so the stored state already matches when the
        // listeners run.
        helper().updateStatus(m.payId, status, deliverState);
        m.status = status;
        m.deliverState = deliverState;
        // Only a successful order with a known delivery result is announced. For example, status 0
        // with deliver 1 notifies and tells listeners false, while deliver 2 stays silent.
        if (status == OrderDbModel.STATUS_SUCCESS && deliverState != OrderDbModel.DELIVER_PENDING) {
            DeliveryNotifier.notifyDelivery(m);
            for (SingleGame.OnDeliveringGoodsListener l : listeners) {
                l.onDeliveringGoods(deliverState == OrderDbModel.DELIVER_DONE, m.mark, m.commodity);
            }
        }
    }
}
