package cn.m4399.operate;

/**
 * Records statistics events (an event number and its data) in the SDK's log.
 */
public final class StatReporter {

    public static void report(int event) {
        report(event, "");
    }

    public static void report(int event, String data) {
        SdkLog.info("stat %d: %s", event, data);
    }
}
