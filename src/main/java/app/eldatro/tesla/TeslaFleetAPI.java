/*
 * Builds and sends requests to a vehicle fleet web API and manages the OAuth tokens it needs.
 * Login and logout run in a caller-supplied WebView whose client watches for redirect URLs, pulls
 * tokens from the query string and writes them to Storage.Account. Each endpoint and command
 * method wraps a URL, HTTP verb and optional JSON body in an APICall and passes it to execute,
 * which attaches a Server.Listener and hands the call to a shared Server instance. That listener
 * turns the raw JSON into a Response, wakes the vehicle and resends the call on sleep-type
 * failures, clears stored tokens on a 401 and then invokes the caller's Listener. A single static
 * LoginChangedListener receives token refresh and expiry events.
 */
package app.eldatro.tesla;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TeslaFleetAPI {
    /**
     * One Server instance is shared by every request sent through execute.
     */
    private static final Server server = new Server();

    /**
     * Appended to both the stored regional base and the proxy base, so every endpoint path below
     * is relative to this version segment.
     */
    private static final String DEFAULT_API_VERSION = "/api/1/";
    private static String getApiUrl(Context context) {
        return Storage.Account.getRegion(context) + DEFAULT_API_VERSION;
    }

    /**
     * Commands and wake_up go to a fixed local proxy address instead of the regional base; the
     * context argument is ignored, which is why APICall.isUsingCommandProxy can pass null.
     */
    private static String getProxyApiUrl(Context context) {
        return "https://localhost:4431" + DEFAULT_API_VERSION;
    }

    /**
     * Held statically and shared by all callers; a later set replaces the earlier listener.
     * storeTokens and execute check it for null, but the login redirect handler calls it directly,
     * so the login flow expects it to be set before startWebLogin.
     */
    private static LoginChangedListener loginChangedListener = null;
    public static void setLoginChangedListener(LoginChangedListener listener) {
        loginChangedListener = listener;
    }
    /**
     * onTokensRefreshed follows newly stored tokens; onLoginExpired follows a 401 reply, after the
     * stored account has been cleared.
     */
    public interface LoginChangedListener {
        void onTokensRefreshed();
        void onLoginExpired();
    }

    public static boolean isUserLoggedIn(Context context) {
        return Storage.Account.isUserLoggedIn(context);
    }

    /**
     * Called when the login WebView flow ends, by either the success or the cancel redirect; the
     * default body does nothing.
     */
    public interface LoginListener {
        default void onLoginFinished() {}
    }

    /**
     * Loads the login page in the given WebView and waits for the server to redirect to a success
     * or cancel URL. On success the tokens are read from the redirect's query parameters and
     * stored without the usual posted notification; the listeners are told only after the region
     * is settled, either from the token or from a users/region request. The progress view stays
     * visible until a page finishes loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void startWebLogin(final Context context, WebView webView, View webLoginProgress, final LoginListener listener) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the spinner on every finished page, not just the first.
                webLoginProgress.setVisibility(View.INVISIBLE);
                view.requestFocus(View.FOCUS_DOWN);
            }

            // Returning true keeps the WebView from loading the redirect itself; any other URL
            // gets the default handling.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                boolean handled = false;
                if (request.getUrl().toString().startsWith("https://oauth-host.example/oauth/success")) {
                    String accessToken = request.getUrl().getQueryParameter("access_token");
                    String refreshToken = request.getUrl().getQueryParameter("refresh_token");
                    String expiresInStr = request.getUrl().getQueryParameter("expires_in");
                    // expires_in is in seconds, so for 28800 the expiry is now plus 28,800,000 ms.
                    // A missing parameter makes parseLong throw NumberFormatException.
                    long expiresAt = System.currentTimeMillis() + (Long.parseLong(expiresInStr) * 1000);
                    // notify is false, so storeTokens posts no refresh event; the two branches
                    // below send it directly once the region is known. storeTokens also ignores
                    // these tokens if their expiry is not later than the stored one.
                    storeTokens(context, accessToken, refreshToken, expiresAt, false);
                    // query the region from the server if the token doesn't carry it
                    if (Storage.Account.getRegion(accessToken) != null) {
                        loginChangedListener.onTokensRefreshed();
                        listener.onLoginFinished();
                    }
                    else {
                        // The region request goes out through execute against the regional base as
                        // read now, before any setRegion below runs.
                        UserEndpoints.region(context, new Listener() {
                            @Override
                            public void onResponse(Response response) {
                                if (response.isSuccess()) {
                                    // The region is read from response.response.fleet_api_base_url
                                    // in the raw JSON; if any level is missing the stored region
                                    // stays as it was.
                                    JSONObject resp = response.data.optJSONObject("response");
                                    if (resp != null) {
                                        resp = resp.optJSONObject("response");
                                        if (resp != null)
                                            Storage.Account.setRegion(context, resp.optString("fleet_api_base_url"));
                                    }
                                }
                                // Runs even when the region lookup failed, so login always
                                // finishes once this reply arrives.
                                loginChangedListener.onTokensRefreshed();
                                listener.onLoginFinished();
                            }
                        });
                    }
                    handled = true;
                }
                else if (request.getUrl().toString().startsWith("https://oauth-host.example/oauth/cancel")) {
                    listener.onLoginFinished();
                    handled = true;
                }
                if (!handled) {
                    handled = super.shouldOverrideUrlLoading(view, request);
                }
                return handled;
            }
        });
        // Shown before loadUrl so it stays visible until onPageFinished hides it.
        webLoginProgress.setVisibility(View.VISIBLE);
        webView.loadUrl("https://oauth-host.example/oauth/login");
    }

    /**
     * Opens the revoke page in the given WebView with the same spinner handling as the login flow.
     * Stored credentials are cleared from the navigation handler below; the listener argument is
     * never called.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void revokeTokens(final Context context, WebView webView, View webLoginProgress, final LoginListener listener) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webLoginProgress.setVisibility(View.INVISIBLE);
                view.requestFocus(View.FOCUS_DOWN);
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Clears Storage.Account on every intercepted navigation, before the default
                // handling decides whether to load the URL.
                Storage.Account.clear(context);
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webLoginProgress.setVisibility(View.VISIBLE);
        webView.loadUrl("https://oauth-host.example/oauth/revoke");
    }

    /**
     * Overload for refreshes outside the login flow: it asks for the refresh event to be posted to
     * the listener.
     */
    public static void storeTokens(Context context, String accessToken, String refreshToken, long expiresAt) {
        storeTokens(context, accessToken, refreshToken, expiresAt, true);
    }
    /**
     * Only tokens that expire later than the stored ones replace them, so a stale or repeated
     * refresh result is ignored; with a stored expiry of 1,000 and expiresAt of 1,000 nothing
     * changes. The old and new expiry times are printed to standard output.
     */
    public static void storeTokens(Context context, String accessToken, String refreshToken, long expiresAt, boolean notify) {
        if (Storage.Account.getAccessTokenExpiry(context) < expiresAt) {
            System.out.println("TOKEN SWITCH -----------------------------");
            System.out.println("Old access token expiry: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Storage.Account.getAccessTokenExpiry(context))));
            System.out.println("New access token expiry: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiresAt)));
            // An empty string leaves the stored access token as it was, while null or a non-empty
            // value is written; the refresh token below follows the same rule.
            if (accessToken == null || !accessToken.isEmpty())
                Storage.Account.setAccessToken(context, accessToken);
            if (refreshToken == null || !refreshToken.isEmpty())
                Storage.Account.setRefreshToken(context, refreshToken);
            // The new expiry is saved even when both token strings were skipped as empty.
            Storage.Account.setAccessTokenExpiry(context, expiresAt);
            // also derive the region from the token
            Storage.Account.setRegion(context, Storage.Account.getRegion(accessToken));



            // Posted to the main looper so the listener runs on the UI thread whatever thread
            // called storeTokens.
            if (loginChangedListener != null && notify) new Handler(Looper.getMainLooper()).post(() -> loginChangedListener.onTokensRefreshed());
        }
    }

    public static void clearTokens(Context context) {
        Storage.Account.clear(context);
    }

    /**
     * Turns alternating key and value arguments into a map, e.g. createBody("on", true,
     * "manual_override", true) gives on=true and manual_override=true. A repeated key keeps its
     * last value. A non-String key throws IllegalArgumentException naming its index; with an odd
     * count the last key has no value and reading it throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, Object> createBody(Object... keyValuePairs) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            if (!(keyValuePairs[i] instanceof String)) {
                throw new IllegalArgumentException("Key at index " + i + " is not a string");
            }
            body.put((String) keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return body;
    }


    /**
     * Mutable description of one request. The same object is resent on wake-up retries, so its
     * serverListener is built once and retryCount carries across resends.
     */
    public static class APICall {
        public String url;
        public String type;
        public Map<String, Object> body;
        /**
         * Vehicle id that execute uses to target wake_up on a retry; null for account-level calls
         * such as region and list.
         */
        public String id;
        public Listener apiListener;
        public Server.Listener serverListener;
        /**
         * Counts wake-up attempts across resends of this call; execute stops waking after five.
         */
        public int retryCount = 0;

        public APICall(String id, String url, String type, Map<String, Object> body, Listener apiListener) {
            this.id = id;
            this.url = url;
            this.type = type;
            this.body = body;
            this.apiListener = apiListener;
        }

        /**
         * Returns null when no body was given, as for every GET call here.
         */
        public String bodyJson() {
            return body == null ? null : new JSONObject(body).toString();
        }

        /**
         * Proxy calls are recognised by URL prefix alone; execute relies on this to treat a 500
         * whose error mentions asleep as a sleeping vehicle.
         */
        public boolean isUsingCommandProxy() {
            return url.startsWith(getProxyApiUrl(null));
        }
    }

    public interface Listener {
        void onResponse(Response response);
    }

    /**
     * Wraps either the raw JSON from Server or a locally built error. For server replies body is
     * the response member; for local errors it is the error object itself, so getError and
     * getErrorDescription read the same keys in both cases.
     */
    public static class Response {

        public static final int OK = 200;
        public static final int CREATED = 201;
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int PAYMENT_REQUIRED = 402;
        public static final int FORBIDDEN = 403;
        public static final int NOT_FOUND = 404;
        public static final int NOT_ALLOWED = 405;
        public static final int NOT_ACCEPTABLE = 406;
        public static final int DEVICE_NOT_AVAILABLE = 408;
        public static final int PRECONDITION_FAILED = 412;
        public static final int CLIENT_TOO_OLD = 418;
        public static final int INVALID_RESOURCE = 422;
        public static final int RATE_LIMITED = 429;
        public static final int RESOURCE_UNAVAILABLE_FOR_LEGAL_REASONS = 451;
        public static final int CLIENT_CLOSED_REQUEST = 499;
        public static final int LOCKED = 423;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int GATEWAY_TIMEOUT = 504;
        public static final int DEVICE_UNEXPECTED_RESPONSE = 540;
        public static final int SERVICE_UNAVAILABLE = 503;

        /**
         * Not an HTTP status; a local code kept apart from the HTTP values above.
         */
        public static final int NO_INTERNET_CONNECTION = 123;

        /**
         * -1 means the code is read from data; only the error constructor sets a real value.
         */
        private int statusCode;

        public JSONObject data;
        public JSONObject body;

        /**
         * body is null when the JSON has no response object, which makes getError and
         * getErrorDescription return null.
         */
        Response(JSONObject obj) {
            statusCode = -1;
            data = obj;
            body = obj.optJSONObject("response");
        }

        /**
         * A JSONException from put is only printed; data and body then stay null, and
         * getResponseCode still returns the given statusCode.
         */
        Response(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            try {
                JSONObject error = new JSONObject();
                error.put("error", errorMessage);
                data = error;
                body = error;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An explicit code wins, then the JSON status field: a reply of {"status":408} gives 408,
         * and one with no status gives -1, which isSuccess treats as failure.
         */
        public int getResponseCode() {
            if (statusCode != -1)
                return statusCode;
            if (data == null)
                return -1;
            return data.optInt("status", -1);
        }

        /**
         * optString yields an empty string when the key is absent, so a non-null result does not
         * by itself mean the reply carried an error.
         */
        public String getError() {
            return body == null ? null : body.optString("error");
        }

        public String getErrorDescription() {
            return body == null ? null : body.optString("error_description");
        }

        /**
         * Only 200 and 201 count as success.
         */
        public boolean isSuccess() {
            return getResponseCode() == OK || getResponseCode() == CREATED;
        }
    }

    public static class UserEndpoints {

        public static void region(Context context, Listener listener) {
            execute(context, new APICall(null, getApiUrl(context) + "users/region", "GET", null, listener));
        }

    }

    /**
     * Read-only vehicle queries use the regional base, while wake_up goes through the command
     * proxy like the commands below.
     */
    public static class VehicleEndpoints {
        public static void list(Context context, final Listener listener) {
            execute(context, new APICall(null, getApiUrl(context) + "vehicles/", "GET", null, listener));
        }

        public static void vehicle_data(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getApiUrl(context) + "vehicles/" + vehicleId + "/vehicle_data", "GET", null, listener));
        }

        public static void vehicle_location(Context context, String vehicleId, final Listener listener) {
            // Same path as vehicle_data, narrowed by an endpoints filter to location data.
            execute(context, new APICall(vehicleId, getApiUrl(context) + "vehicles/" + vehicleId + "/vehicle_data?endpoints=location_data", "GET", null, listener));
        }

        public static void wake_up(Context context, String vehicleId, final Listener listener) {
            // Also used by execute to rouse a sleeping vehicle; its own reply passes through
            // execute too, so a sleep-type reply to the wake itself starts a separate retry cycle
            // on that new APICall.
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/wake_up", "POST", null, listener));
        }
    }

    /**
     * Each command POSTs to the local proxy with the vehicle id as APICall.id, which lets execute
     * wake that vehicle and resend. Parameters travel in a createBody map; commands without
     * parameters send no body.
     */
    public static class VehicleCommands {

        public static void door_unlock(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/door_unlock", "POST", null, listener));
        }
        public static void door_lock(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/door_lock", "POST", null, listener));
        }
        public static void actuate_trunk(Context context, String vehicleId, String which_trunk, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/actuate_trunk", "POST", createBody("which_trunk", which_trunk), listener));
        }
        public static void window_control(Context context, String vehicleId, String lat, String lon, String command, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/window_control", "POST", createBody("lat", lat, "lon", lon, "command", command), listener));
        }
        public static void charge_port_door_open(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_port_door_open", "POST", null, listener));
        }
        public static void charge_port_door_close(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_port_door_close", "POST", null, listener));
        }
        public static void charge_start(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_start", "POST", null, listener));
        }
        public static void charge_stop(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_stop", "POST", null, listener));
        }
        public static void charge_standard(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_standard", "POST", null, listener));
        }
        public static void charge_max_range(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/charge_max_range", "POST", null, listener));
        }
        public static void set_charge_limit(Context context, String vehicleId, int charge_limit, final Listener listener) {
            // The limit is sent under the key percent.
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_charge_limit", "POST", createBody("percent", charge_limit), listener));
        }
        public static void set_charging_amps(Context context, String vehicleId, int charging_amps, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_charging_amps", "POST", createBody("charging_amps", charging_amps), listener));
        }
        public static void set_sentry_mode(Context context, String vehicleId, boolean on, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_sentry_mode", "POST", createBody("on", on), listener));
        }
        public static void flash_lights(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/flash_lights", "POST", null, listener));
        }
        public static void honk_horn(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/honk_horn", "POST", null, listener));
        }
        public static void remote_boombox(Context context, String vehicleId, final Listener listener) {
            // The sound value is always 0.
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/remote_boombox", "POST", createBody("sound", 0), listener));
        }
        public static void remote_start_drive(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/remote_start_drive", "POST", null, listener));
        }
        public static void auto_conditioning_start(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/auto_conditioning_start", "POST", null, listener));
        }
        public static void auto_conditioning_stop(Context context, String vehicleId, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/auto_conditioning_stop", "POST", null, listener));
        }
        public static void set_bioweapon_mode(Context context, String vehicleId, boolean on, final Listener listener) {
            // This toggle and set_preconditioning_max both also send manual_override set to true.
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_bioweapon_mode", "POST", createBody("on", on, "manual_override", true), listener));
        }
        public static void set_preconditioning_max(Context context, String vehicleId, boolean on, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_preconditioning_max", "POST", createBody("on", on, "manual_override", true), listener));
        }
        public static void set_temps(Context context, String vehicleId, float driver_temp, float passenger_temp, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_temps", "POST", createBody("driver_temp", driver_temp, "passenger_temp", passenger_temp), listener));
        }
        public static void set_climate_keeper_mode(Context context, String vehicleId, int mode, final Listener listener) {
            execute(context, new APICall(vehicleId, getProxyApiUrl(context) + "vehicles/" + vehicleId + "/command/set_climate_keeper_mode", "POST", createBody("climate_keeper_mode", mode), listener));
        }

    }

    /**
     * A Handler built with no arguments takes the looper of the thread that first initialises this
     * class; delayed retries run there.
     */
    private static final Handler handler = new Handler();
    /**
     * Attaches a Server.Listener on first use only; resends of the same APICall reuse it, together
     * with its retryCount, and go straight to server.execute.
     */
    private static void execute(Context context, APICall apiCall) {
        if (apiCall.serverListener == null) {
            apiCall.serverListener = new Server.Listener() {
                @Override
                public void onResponse(JSONObject data) {
                    // Server replies are wrapped with statusCode -1, so the code checks below come
                    // from the JSON status field.
                    final Response response = new Response(data);

                    // wake the vehicle and retry when it is unavailable or the proxy reports it asleep
                    if (        (response.getResponseCode() == Response.DEVICE_NOT_AVAILABLE) ||
                                (response.getResponseCode() == Response.INTERNAL_SERVER_ERROR && apiCall.isUsingCommandProxy() && response.getError() != null && response.getError().contains("asleep")) )
                    {
                        // Wakes and resends at most five times per APICall: retryCount values 0
                        // through 4 each trigger a wake, and the sixth sleep-type reply falls
                        // through to the normal path below.
                        if (apiCall.retryCount < 5) {
                            apiCall.retryCount++;
                            // The wake targets apiCall.id, which is null for account-level calls.
                            VehicleEndpoints.wake_up(context, apiCall.id, new Listener() {
                                @Override
                                public void onResponse(Response wakeResponse) {
                                    // On a failed wake the caller receives the wake's response
                                    // instead of the original one, and no further retries happen.
                                    if (wakeResponse.isSuccess()) {
                                        // retry the request after 5 seconds
                                        handler.postDelayed(() -> execute(context, apiCall), 5000);
                                    }
                                    else {
                                        apiCall.apiListener.onResponse(wakeResponse);
                                    }
                                }
                            });
                            // Returning here keeps the sleep reply from the caller, who hears only
                            // the result of the resent call or the failed wake.
                            return;
                        }
                    }

                    // With a LoginChangedListener set, a 401 clears the stored account before the
                    // caller's listener runs, so the caller already sees the logged-out state;
                    // without one the tokens stay.
                    if (loginChangedListener != null && response.getResponseCode() == Response.UNAUTHORIZED) {
                        TeslaFleetAPI.clearTokens(context);
                        loginChangedListener.onLoginExpired();
                    }

                    apiCall.apiListener.onResponse(response);
                }

                @Override
                public void onError(int responseCode, String errorMessage) {
                    // Transport failures reach the caller as a Response built from the code and
                    // message, so callers handle both kinds of outcome through onResponse alone.
                    apiCall.apiListener.onResponse(new Response(responseCode, errorMessage));
                }
            };
        }
        // First attempts and delayed retries both end here.
        server.execute(context, apiCall);
    }
}
