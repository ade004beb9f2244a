/*
 * Carries a job's outcome: a code, a success flag, an optional message and typed data. A message
 * can be given as text or as a string resource id. The text wins when it is set, and the id is
 * resolved only when message() is read. The shared constants give ready answers with no message,
 * so shouldPrompt is false for them.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * The outcome of a job: a code, whether it succeeded, a message and the data.
 * A message given as a string resource id is looked up when it is read.
 */
public class Result<T> {

    /**
     * Code 0 is the one that the (code, data) constructor counts as success.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_NETWORK_ERROR = 188;

    /**
     * Both shared results carry an empty message, so they never prompt; NEGATIVE uses code 1.
     */
    public static final Result<Void> POSITIVE = new Result<>(CODE_SUCCESS, true, "");
    public static final Result<Void> NEGATIVE = new Result<>(1, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final int messageResId;
    private final T data;

    /**
     * Exactly one of message and messageResId is meant to carry the text: constructors taking an
     * id pass a null message so message() falls through to the resource.
     */
    private Result(int code, boolean success, String message, int messageResId, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.messageResId = messageResId;
        this.data = data;
    }

    public Result(int code, boolean success, String message) {
        this(code, success, message, 0, null);
    }

    public Result(int code, boolean success, int messageResId) {
        this(code, success, null, messageResId, null);
    }

    public Result(int code, boolean success, String message, T data) {
        this(code, success, message, 0, data);
    }

    public Result(int code, boolean success, int messageResId, T data) {
        this(code, success, null, messageResId, data);
    }

    /**
     * Success follows from the code alone: new Result<>(188, data) is a failure, isNetworkError is
     * true, and its empty message gives shouldPrompt false.
     */
    public Result(int code, T data) {
        this(code, code == CODE_SUCCESS, "", 0, data);
    }

    /**
     * Keeps the other result's code, flag and message while swapping in new data, for passing an
     * outcome on with a different data type.
     */
    public Result(Result<?> other, T data) {
        this(other.code, other.success, other.message, other.messageResId, data);
    }

    public int code() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String message() {
        if (message != null) {
            return message;
        }
        // A resource id of 0 means no message, and gives an empty string instead of a failed
        // lookup.
        return messageResId == 0 ? "" : ResUtil.getString(messageResId);
    }

    public T getData() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    /**
     * Prompts only when there is text, whether given directly or through a non-zero resource id.
     */
    public boolean shouldPrompt() {
        return !StringUtils.isEmpty(message());
    }

    @NonNull
    @Override
    public String toString() {
        return "Result{code=" + code + ", success=" + success + ", message='" + message() + "', data=" + data + '}';
    }
}
