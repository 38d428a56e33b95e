/*
 * Runs after one station's observations have been fetched. If the map dialog is still showing, it
 * fills in a "No Data" placeholder when the fetch left no observations. It then posts a
 * RefreshRunnable to the dialog's handler so the markers and camera are redrawn on that thread.
 */
package dialog;

import android.os.Handler;

import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.util.List;

class StationDataTask implements Runnable {
    final StationMapDialog owner;
    final Station station;
    final List stations;
    final Handler handler;

    StationDataTask(StationMapDialog target, Station station, List stations, Handler handler) {
        owner = target;
        this.station = station;
        this.stations = stations;
        this.handler = handler;
    }

    public void run() {
        if (owner.getDialog() != null && owner.getDialog().isShowing()) {
            // The placeholder makes the station pass addStationMarkers' observations check, so it
            // still gets a marker.
            if (station.getObservations() == null) {
                Observations obs = new Observations();
                obs.setText("No Data");
                obs.getIcon().setBitmap(Icon.loadDefaultBitmap(owner.getContext()));
                station.setObservations(obs);
            }
            Runnable recRunnable = new RefreshRunnable(this);
            handler.post(recRunnable);
        }
    }
}
