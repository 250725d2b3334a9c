/*
 * Displays one vehicle as a card. setVehicle shows the missing-key marker from Settings, shows a
 * progress indicator and loads the vehicle's data, then fills in the name, model and picture
 * through setValues when the load answers. A successful load also reports to the
 * MissingKeyListener when the VIN is in the stored missing-key set, while a failed load shows the
 * error text with an error icon. getModelDrawable turns the car type string into a side-view
 * drawable.
 */
package app.eldatro.teswear.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.eldatro.tesla.TeslaFleetAPI;
import app.eldatro.tesla.Vehicles;
import app.eldatro.teswear.R;
import app.eldatro.teswear.Settings;

public class VehicleView extends LinearLayout {

    public VehicleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_vehicle, this);
    }

    public interface MissingKeyListener {
        void onMissingKey(String vin, String vehicleName);
    }

    private Vehicles.Vehicle vehicle;

    public void setVehicle(Context context, Vehicles.Vehicle vehicle, MissingKeyListener missingKeyListener) {
        this.vehicle = vehicle;
        findViewById(R.id.image_missing_virtual_key).setVisibility(Settings.getMissingKeys(context).contains(vehicle.getVin()) ? View.VISIBLE : View.GONE);

        View progress = findViewById(R.id.progress_vehicle);
        progress.setVisibility(View.VISIBLE);
        this.vehicle.data().load(context, true, new Vehicles.VehicleDataListener() {
            @Override
            public void onReady(TeslaFleetAPI.Response response, Vehicles.Vehicle.VehicleData vehicleData) {
                progress.setVisibility(View.GONE);
                // On failure, the name slot holds a generic failure title and the model slot holds
                // the error and its description, separated by a blank line.
                if(response.isSuccess()) {
                    setValues(vehicleData.getVehicleName(), vehicleData.getModelName(),
                            getModelDrawable(vehicleData.getCarType()));
                    // The missing-key set is read again after the load, so the current set
                    // decides; the callback receives the loaded vehicle name.
                    if(missingKeyListener != null && Settings.getMissingKeys(context).contains(vehicle.getVin()))
                        missingKeyListener.onMissingKey(vehicle.getVin(), vehicleData.getVehicleName());
                } else setValues(context.getString(R.string.vehicle_data_failed),
                        response.getError() + "\n\n" + response.getErrorDescription(), R.drawable.ic_error);
            }
        });
    }

    void setValues(String name, String model, int resId) {
        TextView text = findViewById(R.id.vehicle_name);
        text.setText(name);
        text = findViewById(R.id.vehicle_model);
        text.setText(model);
        ImageView imageView = findViewById(R.id.vehicle_image);
        imageView.setImageResource(resId);
        // Each call makes the image visible, whatever its state in the layout.
        imageView.setVisibility(VISIBLE);
    }

    private int getModelDrawable(String carType) {
        int resID;
        // Several type strings share one drawable, and any type not listed falls back to the logo
        // drawable.
        switch (carType) {
            case "models":
            case "models2":
            case "lychee":
                resID = R.drawable.side_model_s;
                break;
            case "modelx":
            case "tamarind":
                resID = R.drawable.side_model_x;
                break;
            case "highland":
            case "model3":
                resID = R.drawable.side_model_3;
                break;
            case "modely":
                resID = R.drawable.side_model_y;
                break;
            case "cybertruck":
                resID = R.drawable.side_model_cybertruck;
                break;
            case "modelroadster":
                resID = R.drawable.side_model_roadster;
                break;
            default:
                resID = R.drawable.tesla_logo;
        }
        return resID;
    }
}
