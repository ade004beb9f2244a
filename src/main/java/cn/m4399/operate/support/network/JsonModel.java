package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * A model read from a response JSON by {@link NetworkRequest#enqueue}: both methods get the whole JSON.
 */
public interface JsonModel {

    void parse(JSONObject json);

    boolean isSuccess(int code, JSONObject json);
}
