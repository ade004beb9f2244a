package cn.m4399.operate;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import java.util.List;

/**
 * A {@link HolderAdapter} whose item views show an enabled and a selected state. An item is
 * enabled when the enabled filter accepts it (all are without a filter); disabled items cannot be
 * clicked. An item is selected when the selected filter accepts it, or, without that filter, when
 * it is at the position last given to {@link #setSelected(int)}.
 */
public class SelectableAdapter<H extends ItemViewHolder<T>, T> extends HolderAdapter<T> {
    private int selected = -1;
    private Filter<T> enabledFilter;
    private Filter<T> selectedFilter;

    public SelectableAdapter(AbsListView listView, List<T> items, Class<H> holderClass, int layoutId) {
        super(listView, items, holderClass, layoutId);
    }

    /**
     * Selects the position and redraws the items (which also re-applies the filters).
     */
    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setEnabledFilter(Filter<T> filter) {
        enabledFilter = filter;
        notifyDataSetChanged();
    }

    public void setSelectedFilter(Filter<T> filter) {
        selectedFilter = filter;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return enabledFilter == null;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabledFilter == null || enabledFilter.test(getItem(position));
    }

    private boolean isSelected(int position) {
        return selectedFilter != null ? selectedFilter.test(getItem(position)) : position == selected;
    }

    /**
     * The list resets the selected state of its own children while laying them out, so each item
     * view sits in a plain frame and keeps its states.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout frame = (FrameLayout) convertView;
        if (frame == null) {
            frame = new FrameLayout(parent.getContext());
        }
        View item = super.getView(position, frame.getChildCount() > 0 ? frame.getChildAt(0) : null, frame);
        if (item.getParent() == null) {
            frame.addView(item);
        }
        item.setEnabled(isEnabled(position));
        item.setSelected(isSelected(position));
        return frame;
    }
}
