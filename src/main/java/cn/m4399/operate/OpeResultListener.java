package cn.m4399.operate;

/**
 * What the game hears back from the SDK: a code and a message.
 */
public interface OpeResultListener {
    void onResult(int code, String message);
}
