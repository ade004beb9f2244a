package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One pay channel of the pay config. Channels of equal rank show as one entry (carrier cards).
 */
public class PayChannel {
    public final String id;
    public final String name;
    public final String description;
    public final String iconUrl;
    public final int rank;
    public final String hint;
    public final boolean maintained;
    public final String title;
    /** Seconds the result of a pay on this channel is polled for. */
    public final int timeout;
    private final List<Integer> amounts = new ArrayList<>();
    private final boolean excess;

    PayChannel(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("desc");
        iconUrl = json.optString("icon");
        rank = json.optInt("rank");
        hint = json.optString("hint");
        maintained = json.optInt("maintained") == 1;
        title = json.optString("title", name);
        timeout = json.optInt("timeout", 60);
        excess = json.optInt("excess") == 1;
        JSONArray list = json.optJSONArray("amounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            amounts.add(list.optInt(i));
        }
    }

    /**
     * True when the channel takes only the amounts of {@link #getAmounts()} (cards).
     */
    public boolean isFixedAmount() {
        return !amounts.isEmpty();
    }

    public List<Integer> getAmounts() {
        return amounts;
    }

    /**
     * True when the channel may take more than the order's money.
     */
    public boolean supportExcess() {
        return excess;
    }

    /**
     * True when an amount can be paid on this channel, more being allowed when excess is.
     */
    boolean takes(int amount, boolean orderExcess) {
        if (!isFixedAmount()) {
            return true;
        }
        for (int value : amounts) {
            if (value == amount || (value > amount && orderExcess && excess)) {
                return true;
            }
        }
        return false;
    }
}
