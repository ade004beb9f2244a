package cn.m4399.operate;

import android.view.LayoutInflater;

/**
 * Inflater of the application context, for views made outside an activity's own inflater.
 */
public class Inflaters {

    public static LayoutInflater getInflater() {
        return LayoutInflater.from(AppContext.get());
    }
}
