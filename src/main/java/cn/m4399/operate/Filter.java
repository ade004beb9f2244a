package cn.m4399.operate;

/**
 * Picks items.
 */
public interface Filter<T> {
    boolean test(T t);
}
