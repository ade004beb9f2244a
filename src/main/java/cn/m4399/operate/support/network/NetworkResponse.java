package cn.m4399.operate.support.network;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * What came back: {@link #code()} is 0 when the request went through (whatever the HTTP status),
 * else Result.CODE_NETWORK_ERROR. Header names are matched without case.
 */
public class NetworkResponse {

    private final int code;
    private final byte[] body;
    private final Map<String, String> headers;

    NetworkResponse(int code, byte[] body, Map<String, String> headers) {
        this.code = code;
        this.body = body;
        this.headers = headers;
    }

    public int code() {
        return code;
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject json() {
        try {
            return new JSONObject(text());
        } catch (JSONException e) {
            return null;
        }
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @NonNull
    @Override
    public String toString() {
        return "NetworkResponse{code=" + code + ", length=" + body.length + '}';
    }
}
