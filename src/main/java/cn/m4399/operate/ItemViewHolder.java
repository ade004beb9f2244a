package cn.m4399.operate;

import android.view.View;

/**
 * Holds the views of one list item; a {@link HolderAdapter} makes one per item view (through the
 * no-argument constructor) and binds it to each item the view shows.
 */
public abstract class ItemViewHolder<T> {

    protected abstract void initViews(View itemView);

    protected abstract void bind(int position, T data);
}
