package cn.m4399.operate;

import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An error report: what was being done, with what, and what went wrong. {@link #send()}
 * records it in the SDK's error log.
 */
public class ErrorReporter {

    private final Map<String, String> fields = new LinkedHashMap<>();

    public ErrorReporter action(String action) {
        return put("action", action);
    }

    public ErrorReporter intent(Intent intent) {
        return put("intent", intent.toUri(0));
    }

    public ErrorReporter error(Throwable e) {
        return put("error", Log.getStackTraceString(e));
    }

    public ErrorReporter source(String source) {
        return put("source", source);
    }

    public ErrorReporter request(String request) {
        return put("request", request);
    }

    public ErrorReporter content(String content) {
        return put("content", content);
    }

    public ErrorReporter code(int code) {
        return put("code", String.valueOf(code));
    }

    public void send() {
        SdkLog.error("error report %s", fields);
    }

    /**
     * Reports an exception caught in a category of work, under a tag.
     */
    public static void record(String category, String tag, Throwable e) {
        new ErrorReporter().action(category + "." + tag).error(e).send();
    }

    private ErrorReporter put(String key, String value) {
        fields.put(key, value);
        return this;
    }
}
