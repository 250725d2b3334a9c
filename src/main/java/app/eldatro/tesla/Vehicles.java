package app.eldatro.tesla;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import alneren.Alneren;

public class Vehicles {

    // Starts the native HTTP proxy wrapper in the background.
    static {
        // This runs once, when the class is first loaded, so the wrapper is started before any
        // request from this class is made. It runs on a background thread, so nothing here waits
        // for it to be ready.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Alneren.execute();
            }
        });
    }

    /**
     * Vehicles sit under response.response in the stored JSON. If either level is missing, this
     * returns an empty list rather than null.
     */
    private static List<Vehicle> vehiclesArray(JSONObject data) {
        List<Vehicle> result = new ArrayList<>();
        JSONObject response = data.optJSONObject("response");
        if (response != null) {
            JSONArray array = response.optJSONArray("response");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // A non-object array element gives a Vehicle with null data, and its getters
                    // will then throw.
                    result.add(new Vehicle(array.optJSONObject(i)));
                }
            }
        }
        return result;
    }

    /**
     * A cached successful list is answered at once, with no network call, until clear() removes
     * it. Only successful network responses are written to the cache, so a failure is never
     * replayed from it.
     */
    public static void load(final Context context, final VehiclesListener listener) {
        TeslaFleetAPI.Response response = responseFromCache(context, "vehicles");
        if (response != null && response.isSuccess()) {
            listener.onReady(response, vehiclesArray(response.data));
            return;
        }
        TeslaFleetAPI.VehicleEndpoints.list(context, new TeslaFleetAPI.Listener() {
            @Override
            public void onResponse(TeslaFleetAPI.Response response) {
                if (response == null || !response.isSuccess()) {
                    // On failure the list is null, not empty, so callers can tell a failed request
                    // apart from an account with no vehicles.
                    listener.onReady(response, null);
                    return;
                }
                // The value returned by set() is parsed, so the listener sees the same JSON that
                // was cached.
                listener.onReady(response, vehiclesArray(Storage.JSONCache.set(context, "vehicles", response.data)));
            }
        });
    }

    /**
     * The per-vehicle cache keys are built from the ids in the cached list. The list therefore has
     * to be read and cleared vehicle by vehicle before the "vehicles" key itself is removed.
     * Otherwise those entries can no longer be found.
     */
    public static void clear(final Context context){
        TeslaFleetAPI.Response response = responseFromCache(context, "vehicles");
        if (response != null && response.isSuccess()) {
            List<Vehicle> vehicleList = vehiclesArray(response.data);
            for (Vehicle vehicle : vehicleList) {
                vehicle.data().clear(context);
                vehicle.location().clearCache(context);
            }
        }
        Storage.JSONCache.remove(context, "vehicles");
    }

    /**
     * Returns null when nothing is cached under the key. A cached entry is wrapped as-is, so
     * callers still have to check isSuccess().
     */
    private static TeslaFleetAPI.Response responseFromCache(Context context, String key) {
        JSONObject data = Storage.JSONCache.get(context, key);
        if (data != null) {
            return new TeslaFleetAPI.Response(data);
        }
        return null;
    }

    public static class Vehicle {

        /**
         * The no-argument Handler binds to the Looper of the thread that first loads Vehicle.
         * Every delayed refresh in handleCommandResponse runs on that thread.
         */
        private static final Handler handler = new Handler();
        /**
         * These two parsers hold the last loaded response for this vehicle. Their getters need
         * load() to have completed first.
         */
        private final VehicleData vehicleData = new VehicleData();
        private final VehicleLocation vehicleLocation = new VehicleLocation();
        private final JSONObject data;

        public Vehicle(JSONObject data) {
            this.data = data;
        }

        public VehicleData data() {
            return vehicleData;
        }

        public VehicleLocation location() {
            return vehicleLocation;
        }

        /**
         * "id" is used for the endpoints and cache keys; the commands below address the car by VIN
         * instead.
         */
        public String getId() {
            return data.optString("id");
        }
        public String getVehicleId(){
            return data.optString("vehicle_id");
        }

        public String getVin() {
            return data.optString("vin");
        }

        /**
         * A wake-up answer goes straight to the listener with no data refresh, unlike most
         * commands.
         */
        public void wakeUp(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleEndpoints.wake_up(context, getId(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    listener.onReady(response);
                }
            });
        }

        public void unlock(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.door_unlock(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    // Lock and charge commands wait 2000 ms before refreshing. Trunk, charge port,
                    // climate and window commands wait 5000 ms.
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void lock(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.door_lock(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void actuateTrunk(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.actuate_trunk(context, getVin(), "rear", new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void actuateFrunk(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.actuate_trunk(context, getVin(), "front", new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void openChargePort(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.charge_port_door_open(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void closeChargePort(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.charge_port_door_close(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void startCharging(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.charge_start(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void stopCharging(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.charge_stop(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void setChargeLimit(final Context context, int chargeLimit, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.set_charge_limit(context, getVin(), chargeLimit, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void setChargingAmps(final Context context, int chargingAmps, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.set_charging_amps(context, getVin(), chargingAmps, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void setSentryMode(final Context context, final CommandListener listener, boolean sentryMode) {
            TeslaFleetAPI.VehicleCommands.set_sentry_mode(context, getVin(), sentryMode, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }
        /**
         * Flash, honk and boombox change no state that is read here, so they skip the delayed
         * refresh.
         */
        public void flashLights(final Context context, final CommandListener commandListener) {
            TeslaFleetAPI.VehicleCommands.flash_lights(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    commandListener.onReady(response);
                }
            });
        }

        public void honkHorn(final Context context, final CommandListener commandListener) {
            TeslaFleetAPI.VehicleCommands.honk_horn(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    commandListener.onReady(response);
                }
            });
        }

        public void remoteBoombox(final Context context, final CommandListener commandListener) {
            TeslaFleetAPI.VehicleCommands.remote_boombox(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    commandListener.onReady(response);
                }
            });
        }

        public void startAutoConditioning(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.auto_conditioning_start(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void stopAutoConditioning(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.auto_conditioning_stop(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void setBioweaponMode(final Context context, final CommandListener listener, boolean enable) {
            TeslaFleetAPI.VehicleCommands.set_bioweapon_mode(context, getVin(), enable, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void set_climate_keeper_mode(final Context context, final CommandListener listener, int mode) {
            TeslaFleetAPI.VehicleCommands.set_climate_keeper_mode(context, getVin(), mode, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void setDefrostMode(final Context context, final CommandListener listener, boolean setDefrost) {
            TeslaFleetAPI.VehicleCommands.set_preconditioning_max(context, getVin(), setDefrost, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void setTemperature(final Context context, float driver_temp,  float passenger_temp, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.set_temps(context, getVin(), driver_temp, passenger_temp, new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void remoteStartDrive(final Context context, final CommandListener listener) {
            TeslaFleetAPI.VehicleCommands.remote_start_drive(context, getVin(), new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 2000);
                }
            });
        }

        public void ventWindows(final Context context, final CommandListener listener) {
            // Venting takes its coordinates from the location response. If that has not been
            // loaded, ResponseParser throws on its null response.
            TeslaFleetAPI.VehicleCommands.window_control(context, getVin(), vehicleLocation.getVehicleLatitude(), vehicleLocation.getVehicleLongitude(), "vent",new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        public void closeWindows(final Context context, final CommandListener listener) {
            // Closing takes its coordinates from the vehicle data response instead, so vehicleData
            // must have been loaded.
            TeslaFleetAPI.VehicleCommands.window_control(context, getVin(), vehicleData.getVehicleLatitude(), vehicleData.getVehicleLongitude(), "close",new TeslaFleetAPI.Listener() {
                @Override
                public void onResponse(TeslaFleetAPI.Response response) {
                    handleCommandResponse(context, response, listener, 5000);
                }
            });
        }

        /**
         * On success the vehicle data is refetched after `delay` milliseconds, giving the car time
         * to apply the command before its state is read. useCache is false so the network is
         * always hit. The listener always gets the original command response, never the refresh
         * result; a failed refresh only leaves the old data in place. The listener is called once
         * in either branch.
         */
        public void handleCommandResponse(final Context context, final TeslaFleetAPI.Response response, final CommandListener listener, long delay) {
            if (response.isSuccess()) {
                handler.postDelayed(() -> vehicleData.load(context, false, new VehicleDataListener() {
                    @Override
                    public void onReady(TeslaFleetAPI.Response r, VehicleData data) {
                        listener.onReady(response);
                    }
                }), delay);
            } else {
                listener.onReady(response);
            }
        }

        public class VehicleLocation extends ResponseParser {

            public void load(final Context context, final VehicleLocationListener listener) {
                // A cached location is used only if it was successful. Otherwise a fresh request
                // is made.
                response = responseFromCache(context, "vehicle_location" + getId());
                if (response != null && response.isSuccess()) {
                    listener.onReady(response, this);
                    return;
                }
                TeslaFleetAPI.VehicleEndpoints.vehicle_location(context, getId(), new TeslaFleetAPI.Listener() {
                    @Override
                    public void onResponse(TeslaFleetAPI.Response r) {
                        // Whatever arrives is stored and cached. A later load reuses it only if
                        // isSuccess() holds.
                        response = r;
                        Storage.JSONCache.set(context, "vehicle_location" + getId(), response.data);
                        listener.onReady(response, VehicleLocation.this);
                    }
                });
            }

            public void clearCache(Context context){
                Storage.JSONCache.remove(context, "vehicle_location" + getId());
            }

            /**
             * If the coordinates are missing or unparsable, the parse error is swallowed. The
             * returned Location then keeps its default latitude and longitude, so callers cannot
             * tell it from a real fix.
             */
            public Location getLocation() {
                Location location = new Location("");
                try {
                    String lat = getVehicleLatitude();
                    String lon = getVehicleLongitude();
                    location.setLatitude(Double.parseDouble(lat));
                    location.setLongitude(Double.parseDouble(lon));
                } catch (Exception ignored) {
                }
                return location;
            }

            public String getVehicleLatitude() {
                return getFromData("drive_state", "latitude");
            }

            public String getVehicleLongitude() {
                return getFromData("drive_state", "longitude");
            }
        }

        public class VehicleData extends ResponseParser {

            /**
             * With useCache false the cache is neither read nor bypassed for writing: a successful
             * fetch still overwrites it.
             */
            public void load(final Context context, boolean useCache, final VehicleDataListener listener) {
                if (useCache) {
                    response = responseFromCache(context, "vehicle_data" + getId());
                    if (response != null && response.isSuccess()) {
                        listener.onReady(response, this);
                        return;
                    }
                }
                TeslaFleetAPI.VehicleEndpoints.vehicle_data(context, getId(), new TeslaFleetAPI.Listener() {
                    @Override
                    public void onResponse(TeslaFleetAPI.Response r) {
                        // A failed or null fetch keeps the previous response, so getters keep
                        // returning the last good data. The listener still receives the failed r.
                        if (r != null && r.isSuccess()) {
                            response = r;
                            Storage.JSONCache.set(context, "vehicle_data" + getId(), response.data);
                        }
                        listener.onReady(r, VehicleData.this);
                    }
                });
            }

            /**
             * Writes the in-memory response back under this vehicle's key. It needs a loaded
             * response.
             */
            public void save(Context context){
                Storage.JSONCache.set(context, "vehicle_data" + getId(), response.data);
            }

            public void clear(Context context){
                Storage.JSONCache.remove(context, "vehicle_data" + getId());
            }

            public boolean isChargePortOpen() {
                // getFromData gives null only when the "charge_state" section is missing. A
                // missing key inside a present section comes back as an empty string.
                String isOpen = getFromData("charge_state", "charge_port_door_open");
                return isOpen != null && isOpen.equals("true");
            }

            public int getBatteryLevel() {
                // Integer.parseInt throws NumberFormatException on null or an empty string, so a
                // missing battery_level throws rather than returning 0. The same holds for the
                // other int getters below.
                return Integer.parseInt(getFromData("charge_state", "battery_level"));
            }

            public String getChargingState() {
                return getFromData("charge_state", "charging_state");
            }

            public boolean isCharging() {
                // These state checks throw NullPointerException when the charge_state section is
                // absent.
                return getChargingState().equals("Charging");
            }

            public boolean isConnected() {
                return getChargingState().equals("Connected");
            }

            public boolean isDisconnected() {
                return getChargingState().equals("Disconnected");
            }

            public boolean isComplete() {
                return getChargingState().equals("Complete");
            }

            public boolean isStopped() {
                return getChargingState().equals("Stopped");
            }

            public boolean getShowRangeUnits() {
                return Boolean.parseBoolean(getFromData("gui_settings", "show_range_units"));
            }

            public String getMinutesToFullCharge() {
                return getFromData("charge_state", "minutes_to_full_charge");
            }

            public String getTimeToFullCharge() {
                // Minutes are turned into milliseconds: 90 minutes gives 90 * 60 * 1000 =
                // 5,400,000 ms. The 1000L keeps the product in long arithmetic.
                return Utils.duration(Integer.parseInt(getMinutesToFullCharge()) * 60 * 1000L);
            }

            public boolean isTrunkOpen() {
                String isOpen = getFromData("vehicle_state", "rt");
                // Any value other than "0", including an empty string, counts as open.
                return isOpen != null && !isOpen.equals("0");
            }

            public boolean isFrunkOpen() {
                String isOpen = getFromData("vehicle_state", "ft");
                return isOpen != null && !isOpen.equals("0");
            }

            public Location getLocation() {
                Location location = new Location("");
                try {
                    String lat = getVehicleLatitude();
                    String lon = getVehicleLongitude();
                    location.setLatitude(Double.parseDouble(lat));
                    location.setLongitude(Double.parseDouble(lon));
                } catch (Exception ignored) {
                }
                return location;
            }

            public String getVehicleLatitude() {
                return getFromData("drive_state", "latitude");
            }

            public String getVehicleLongitude() {
                return getFromData("drive_state", "longitude");
            }

            public String getInsideTemperature(boolean withSuffix) {
                return Utils.temperature(getFromData("climate_state", "inside_temp"), isCelsius(), withSuffix);
            }

            public String getTemperatureUnits(){
                return getFromData("gui_settings", "gui_temperature_units");
            }

            public float getDriverTemperatureSetting(){
                // The setting is read in Celsius and converted only when the car shows Fahrenheit.
                if (isCelsius()){
                    return Float.parseFloat(getFromData("climate_state","driver_temp_setting"));
                }else{
                    return Utils.convertCelciusToFahrenheit(Float.parseFloat(getFromData("climate_state","driver_temp_setting")),0);
                }
            }

            public float getPassengerTemperatureSetting(){
                if (isCelsius()){
                    return Float.parseFloat(getFromData("climate_state","passenger_temp_setting"));
                }else{
                    return Utils.convertCelciusToFahrenheit(Float.parseFloat(getFromData("climate_state","passenger_temp_setting")),0);
                }
            }

            public float getMinAvailableTemp(){
                if (isCelsius()){
                    return Float.parseFloat(getFromData("climate_state","min_avail_temp"));
                }else{
                    return Utils.convertCelciusToFahrenheit(Float.parseFloat(getFromData("climate_state","min_avail_temp")),0);
                }
            }

            public float getMaxAvailableTemp(){
                if (isCelsius()){
                    return Float.parseFloat(getFromData("climate_state","max_avail_temp"));
                }else{
                    return Utils.convertCelciusToFahrenheit(Float.parseFloat(getFromData("climate_state","max_avail_temp")),0);
                }
            }

            public String getDistanceUnits(){
                return getFromData("gui_settings", "gui_distance_units");
            }

            public boolean isMetric(){
                // Only the exact unit string "km/hr" counts as metric; anything else is treated as
                // imperial.
                return getDistanceUnits().equals("km/hr");
            }

            public boolean isCelsius(){
                return getTemperatureUnits().equals("C");
            }

            public String getOutsideTemperature(boolean withSuffix) {
                return Utils.temperature(getFromData("climate_state", "outside_temp"), isCelsius(), withSuffix);
            }

            public String getClimateState() {
                return getFromData("climate_state", "is_climate_on");
            }

            public String getSpeed() {
                return getFromData("drive_state", "speed");
            }

            public String getShiftState() {
                return getFromData("drive_state", "shift_state");
            }

            /**
             * Falls back to the display model name when the car has no name set.
             */
            public String getVehicleName(){
                String name = getFromData("vehicle_state","vehicle_name");
                if (name == null || name.isEmpty()) {
                    name = getModelName();
                }
                return name;
            }

            /**
             * This returns the raw car_type code, defaulting to "tesla" in lowercase, whereas
             * getModelName gives a display name.
             */
            public String getCarType(){
                String type = getFromData("vehicle_config","car_type");
                if (type == null || type.isEmpty()){
                    type = "tesla";
                }
                return type;
            }

            public String getModelName(){
                String model = getFromData("vehicle_config","car_type");
                if(model == null || model.isEmpty()){
                    model = "Tesla";
                }else{
                    // Several codes map to one display name. Unknown codes are returned unchanged
                    // rather than replaced by "Tesla".
                    switch (model){
                        case "modelx":
                        case "tamarind":
                            model = "Model X";
                            break;
                        case "modely":
                            model = "Model Y";
                            break;
                        case "model3":
                        case "highland":
                            model = "Model 3";
                            break;
                        case "lychee":
                        case "models":
                        case "models2":
                            model = "Model S";
                            break;
                        case "cybertruck":
                            model = "Cybertruck";
                            break;
                        default:
                            break;
                    }
                }
                return model;
            }

            public String getExteriorColor(){
                return getFromData("vehicle_config","exterior_color");
            }

            public boolean isSentryModeEnabled(){
                // This throws NullPointerException when the vehicle_state section is absent.
                return getSentryMode().equals("true");
            }

            public String getSentryMode() {return getFromData("vehicle_state","sentry_mode"); }

            public String getSentryModeAvailable() {return getFromData("vehicle_state","sentry_mode_available");}

            public boolean isLocked() {
                String isLocked = getFromData("vehicle_state", "locked");
                // With no vehicle_state section the car is reported locked. A value other than
                // "true" reports it unlocked.
                return isLocked == null || isLocked.equals("true");
            }

            public String getOdometer() {
                return Utils.distance(getFromData("vehicle_state", "odometer"), isMetric());
            }

            public boolean isAutoConditioningEnabled() {
                String climate = getFromData("climate_state", "is_auto_conditioning_on");
                return climate != null && climate.equals("true");
            }

            public boolean isClimateOn() {
                String climate = getFromData("climate_state", "is_climate_on");
                return climate != null && climate.equals("true");
            }

            public boolean isBioweaponModeEnabled() {
                String enabled = getFromData("climate_state", "bioweapon_mode");
                return enabled != null && enabled.equals("true");
            }

            public boolean isDefrostModeEnabled() {
                String high = getFromData("climate_state", "defrost_mode");
                // Only defrost_mode "2" counts as enabled; other values, such as "1", do not.
                return high != null && high.equals("2");
            }

            public String getClimateKeeperMode(){ return getFromData("climate_state", "climate_keeper_mode"); }

            public boolean isRemoteStartEnabled() {
                String enabled = getFromData("vehicle_state", "remote_start");
                return enabled != null && enabled.equals("true");
            }

            public int getChargeLimit() {
                return Integer.parseInt(getFromData("charge_state", "charge_limit_soc"));
            }

            public String getChargeEnergyAdded(){
                return getFromData("charge_state", "charge_energy_added");
            }

            public String getChargerActualCurrent(){
                return getFromData("charge_state", "charger_actual_current");
            }

            public int getChargeCurrentRequestMax() {
                return Integer.parseInt(getFromData("charge_state", "charge_current_request_max"));
            }

            public int getChargeCurrentRequestMin() {
                // This is a fixed lower bound, not read from the response.
                return 5;
            }

            public String getChargerVoltage(){
                return getFromData("charge_state", "charger_voltage");
            }

            public String getChargerPhases(){
                return getFromData("charge_state", "charger_phases");
            }

            public String getChargerPilotCurrent(){
                return getFromData("charge_state", "charger_pilot_current");
            }

            public String getBatteryRange(){
                return Utils.distance(getFromData("charge_state", "battery_range"), isMetric());
            }

            public String getChargerPower(){
                return getFromData("charge_state", "charger_power");
            }

            public String getChargeRate(){
                return getFromData("charge_state", "charge_rate");
            }

            public int getChargeAmps(){
                return Integer.parseInt(getFromData("charge_state", "charge_amps"));
            }

            public boolean areAnyWindowsOpen(){
                String fp_window = getFromData("vehicle_state", "fp_window");
                String fd_window = getFromData("vehicle_state", "fd_window");
                String rp_window = getFromData("vehicle_state", "rp_window");
                String rd_window = getFromData("vehicle_state", "rd_window");
                boolean window_open = false;
                // Only the value "1" counts as open. Any other value, a missing key or a missing
                // section counts as closed.
                if ((fp_window != null && fp_window.equals("1")) ||
                        (fd_window != null && fd_window.equals("1")) ||
                        (rp_window != null && rp_window.equals("1")) ||
                        (rd_window != null && rd_window.equals("1"))){
                    window_open = true;
                }
                return window_open;
            }

            public String getTirePressureLF(){
                return getFromData("vehicle_state", "tpms_pressure_fl");
            }

            public String getTirePressureRF(){
                return getFromData("vehicle_state", "tpms_pressure_fr");
            }

            public String getTirePressureLR(){
                return getFromData("vehicle_state", "tpms_pressure_rl");
            }

            public String getTirePressureRR(){
                return getFromData("vehicle_state", "tpms_pressure_rr");
            }

            public String getPressureUnits(){
                return getFromData("gui_settings", "gui_tirepressure_units");
            }

            public String getLastUpdateTime() {
                String timestamp = getFromData("vehicle_state", "timestamp");
                // The timestamp is taken as epoch milliseconds. The 60000 ms minimum resolution
                // means anything under a minute old shows in minutes, not seconds.
                return timestamp == null ? null : DateUtils.getRelativeTimeSpanString(Long.parseLong(timestamp), System.currentTimeMillis(), 60000).toString();
            }
        }

        /**
         * Shared lookup over the stored response. response stays null until a load() assigns it,
         * and any getter called before that throws.
         */
        private static class ResponseParser {

            protected TeslaFleetAPI.Response response;

            /**
             * Returns null when the section is missing, and an empty string when only key2 is
             * missing.
             */
            protected String getFromData(String key1, String key2){
                JSONObject root = getRootNode(key1);
                if (root == null) {
                    return null;
                }
                return root.optString(key2);
            }

            /**
             * Vehicle payloads are doubly nested under "response". A null key returns the inner
             * object itself.
             */
            protected JSONObject getRootNode(String key){
                JSONObject data = response.data.optJSONObject("response");
                if (data == null) {
                    return null;
                }
                data = data.optJSONObject("response");
                if (data == null) {
                    return null;
                }
                return key != null ? data.optJSONObject(key) : data;
            }
        }
    }

    public interface VehiclesListener {
        void onReady(TeslaFleetAPI.Response response, List<Vehicle> vehicles);
    }

    public interface VehicleDataListener {
        void onReady(TeslaFleetAPI.Response response, Vehicle.VehicleData vehicle);
    }

    public interface VehicleLocationListener {
        void onReady(TeslaFleetAPI.Response response, Vehicle.VehicleLocation vehicle);
    }

    public interface CommandListener {
        void onReady(TeslaFleetAPI.Response response);
    }
}
