// Stand-in for the Alipay SDK's result-status enum (only what PayResultParser reads).
package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK's result-status enum (the registry's Alipay SDK releases do not hold
 * it): only what PayResultParser calls, the canceled status with its code {@code a} and memo {@code b},
 * and the lookup by code {@link #a(int)}.
 */
public enum j {
    CANCELED(6001, "用户取消");

    public final int a;
    public final String b;

    j(int code, String memo) {
        this.a = code;
        this.b = memo;
    }

    /**
     * The status of this code; canceled is the only one here.
     */
    public static j a(int code) {
        return CANCELED;
    }
}
