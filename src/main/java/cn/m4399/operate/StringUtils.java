/*
 * Gives string checks, URL encoding, concatenation, resource formatting and clipboard copying. The
 * emptiness methods all rest on isEmpty, which reports whether any of its arguments is null or has
 * length 0.
 */
package cn.m4399.operate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class StringUtils {

    /**
     * True when any of the texts is null or empty.
     */
    public static boolean isEmpty(CharSequence... texts) {
        // Stops at the first null or empty text; called with no texts at all it returns false.
        for (CharSequence text : texts) {
            if (text == null || text.length() == 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isAllNotEmpty(CharSequence... texts) {
        // True only when every text is non-null and non-empty, so UserInfo.isValid needs both uid
        // and state; with no texts it is true.
        return !isEmpty(texts);
    }

    public static String format(int resId, Object... args) {
        return ResUtil.format(resId, args);
    }

    /**
     * URL-encodes the text as UTF-8; null gives "".
     */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Spaces become "+" and reserved characters become percent escapes, e.g. "a b&c" gives
            // "a+b%26c". UTF-8 is a charset every Java platform must support, so the catch should
            // not run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Concatenates the values as text.
     */
    public static String join(Object... values) {
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            // StringBuilder.append(Object) writes "null" for a null value, so join("a", 1, null)
            // gives "a1null".
            builder.append(value);
        }
        return builder.toString();
    }

    public static void copyToClipboard(String text) {
        ((ClipboardManager) AppContext.get().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
