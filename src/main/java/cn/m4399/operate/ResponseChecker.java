/*
 * Checks a response JSON against rules gathered by chained calls. expect records int values that
 * keys must hold, and require records keys that must be present and not null. check applies every
 * expected value first, in the order added, then every required key, and fails at the first broken
 * rule.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks a response JSON: fields with an expected int value, fields that must be present and not null.
 */
public class ResponseChecker {

    private final Map<String, Integer> expected = new LinkedHashMap<>();
    private final List<String> required = new ArrayList<>();

    public ResponseChecker expect(int value, String key) {
        expected.put(key, value);
        return this;
    }

    public ResponseChecker require(String... keys) {
        Collections.addAll(required, keys);
        return this;
    }

    public boolean check(JSONObject json) {
        for (Map.Entry<String, Integer> entry : expected.entrySet()) {
            // A missing key fails outright, because optInt would otherwise give 0 and pass an
            // expectation of 0; a numeric string such as "200" still matches 200.
            if (!json.has(entry.getKey()) || json.optInt(entry.getKey()) != entry.getValue()) {
                return false;
            }
        }
        for (String key : required) {
            // isNull is true both for an absent key and for an explicit JSON null, so either fails
            // the check.
            if (json.isNull(key)) {
                return false;
            }
        }
        return true;
    }
}
