package cn.m4399.operate;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析官方结果
 */
public final class PayResultParser {

    public static final String RESULT_STATUS = "resultStatus";
    public static final String MEMO = "memo";
    public static final String RESULT = "result";

    /**
     * Parse a "key={value};key={value}" pay result string.
     * Falls back to a canceled result when parsing fails.
     *
     * @param result origin pay result.
     * @return formatted pay result.
     */
    public static Map<String, String> parseResult(final String result) {
        Map<String, String> resultMap = createCanceledResult();
        try {
            resultMap = parseKeyValues(result);
        } catch (Throwable e) {
            ErrorReporter.record("biz", "FormatResultEx", e);
        }
        return resultMap;
    }

    private static Map<String, String> parseKeyValues(String result) {
        String[] kvs = result.split(";");
        Map<String, String> pairs = new HashMap<String, String>();
        for (String kv : kvs) {
            String key = kv.substring(0, kv.indexOf("={"));
            String vkey = key + "={";
            String value = kv.substring(kv.indexOf(vkey) + vkey.length(), kv.lastIndexOf("}"));
            pairs.put(key, value);
        }

        return pairs;
    }

    private static String extractBlock(String result, String symbol) {
        String k = symbol + "={";
        return result.substring(result.indexOf(k) + k.length(), result.lastIndexOf("}"));
    }

    /**
     * Package a {@link Map} data, as the pay result.
     *
     * @return canceled result.
     */
    private static Map<String, String> createCanceledResult() {
        com.alipay.sdk.app.j status = com.alipay.sdk.app.j.a(com.alipay.sdk.app.j.CANCELED.a);

        Map<String, String> resultMap = new HashMap<String, String>();
        resultMap.put(RESULT_STATUS, Integer.toString(status.a));
        resultMap.put(MEMO, status.b);
        resultMap.put(RESULT, "");

        return resultMap;
    }
}
