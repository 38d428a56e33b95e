/*
 * Shows a scrollable list of stations from the host activity's StationProvider and lets the user
 * pick one. onCreateDialog builds the list and adapter from the provider's stations. When the
 * dialog appears, onShow optionally populates the stations first. bindStations then fetches
 * missing observations, and bindStation either adds a "No Data" placeholder or loads the icon,
 * refreshing the adapter each time. Tapping a row with observations passes that station to
 * selectStation and closes the dialog. The host must be a WeatherActivity, and the
 * "currentStation" argument marks the selected row.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import java.util.List;

import app.forecast.loader.ObservationLoader;
import resources.Drawables;
import resources.Layouts;
import resources.ViewIds;
import weather.util.DateUtils;

public class StationListDialog extends DialogFragment {

    /**
     * Created in onCreateDialog. It stays null if the station list failed to load, so every
     * callback checks it before refreshing.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Stations without observations are fetched asynchronously and bound when each fetch
     * completes. The rest are bound at once, so rows fill in as results arrive.
     */
    private void bindStations(List<Station> stations) {
        for (final Station station : stations) {
            if (station.getObservations() == null) {
                ObservationLoader.mergeStationAsync(station, new Runnable() {
                    @Override
                    public void run() {
                        bindStation(station);
                    }
                });
            } else {
                bindStation(station);
            }
        }
    }

    private void bindStation(Station station) {
        // Fetch and icon callbacks can arrive after the dialog is dismissed. Returning here keeps
        // them from updating a closed dialog.
        if (getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        if (station.getObservations() != null) {
            // The icon loads in the background and notifies the adapter again once its bitmap is
            // ready, so the row picks it up later.
            station.getObservations().getIcon().loadInBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, getContext());
        } else {
            // A fetch that produced nothing gets a placeholder. This also makes the row
            // selectable, since the click handler requires observations.
            Observations obs = new Observations();
            obs.setText("No Data");
            obs.getIcon().setBitmap(Icon.loadDefaultBitmap(getContext()));
            station.setObservations(obs);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Station");
        List<Station> stations = stationProvider.getStations();
        // A null list shows an error message in place of the list view.
        if (stations == null) {
            builder.setMessage("Error loading station list");
            return builder.create();
        }
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(Layouts.stationListDialog, null);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(ViewIds.stationList);
        // The list's own size does not depend on its contents, so RecyclerView can skip a full
        // relayout when notifyDataSetChanged fires.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new StationAdapter(stations);
        recyclerView.setAdapter(adapter);
        builder.setView(view);
        Dialog dialog = builder.create();
        // Binding waits for onShow because bindStation drops updates while the dialog is not
        // showing. Starting it earlier would lose them.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            private void bindStationList(@NonNull List<Station> stations) {
                StationListDialog.this.bindStations(stations);
            }
            @Override
            public void onShow(DialogInterface dialog) {
                if (getActivity() != null) {
                    StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
                    final List<Station> stations = stationProvider.getStations();
                    if (stations != null) {
                        // With both loader flags set, the station list is populated first and
                        // bound in its callback. Otherwise the stations are bound as they are.
                        if (ObservationLoader.allowStationListSearch && ObservationLoader.synopticEnabled) {
                            ObservationLoader.populateStationsAsync(stations, () -> bindStationList(stations));
                        } else {
                            StationListDialog.this.bindStations(stations);
                        }
                    }
                }
            }
        });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    private class StationAdapter extends RecyclerView.Adapter<StationAdapter.StationViewHolder> {

        private List<Station> stations;

        StationAdapter(List<Station> inputStations) {
            stations = inputStations;
        }

        @Override
        public int getItemCount() {
            return stations.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public void bindStationView(StationViewHolder holder, int pos) {
            Station station = stations.get(pos);
            Units units = Units.getInstance();
            String currentStation = getArguments().getString("currentStation");
            // The row whose id equals the "currentStation" argument gets a " (Selected)" suffix.
            holder.nameText.setText(currentStation != null && currentStation.equals(station.getId())
                    ? station.getId() + " (Selected)" : station.getId());
            holder.distanceText.setText(station.hasDistance() ? station.getDistance(units) + " " + units.getDistanceUnit() : "NA");
            Observations obs = station.getObservations();
            if (obs != null) {
                holder.timeText.setText(obs.getText());

                // Missing values show "--" so a rebound row does not keep text from an earlier
                // bind.
                holder.tempText.setText(obs.hasTemperature() ? obs.getRoundedTemperature(units) + units.getTemperatureUnitName() : "--");
                if (obs.hasWindSpeed()) {
                    holder.windText.setText(String.valueOf(obs.getRoundedWindSpeed(units)));
                    holder.windUnitText.setText(units.getSpeedUnitName());
                } else {
                    holder.windText.setText("--");
                    // A single space blanks the unit label without collapsing it.
                    holder.windUnitText.setText(" ");
                }
                holder.conditionText.setText(obs.hasValidWindDirection() ? obs.getWindDirectionMedium() : "");
                holder.alertText.setText(station.hasObservationText() ? station.getTimeStampText() : "--");
                //highlight observations that are not recent
                if (station.hasObservationText() && !ObservationLoader.isRecentDate(DateUtils.parseTimeStamp(station.getObservations().getTimeStamp()))) {
                    holder.alertText.setBackgroundResource(Drawables.staleBackground);
                } else {
                    // Clearing the background removes the highlight when a rebind finds the
                    // observation recent.
                    holder.alertText.setBackgroundColor(Color.TRANSPARENT);
                }
                Icon stnIcon = obs.getIcon();
                if (stnIcon.hasBitmap()) {
                    holder.iconView.setImageBitmap(stnIcon.getBitmap());
                }
                // Visibility is only switched on here, and nothing in this method hides the extra
                // fields.
                if (WeatherApplication.showExtraInfo) {
                    holder.extraLabel.setVisibility(View.VISIBLE);
                    holder.extraValue.setVisibility(View.VISIBLE);
                    holder.extraValue.setText(station.getObservations().getStationId());
                }
            }
        }

        @Override
        public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(Layouts.stationListItem, parent, false);
            final StationViewHolder holder = new StationViewHolder(layoutView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time, not captured at bind, and NO_POSITION is
                    // rejected. Rows whose observations have not arrived yet cannot be chosen.
                    int pos = holder.getAdapterPosition();
                    if (getActivity() != null && pos != RecyclerView.NO_POSITION && stations.get(pos).getObservations() != null) {
                        StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
                        stationProvider.selectStation(stations.get(holder.getAdapterPosition()));
                        dismiss();
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(StationViewHolder holder, int position) {
            bindStationView(holder, position);
        }

        class StationViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView nameText;
            TextView timeText;
            ImageView iconView;
            TextView tempText;
            TextView humidityText;
            TextView windText;
            TextView windUnitText;
            TextView conditionText;
            TextView distanceText;
            TextView alertText;
            TextView extraLabel, extraValue;


            /**
             * Looks up each child view once, so binding does not search the layout again.
             */
            StationViewHolder(View v) {
                super(v);
                view = v;
                nameText = (TextView) v.findViewById(ViewIds.stationName);
                timeText = (TextView) v.findViewById(ViewIds.stationTime);
                iconView = (ImageView) v.findViewById(ViewIds.stationIcon);
                tempText = (TextView) v.findViewById(ViewIds.stationTemp);
                humidityText = (TextView) v.findViewById(ViewIds.stationHumidity);
                windText = (TextView) v.findViewById(ViewIds.stationWind);
                windUnitText = (TextView) v.findViewById(ViewIds.stationWindUnit);
                conditionText = (TextView) v.findViewById(ViewIds.stationCondition);
                distanceText = (TextView) v.findViewById(ViewIds.stationDistance);
                alertText = (TextView) v.findViewById(ViewIds.stationAlert);
                extraLabel = (TextView) v.findViewById(ViewIds.stationExtraLabel);
                extraValue = (TextView) v.findViewById(ViewIds.stationExtraValue);
            }
        }
    }

    /**
     * Implemented by the host activity's provider. It supplies the current stations and receives
     * the user's choice from both this list and StationMapDialog.
     */
    public interface StationProvider {
        List<Station> getStations();
        void selectStation(Station station);
    }
}
