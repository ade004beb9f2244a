/*
 * Represents one payment channel entry shown as a chip or a list row, built from a PayChannel and
 * sorted by rank. addLeaf can group further leaf channels under the same entry. The entry counts
 * as supported if the current order accepts any of its grouped ids. It counts as maintained only
 * if its own channel and every added leaf are maintained.
 */
package cn.m4399.operate.recharge.channel.inflate;

import static cn.m4399.operate.ResourceUtils.getViewId;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.PayChannel;
import cn.m4399.operate.recharge.RechargeManager;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.HashSet;
import java.util.Set;

class ChannelRank extends ChipItem implements Comparable<ChannelRank> {
    public final String name;
    public final int rank;
    public final String iconUrl;
    public final String hint;
    final boolean defaultSelected;
    private final String channelId;
    // Own ID plus the IDs of added leaf channels.
    private final Set<String> channelIds = new HashSet<>();

    boolean maintained;

    public ChannelRank(PayChannel info, String selected) {
        this.channelId = info.id;
        this.channelIds.add(channelId);
        this.name = info.name;
        this.iconUrl = info.iconUrl;
        this.rank = info.rank;
        this.hint = info.hint;
        this.maintained = info.maintained;
        // This is true only when selected equals this channel's id. A null selected gives false.
        this.defaultSelected = channelId.equals(selected);
    }

    private boolean isSupportedId(String channelId) {
        return RechargeManager.getInstance().getCurrentOrder().isChannelAvailable(channelId);
    }

    @Override
    public int compareTo(@NonNull ChannelRank o) {
        // Sorting puts lower rank values first.
        return this.rank - o.rank;
    }

    /**
     * With only its own id in the set, this returns that id. Once leaves are added, HashSet
     * iteration order decides which id comes back, so it may not be the entry's own id.
     */
    public String getLeafId() {
        return this.channelIds.iterator().next();
    }

    @Override
    protected void bindView(View chipRoot) {
        TextView name = chipRoot.findViewById(getViewId("chip_name"));
        name.setText(this.name);

        NetworkImageView ico = chipRoot.findViewById(getViewId("chip_ico"));
        ico.setImageUrl(iconUrl);
    }

    public void addLeaf(PayChannel leaf) {
        channelIds.add(leaf.id);
        // The flag is ANDed with each leaf's flag. A single leaf that is not maintained clears it
        // for good, because nothing sets it back to true.
        maintained = maintained && leaf.maintained;
    }

    public boolean isMaintained() {
        return maintained;
    }

    public boolean containsLeaf(String channelId) {
        return channelIds.contains(channelId);
    }

    /**
     * The set always contains the entry's own id from the constructor, so at least one id is
     * checked. Each check asks the current order held by RechargeManager at the time of the call.
     */
    public boolean isSupported() {
        for (String channelId : channelIds) {
            if (isSupportedId(channelId)) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    @Override
    public String toString() {
        // The string includes isSupported, so building it reads the current order from the
        // singleton.
        return "ChannelRank{" +
                "id='" + channelId + '\'' +
                ", name='" + name + '\'' +
                ", url='" + iconUrl + '\'' +
                ", rank=" + rank +
                ", inMtState=" + maintained +
                ", supported=" + isSupported() +
                ", defaultOne=" + defaultSelected +
                ", leaves=" + channelIds +
                '}';
    }
}
