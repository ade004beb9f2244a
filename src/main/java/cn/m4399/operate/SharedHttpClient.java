/*
 * Lazily builds one process-wide Apache DefaultHttpClient with fixed protocol, timeout and pool
 * settings, and shares it through getInstance. The static instance stays null until the first
 * getInstance call. getInstance tries a thread-safe pooled connection manager with http and https
 * schemes, and uses the client's own default manager if that setup throws. The public execute runs
 * a request and rethrows failures unchecked. shutdown and reset clear the instance so the next
 * getInstance builds a new client.
 */
package cn.m4399.operate;

import android.os.Build;

import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

/**
 * A shared Http client used in m4399 operate sdk project.
 * <br/><br/>
 */
public final class SharedHttpClient {

    /**
     * Package-private and static; shutdown and reset set it back to null.
     */
    static SharedHttpClient instance = null;
    final DefaultHttpClient client;

    /**
     * Sent as the User-Agent header of every request.
     */
    public final static String USER_AGENT = "msp";

    private SharedHttpClient(ClientConnectionManager man, HttpParams params) {
        this.client = new DefaultHttpClient(man, params);
    }

    // Fallback when the connection manager cannot be set up.
    private SharedHttpClient(HttpParams params) {
        // Without a manager argument, DefaultHttpClient creates its own default connection
        // manager.
        this.client = new DefaultHttpClient(params);
    }

    public static SharedHttpClient getInstance() {
        // Settings apply only on the first build; later calls return the existing client
        // unchanged.
        if (SharedHttpClient.instance == null) {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setStaleCheckingEnabled(params, true);
            // Expect-continue is turned off both by this raw key and by setUseExpectContinue
            // below.
            params.setBooleanParameter("http.protocol.expect-continue", false);
            // The pool allows 50 connections in total and at most 30 to any single route.
            ConnManagerParams.setMaxTotalConnections(params, 50);
            ConnManagerParams.setMaxConnectionsPerRoute(
                    params, new ConnPerRouteBean(30));
            // Waits at most 1000 ms for a free pooled connection.
            ConnManagerParams.setTimeout(params, 1000);
            // Allows 20 s to connect and 30 s between reads.
            HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 16 * 1024);
            HttpProtocolParams.setUseExpectContinue(params, false);
            HttpClientParams.setRedirecting(params, true);
            HttpClientParams.setAuthenticating(params, false);
            HttpProtocolParams.setUserAgent(params, USER_AGENT);
            try {
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                // Strict verification requires the certificate to match the host name exactly.
                sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                Scheme sch_https = new Scheme("https", sslFactory, 443);
                Scheme sch_http = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(sch_https);
                registry.register(sch_http);
                // Lets concurrent requests share the pool configured above.
                ThreadSafeClientConnManager man = new ThreadSafeClientConnManager(params, registry);

                SharedHttpClient.instance = new SharedHttpClient(man, params);

            } catch (Exception e) {
                // Any failure in scheme or manager setup falls back to a client without the custom
                // pool.
                SharedHttpClient.instance = new SharedHttpClient(params);
            }

        }

        return SharedHttpClient.instance;
    }

    // -------------------- execute method --------------------
    private <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler) throws Exception {
        // The private execute helpers wrap any failure in a checked Exception whose cause is the
        // original.
        T result = null;
        try {
            result = this.client.execute(target, request, responseHandler);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return result;
    }

    private <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws Exception {
        T result = null;
        try {
            result = this.client.execute(target, request, responseHandler, context);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return result;

    }

    private <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws Exception {
        T result = null;
        try {
            result = this.client.execute(request, responseHandler);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return result;
    }

    private <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context) throws Exception {
        T result = null;
        try {
            result = this.client.execute(request, responseHandler, context);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return result;
    }

    public final HttpResponse execute(HttpUriRequest request) {
        try {
            // Failures such as IOException propagate unchanged and unchecked. As with any
            // HttpClient response, the entity must be consumed to return the connection to the
            // pool.
            return this.client.execute(request);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    private HttpResponse execute(HttpHost target, HttpRequest request) throws Exception {
        HttpResponse rsp = null;
        try {
            rsp = this.client.execute(target, request);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return rsp;
    }

    private HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws Exception {
        HttpResponse rsp = null;
        try {
            rsp = this.client.execute(target, request, context);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return rsp;
    }

    private HttpResponse execute(HttpUriRequest request, HttpContext context) throws Exception {
        HttpResponse rsp = null;
        try {
            rsp = this.client.execute(request, context);
        } catch (Exception e) {
            throw new Exception(e);
        }

        return rsp;
    }

    // -------------------- others --------------------
    private static SharedHttpClient currentInstance() {
        return SharedHttpClient.instance;
    }

    private static void reset() {
        SharedHttpClient.instance = null;
    }

    private void closeIdleConnections() {
        // First closes connections the server expired, then, on Gingerbread or later, connections
        // idle for more than 30 minutes.
        ClientConnectionManager man = this.client.getConnectionManager();
        if (man != null) {
            man.closeExpiredConnections();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                man.closeIdleConnections(30, TimeUnit.MINUTES);
        }
    }

    private void shutdown() {
        ClientConnectionManager man = this.client.getConnectionManager();
        if (man != null) {
            // Closes every pooled connection; clearing instance makes the next getInstance build a
            // new client.
            man.shutdown();
            SharedHttpClient.instance = null;
        }
    }

    private HttpParams getParams() {
        return this.client.getParams();
    }

    private ClientConnectionManager getConnectionManager() {
        return this.client.getConnectionManager();
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so checked exceptions escape without a throws
        // clause.
        throw (T) thrown;
    }
}
