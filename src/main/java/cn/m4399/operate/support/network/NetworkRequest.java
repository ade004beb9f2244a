package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.ReflectUtil;
import cn.m4399.operate.ResUtil;
import cn.m4399.operate.Result;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.SdkLog;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ThreadPools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * A GET request with its parameters in the query string. When the system property
 * {@value #SERVER_PROPERTY} is set (e.g. http://127.0.0.1:8088), it replaces the scheme and host
 * of the URL; the path and query stay.
 */
public class NetworkRequest {

    public static final String SERVER_PROPERTY = "operate.server";

    /**
     * Code of a response that went through but is not JSON.
     */
    private static final int CODE_BAD_RESPONSE = 185;

    private String url;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    private NetworkRequest() {
    }

    /**
     * A request with the parameters common to the SDK's servers.
     */
    public static NetworkRequest create() {
        return new NetworkRequest().param("platform", "android");
    }

    /**
     * A request without common parameters.
     */
    public static NetworkRequest createRaw() {
        return new NetworkRequest();
    }

    public NetworkRequest url(String url) {
        this.url = url;
        return this;
    }

    public NetworkRequest params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public NetworkRequest param(String key, String value) {
        params.put(key, value);
        return this;
    }

    public NetworkRequest header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    Map<String, String> headers() {
        return headers;
    }

    /**
     * The URL requested: rewritten for {@value #SERVER_PROPERTY}, with the parameters.
     */
    public String getUrl() {
        StringBuilder target = new StringBuilder(rewrite(url));
        char separator = target.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, String> param : params.entrySet()) {
            target.append(separator).append(StringUtils.encode(param.getKey()))
                    .append('=').append(StringUtils.encode(param.getValue()));
            separator = '&';
        }
        return target.toString();
    }

    private static String rewrite(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    /**
     * A text of the request for error reports.
     */
    public String snapshot() {
        return "GET " + getUrl();
    }

    /**
     * Runs the request on this thread.
     */
    public NetworkResponse execute() {
        HttpURLConnection connection = null;
        try {
            connection = HttpMethod.GET.open(this);
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : connection.getHeaderFields().keySet()) {
                if (name != null) {
                    headers.put(name, connection.getHeaderField(name));
                }
            }
            return new NetworkResponse(0, body, headers);
        } catch (IOException | RuntimeException e) {
            SdkLog.warn("Request failed: %s, %s", snapshot(), e);
            return new NetworkResponse(Result.CODE_NETWORK_ERROR, new byte[0], Collections.<String, String>emptyMap());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs the request on the SDK's threads and gives the model read from the response JSON on
     * the main thread. The result's code is the JSON's "code" (0 without one), its message the
     * JSON's "message" or "msg", its success the model's isSuccess; the model is parsed when it
     * succeeds. A request that could not go through gives Result.CODE_NETWORK_ERROR.
     */
    public <T extends JsonModel> void enqueue(final Class<T> type, final ResultCallback<T> callback) {
        ThreadPools.executor().execute(new Runnable() {
            @Override
            public void run() {
                post(callback, toResult(type, execute()));
            }
        });
    }

    /**
     * Runs the request on the SDK's threads and gives the response on the main thread; a success
     * when it went through.
     */
    public void fetchRaw(final ResultCallback<NetworkResponse> callback) {
        ThreadPools.executor().execute(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response = execute();
                post(callback, response.code() == 0 ? new Result<>(Result.CODE_SUCCESS, response)
                        : new Result<>(Result.CODE_NETWORK_ERROR, false, networkErrorMessage(), response));
            }
        });
    }

    private static <T extends JsonModel> Result<T> toResult(Class<T> type, NetworkResponse response) {
        T model = ReflectUtil.newInstance(type);
        if (response.code() != 0) {
            return new Result<>(Result.CODE_NETWORK_ERROR, false, networkErrorMessage(), model);
        }
        JSONObject json = response.json();
        if (json == null) {
            return new Result<>(CODE_BAD_RESPONSE, false, ResUtil.stringId("m4399_network_error_bad_response"), model);
        }
        int code = json.optInt("code", 0);
        String message = json.optString("message", json.optString("msg", ""));
        boolean success = model.isSuccess(code, json);
        if (success) {
            model.parse(json);
        }
        return new Result<>(code, success, message, model);
    }

    private static int networkErrorMessage() {
        return ResUtil.stringId("m4399_login_volley_network_error");
    }

    private static <T> void post(final ResultCallback<T> callback, final Result<T> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
