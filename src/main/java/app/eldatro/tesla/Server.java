/*
 * Runs Fleet API calls off the main thread. execute lazily creates two Volley queues (a plain one,
 * and one that trusts a bundled CA for a local command proxy) plus a single consumer thread, then
 * enqueues the call. The consumer handles calls one at a time: executeSync either serves a cached
 * reply under half a second old, or picks a DirectCaller or ProxyCaller based on USE_PROXY, blocks
 * on the Volley future, and normalises the result to {"status", "response"}. It also stores any
 * returned tokens and caches the reply by URL. Replies and errors reach the call's serverListener
 * on the main looper.
 */
package app.eldatro.tesla;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {
    RequestQueue volleyQueue = null;
    RequestQueue sslVolleyQueue = null;

    Consumer consumer = null;

    // cache: url -> (timestamp, json)
    private final Map<String, Pair<Long, JSONObject>> cache = new HashMap<>();

    /**
     * When true, every call that misses the cache reports status -1 with "Fake server error" and
     * makes no network request.
     */
    boolean FAKE_SERVER_ERROR = false;
    /**
     * Chooses ProxyCaller, which sends everything to the backend, instead of DirectCaller for
     * every call.
     */
    boolean USE_PROXY = false;

    /**
     * Both callbacks run on the main thread. An HTTP error with a JSON body still arrives through
     * onResponse, packed with its HTTP status; onError gets -1 for local failures and
     * NO_INTERNET_CONNECTION when the error has no parseable body.
     */
    public interface Listener {
        void onResponse(JSONObject response);
        void onError(int status, String error);
    }

    /**
     * Handles queued calls one at a time in FIFO order. Because only this thread runs executeSync,
     * the cache is only ever read and written from here.
     */
    class Consumer extends Thread {
        public BlockingQueue<TeslaFleetAPI.APICall> requestQueue;
        Context context;

        public Consumer(Context c) {
            requestQueue = new LinkedBlockingQueue<>();
            context = c;
        }

        public void run() {
            // take blocks while the queue is empty. Any exception, including an interrupt, is
            // logged and the loop carries on, so the thread never ends.
            while (true) {
                try {
                    executeSync(context, requestQueue.take());
                }
                catch (Exception e) {
                    System.out.println("Error (on our server): " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a keystore holding the single CA from Utils, a TLS context whose trust managers use
     * it, and a HurlStack that applies that context and a localhost-only host check to each
     * connection. Any failure is logged and null is returned.
     */
    public HurlStack createCaCertificate() {
        InputStream caInput = new ByteArrayInputStream(Utils.getCaCertificateString().getBytes());
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
            // Loading with null initialises an empty keystore; setCertificateEntry throws on a
            // keystore that has not been loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);
            caInput.close();

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    // The cast requires an https URL; a plain http connection would throw here.
                    HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) super.createConnection(url);
                    httpsUrlConnection.setSSLSocketFactory(sslSocketFactory);
                    httpsUrlConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            // The CA cert is trusted only for the command proxy on this device
                            return s.equals("localhost");
                        }
                    });
                    return httpsUrlConnection;
                }
            };

        } catch (Exception e) {
            System.out.println("Error during setting CA certificate: " + e.getMessage());
        }
        return null;
    }

    /**
     * The queues and the consumer are created on first use, and the consumer keeps this first
     * context for all later calls. The method returns at once; the result comes later through the
     * listener.
     */
    public void execute(Context context, TeslaFleetAPI.APICall request) {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(context);
        }

        if (sslVolleyQueue == null) {
            HurlStack stack = createCaCertificate();
            sslVolleyQueue = Volley.newRequestQueue(context, stack);
        }

        if (consumer == null) {
            consumer = new Consumer(context);
            consumer.start();
        }

        consumer.requestQueue.add(request);
    }


    private void executeSync(Context context, TeslaFleetAPI.APICall request) {
        var caller = USE_PROXY ? new ProxyCaller(request) : new DirectCaller(request);

        // The cache key is the caller's URL. For ProxyCaller that URL includes the tokens and
        // expiry, so a cached entry only matches while those values are unchanged. Example: a
        // reply cached at t=1000 ms is reused at t=1400 but not at t=1500.
        var data = cache.get(caller.getUrl(context));
        // if we have less than .5sec old data, we use it
        if (data != null) {
            if (System.currentTimeMillis() < data.first + 500) {
                onMainThread(() -> request.serverListener.onResponse(data.second));
                return;
            }
        }

        if (FAKE_SERVER_ERROR) {
            onMainThread(() -> request.serverListener.onError(-1, "Fake server error"));
            return;
        }

        // the proxy url carries the tokens, so only the command url is logged
        System.out.println("Server call: " + request.url);
        // call only enqueues the request; out.get then blocks this consumer thread until Volley
        // either delivers a reply or fails under the caller's timeout policy.
        RequestFuture<JSONObject> out = caller.call(context);

        JSONObject response = null;
        try {
            response = out.get();
            // Proxy and demo backend replies are passed through unchanged, so listeners see the
            // same status/response shape on every path.
            if (!USE_PROXY && !Storage.Account.getAccessToken(context).equals("DEMO")) {
                // direct responses are not wrapped in {"status": xxx, "response": {...}}
                response = packResponse(TeslaFleetAPI.Response.OK, response);
            }
        } catch (InterruptedException e) {
            onMainThread(() -> request.serverListener.onError(-1, e.getMessage()));
            System.out.println("Error in response processing: " + e.getMessage());
            return;
        } catch (ExecutionException e) {
            try {
                // RequestFuture wraps the VolleyError as the cause. If there is no HTTP response
                // or the body is not JSON, parsing throws and the call is reported as having no
                // connection.
                response = parseVolleyError((VolleyError) e.getCause());
            } catch (Exception ee) {
                onMainThread(() -> request.serverListener.onError(TeslaFleetAPI.Response.NO_INTERNET_CONNECTION, e.getMessage()));
                System.out.println("Error (on our server): " + e.getMessage());
                return;
            }
        } catch (JSONException e) {
            onMainThread(() -> request.serverListener.onError(-1, e.getMessage()));
            System.out.println("Error in response processing: " + e.getMessage());
            return;
        }
        try {
            // store refreshed tokens if the server sent them
            if (response != null) {
                if (response.has("new_tokens")) {
                    var newTokens = response.getJSONObject("new_tokens");
                    // Expiry is now plus expires_in seconds; for example, 3600 gives now +
                    // 3,600,000 ms. A missing expires_in counts as 0, which stores an expiry of
                    // now, so the next direct call refreshes first.
                    TeslaFleetAPI.storeTokens(context, newTokens.optString("access_token"), newTokens.optString("refresh_token"), System.currentTimeMillis() + newTokens.optLong("expires_in") * 1000);
                }
            }

            // Packed HTTP error replies are cached as well, so a repeat within half a second gets
            // the same error status.
            cache.put(caller.getUrl(context), new Pair<>(System.currentTimeMillis(), response));
            // The lambda needs an effectively final copy of the reassigned response.
            JSONObject finalResponse = response;
            onMainThread(() -> request.serverListener.onResponse(finalResponse));
            // Replies that carry tokens are logged only as a marker, not printed.
            System.out.println("Response: " + (response != null && response.has("new_tokens") ? "(contains new tokens)" : response));

        } catch (Exception e) {
            onMainThread(() -> request.serverListener.onError(-1, e.getMessage()));
            System.out.println("Error during parsing response: " + e.getMessage());
        }
    }

    /**
     * Parse the volley error and return the JSONObject containing the response and status code.
     */
    public JSONObject parseVolleyError(VolleyError volleyError) throws Exception {
        // networkResponse is null for errors that got no HTTP reply, which makes this throw; the
        // callers catch that.
        String jsonString = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);

        // Return the packed response with the correct status code
        return packResponse(volleyError.networkResponse.statusCode, new JSONObject(jsonString));
    }

    /**
     * Builds the {"status": int, "response": object} shape shared by direct replies, HTTP errors
     * and failed refreshes.
     */
    private JSONObject packResponse(int status, JSONObject response) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("status", status);
        out.put("response", response);
        return out;
    }

    /**
     * Posting to the main looper lets listeners touch UI state; a new Handler is created for each
     * post.
     */
    private void onMainThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    private class DirectCaller extends Caller {

        DirectCaller(TeslaFleetAPI.APICall request) {
            super(request);
        }

        @Override
        String getUrl(Context context) {
            // in demo mode every call goes through the demo backend
            if (Storage.Account.getAccessToken(context).equals("DEMO")) {
                return "https://app-backend.example/oauth/demo?command_url=" + Uri.encode(request.url) + "&access_token=" + "DEMO";
            }
            return request.url;
        }

        @Override
        RequestFuture<JSONObject> call(Context context) {
            // The token counts as expired five minutes (300,000 ms) before its stored expiry; for
            // example, an expiry of 1,000,000 triggers a refresh once now exceeds 700,000. A
            // failed refresh is only logged, and the request still goes out.
            if (!Storage.Account.getAccessToken(context).equals("DEMO") && System.currentTimeMillis() > Storage.Account.getAccessTokenExpiry(context) - 5 * 60 * 1000) {
                System.out.println("Access token is expired, going to refresh it");
                try {
                    JSONObject response = refreshAccessToken(context);
                    if (response.getInt("status") != TeslaFleetAPI.Response.OK) {
                        System.out.println("Failed to refresh access token");
                    } else {
                        System.out.println("Access token refreshed successfully");
                        JSONObject tokens = response.getJSONObject("response");
                        TeslaFleetAPI.storeTokens(context, tokens.getString("access_token"), tokens.getString("refresh_token"), System.currentTimeMillis() + tokens.getLong("expires_in") * 1000);
                    }
                } catch (JSONException e) {
                    System.out.println("Failed to refresh access token");
                }
            }

            return makeRequest(context);
        }

        /**
         * Sends a blocking GET on the plain queue from the consumer thread, relying on execute
         * having created volleyQueue already. On success it returns the backend's JSON unchanged,
         * which call then reads for "status" and "response"; on failure it returns a packed error
         * with -1 or the HTTP status.
         */
        private JSONObject refreshAccessToken(Context context) throws JSONException {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            var accessToken = Storage.Account.getAccessToken(context);
            var refreshToken = Storage.Account.getRefreshToken(context);
            String url = "";
            try {
                url = "https://app-backend.example/oauth/refresh?access_token=" + URLEncoder.encode(accessToken, "UTF-8") + "&refresh_token=" + URLEncoder.encode(refreshToken, "UTF-8") + "&expires_at=" + Storage.Account.getAccessTokenExpiry(context);
            } catch (Exception e) {
                System.out.println("Error during url building: " + e.getMessage());
            }
            var request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), future, future);
            volleyQueue.add(request);
            try {
                return future.get();
            } catch (InterruptedException e) {
                return packResponse(-1, new JSONObject().put("error", e.getMessage()));
            } catch (ExecutionException e) {
                try {
                    return parseVolleyError((VolleyError) e.getCause());
                } catch (Exception ee) {
                    return packResponse(-1, new JSONObject().put("error", e.getMessage()));
                }
            }
        }

        /**
         * Only a type of exactly "POST" sends a POST; any other type sends a GET.
         */
        private RequestFuture<JSONObject> makeRequest(Context context) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            var request = new JsonObjectRequest(
                    this.request.type.equals("POST") ? Request.Method.POST : Request.Method.GET,
                    getUrl(context),
                    this.request.body != null ? new JSONObject(this.request.body) : new JSONObject(),
                    future, future) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String decryptedAccessToken = Storage.decrypt(Storage.Account.getAccessToken(context));

                    params.put("Authorization", "Bearer " + decryptedAccessToken);
                    params.put("Content-Type", "application/json");
                    return params;
                }
            };
            // With zero retries the backoff multiplier has no effect, and a single 10-second
            // timeout fails the future.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    10 * 1000, // 10 seconds timeout
                    0,         // Disable retry on timeout
                    1f));

            // a demo call goes to the demo backend, not to the proxy
            if (this.request.isUsingCommandProxy() && !Storage.Account.getAccessToken(context).equals("DEMO")) {
                // This queue's stack trusts only the bundled CA and accepts only the host
                // localhost.
                sslVolleyQueue.add(request);
            } else {
                volleyQueue.add(request);
            }
            return future;
        }
    }

    /**
     * Sends the whole command as a single GET to the backend, carrying the method type, the
     * encoded command URL, the optional body, the expiry and both tokens, so the device never
     * calls the Fleet API directly.
     */
    private class ProxyCaller extends Caller {

        ProxyCaller(TeslaFleetAPI.APICall request) {
            super(request);
        }

        @Override
        String getUrl(Context context) {
            try {
                // The access and refresh tokens are URL-encoded; if encoding throws, the error is
                // logged and the method returns null instead of a URL.
                return "https://app-backend.example/oauth/send_command?type=" + this.request.type + "&command_url=" + Uri.encode(this.request.url) + (this.request.body != null ? "&body=" + this.request.bodyJson() : "") + "&expires_at=" + Storage.Account.getAccessTokenExpiry(context) + "&access_token=" + URLEncoder.encode(Storage.Account.getAccessToken(context), "UTF-8") + "&refresh_token=" + URLEncoder.encode(Storage.Account.getRefreshToken(context), "UTF-8");
            } catch (Exception e) {
                System.out.println("Error during url building: " + e.getMessage());
            }
            return null;
        }

        @Override
        RequestFuture<JSONObject> call(Context context) {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();

            var url = getUrl(context);
            var request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), future, future);
            // The timeout is three times the direct one, still with no retries.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    30 * 1000, // 30 seconds timeout
                            0,         // Disable retry on timeout
                            1f));
            volleyQueue.add(request);
            return future;
        }
    }


    /**
     * getUrl is used both as the request target and as executeSync's cache key. call must return a
     * future that completes with a JSONObject or fails with a VolleyError as its cause, since
     * executeSync casts the cause to VolleyError.
     */
    private abstract static class Caller {
        TeslaFleetAPI.APICall request;
        protected Caller(TeslaFleetAPI.APICall request){
            this.request = request;
        }
        abstract String getUrl(Context context);
        abstract RequestFuture<JSONObject> call(Context context);
    }
}
