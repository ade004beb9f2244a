/*
 * Adapts a caller's List to a list view, inflating one layout per new view and pairing it with a
 * holder made by reflection. getView stores the holder in the view's tag, so a recycled view keeps
 * its holder and is only rebound to the item at the new position.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows a list through item views of one layout, each bound by its own {@link ItemViewHolder}.
 */
public class HolderAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The caller's list itself is held, so changes to it show after notifyDataSetChanged.
     */
    private final List<T> items;
    private final Class<? extends ItemViewHolder<T>> holderClass;
    private final int layoutId;

    public HolderAdapter(AbsListView listView, List<T> items, Class<? extends ItemViewHolder<T>> holderClass,
                         int layoutId) {
        this.inflater = LayoutInflater.from(listView.getContext());
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemViewHolder<T> holder;
        if (view == null) {
            // With attachToRoot false the list view adds the view itself, while the parent still
            // supplies layout params.
            view = inflater.inflate(layoutId, parent, false);
            holder = ReflectUtil.newInstance(holderClass);
            holder.initViews(view);
            // Storing the holder as the tag is what lets the else branch skip initViews for a
            // recycled view.
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder<T>) view.getTag();
        }
        holder.bind(position, getItem(position));
        return view;
    }
}
