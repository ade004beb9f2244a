package cn.m4399.operate;

/**
 * Gets the result of an asynchronous job.
 */
public interface ResultCallback<T> {
    void onResult(Result<T> result);
}
