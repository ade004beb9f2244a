/*
 * Each constant's name is the HTTP verb set on the connection, and the URL comes from the
 * request's getUrl, so parameters and any server rewrite are already in it.
 */
package cn.m4399.operate.support.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Opens (does not connect) a connection for a request, with its headers and timeouts.
 */
public enum HttpMethod {
    GET, HEAD;

    /**
     * Connecting may wait up to 10 s and each read up to 15 s; a timeout reaches the caller as an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;

    public HttpURLConnection open(NetworkRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setRequestMethod(name());
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }
}
