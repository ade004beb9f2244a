package cn.m4399.operate;

/**
 * What a single-player game hears from the SDK.
 */
public class SingleGame {

    /**
     * Told of goods delivered (or not) for an order paid earlier.
     */
    public interface OnDeliveringGoodsListener {
        void onDeliveringGoods(boolean delivered, String mark, String commodity);
    }
}
