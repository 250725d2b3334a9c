// Stand-in for the servers the code names (the Fleet API region host and app-backend.example): one small HTTPS
// server on 127.0.0.1:443 answering only the paths the app calls, from the vehicles it is given. The key pair and the
// hosts file that point those names here are made by the build (pom.xml); tests and the start example start it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FleetApiStub {
    private static final Pattern VEHICLE_PATH = Pattern.compile("/api/1/vehicles/([^/]+)/(.+)");
    private static final String[] SUMMARY = {"id", "vehicle_id", "vin", "display_name", "state"};

    private final HttpsServer server;
    /** Each vehicle: its summary fields, "state" ("online" or "asleep") and its vehicle_data sections. */
    private final JSONArray vehicles;
    private boolean revoked = false;
    private boolean demoFails = false;
    /** Path and query of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public FleetApiStub(JSONArray vehicles) throws Exception {
        this.vehicles = vehicles;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static FleetApiStub fromFile(String path) throws Exception {
        return new FleetApiStub(vehiclesFromFile(path));
    }

    public static JSONArray vehiclesFromFile(String path) throws Exception {
        return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on the demo backend fails: status 500 with no response inside. */
    public synchronized void failDemo() {
        demoFails = true;
    }

    /** From now on the account's tokens are refused with 401. */
    public synchronized void revoke() {
        revoked = true;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String query = uri.getRawQuery();
        requests.add(uri.getPath() + (query == null ? "" : "?" + query));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = exchange.getRequestHeaders().getFirst("Host");
        Object[] answer;
        try {
            if (uri.getPath().equals("/oauth/refresh")) {
                answer = wrap(revoked ? error(401, "invalid_token")
                        : new Object[]{200, new JSONObject().put("access_token", UUID.randomUUID().toString())
                                .put("refresh_token", UUID.randomUUID().toString()).put("expires_in", 28800)});
            } else if (uri.getPath().equals("/oauth/demo")) {
                // command_url is the first parameter, an encoded URL with its own query
                URI command = URI.create(URLDecoder.decode(query.split("&")[0].substring("command_url=".length()), StandardCharsets.UTF_8));
                answer = demoFails ? new Object[]{200, new JSONObject().put("status", 500).put("response", JSONObject.NULL)}
                        : wrap(fleet(exchange.getRequestMethod(), command.getPath(), command.getRawQuery(), body, command.getHost()));
            } else {
                answer = revoked ? error(401, "invalid_token") : fleet(exchange.getRequestMethod(), uri.getPath(), query, body, host);
            }
        } catch (Exception e) {
            answer = new Object[]{500, "{\"response\":null,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
        byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((int) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The demo backend answers 200 with the Fleet API status and body inside. */
    private static Object[] wrap(Object[] answer) throws Exception {
        return new Object[]{200, new JSONObject().put("status", answer[0]).put("response", answer[1])};
    }

    private static Object[] error(int status, String message) throws Exception {
        return new Object[]{status, new JSONObject().put("response", JSONObject.NULL).put("error", message)};
    }

    private Object[] fleet(String method, String path, String query, String body, String host) throws Exception {
        if (path.equals("/api/1/users/region"))
            return ok(new JSONObject().put("region", "eu").put("fleet_api_base_url", "https://" + host));
        if (path.equals("/api/1/vehicles/")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < vehicles.length(); i++) list.put(summary(vehicles.getJSONObject(i)));
            return new Object[]{200, new JSONObject().put("response", list).put("count", list.length())};
        }
        Matcher matcher = VEHICLE_PATH.matcher(path);
        JSONObject vehicle = matcher.matches() ? find(matcher.group(1)) : null;
        if (vehicle == null) return error(404, "not_found");
        String action = matcher.group(2);
        // Online at once here; the Fleet API wakes the car over seconds, often answering asleep
        // first.
        if (action.equals("wake_up")) {
            vehicle.put("state", "online");
            return ok(summary(vehicle));
        }
        if (!vehicle.optString("state").equals("online"))
            return error(408, "vehicle unavailable: vehicle is offline or asleep");
        if (action.equals("vehicle_data")) {
            if (query != null && query.contains("location_data"))
                return ok(summary(vehicle).put("drive_state", vehicle.optJSONObject("drive_state")));
            return ok(vehicle);
        }
        if (action.startsWith("command/") && method.equals("POST"))
            return command(vehicle, action.substring("command/".length()), body.isEmpty() ? new JSONObject() : new JSONObject(body));
        return error(404, "not_found");
    }

    private static Object[] ok(JSONObject response) throws Exception {
        return new Object[]{200, new JSONObject().put("response", response)};
    }

    private JSONObject find(String idOrVin) throws Exception {
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.getJSONObject(i);
            if (idOrVin.equals(vehicle.optString("id")) || idOrVin.equals(vehicle.optString("vin"))) return vehicle;
        }
        return null;
    }

    private static JSONObject summary(JSONObject vehicle) throws Exception {
        JSONObject summary = new JSONObject();
        for (String key : SUMMARY) summary.put(key, vehicle.opt(key));
        return summary;
    }

    private static JSONObject section(JSONObject vehicle, String name) throws Exception {
        if (!vehicle.has(name)) vehicle.put(name, new JSONObject());
        return vehicle.getJSONObject(name);
    }

    /** Applies a command to the state that vehicle_data reads back. */
    private static Object[] command(JSONObject vehicle, String name, JSONObject body) throws Exception {
        JSONObject vehicleState = section(vehicle, "vehicle_state");
        JSONObject chargeState = section(vehicle, "charge_state");
        JSONObject climateState = section(vehicle, "climate_state");
        switch (name) {
            case "door_lock":
            case "door_unlock":
                vehicleState.put("locked", name.equals("door_lock"));
                break;
            case "actuate_trunk":
                String trunk = body.optString("which_trunk").equals("front") ? "ft" : "rt";
                vehicleState.put(trunk, vehicleState.optInt(trunk) == 0 ? 1 : 0);
                break;
            case "charge_port_door_open":
            case "charge_port_door_close":
                chargeState.put("charge_port_door_open", name.endsWith("open"));
                break;
            case "charge_start":
            case "charge_stop":
                chargeState.put("charging_state", name.equals("charge_start") ? "Charging" : "Stopped");
                break;
            case "set_charge_limit":
                chargeState.put("charge_limit_soc", body.getInt("percent"));
                break;
            case "set_charging_amps":
                chargeState.put("charge_amps", body.getInt("charging_amps"));
                break;
            case "set_sentry_mode":
                vehicleState.put("sentry_mode", body.getBoolean("on"));
                break;
            case "remote_start_drive":
                vehicleState.put("remote_start", true);
                break;
            case "auto_conditioning_start":
            case "auto_conditioning_stop":
                boolean on = name.endsWith("start");
                climateState.put("is_climate_on", on).put("is_auto_conditioning_on", on);
                break;
            case "set_bioweapon_mode":
                climateState.put("bioweapon_mode", body.getBoolean("on"));
                break;
            case "set_preconditioning_max":
                climateState.put("defrost_mode", body.getBoolean("on") ? 2 : 0);
                break;
            case "set_temps":
                climateState.put("driver_temp_setting", body.get("driver_temp")).put("passenger_temp_setting", body.get("passenger_temp"));
                break;
            case "set_climate_keeper_mode":
                climateState.put("climate_keeper_mode", body.getInt("climate_keeper_mode"));
                break;
            case "window_control":
                int open = body.optString("command").equals("vent") ? 1 : 0;
                for (String window : new String[]{"fd_window", "fp_window", "rd_window", "rp_window"}) vehicleState.put(window, open);
                break;
            case "flash_lights":
            case "honk_horn":
            case "remote_boombox":
                break;
            default:
                return error(400, "unknown command " + name);
        }
        return ok(new JSONObject().put("result", true).put("reason", ""));
    }
}
