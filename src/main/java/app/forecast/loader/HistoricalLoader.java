/*
 * Builds an hourly history from a JSON feed of station observations. loadHistorical parses each
 * feature's properties into an Observation, with readValue converting metric readings to imperial
 * units. Each Observation goes to a PeriodAggregator, which places it in a slot by how many hours
 * before the aggregator's creation it was taken. toHours then trims empty leading slots, fills
 * timestamp gaps and returns an Hours object. Missing readings are carried as NaN throughout,
 * except precipitation, which is kept at zero.
 */
package app.forecast.loader;

import android.util.Log;

import com.solriria.weatherhere.model.Hours;

import app.io.Stopwatch;
import java.util.Arrays;
import weather.util.DateUtils;
import weather.util.UnitConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state. INSTANCE exists so that the static loader can call the private instance parsers.
 */
public final class HistoricalLoader {
    public static final HistoricalLoader INSTANCE = new HistoricalLoader();

    private HistoricalLoader() {
    }

    /**
     * hourCount sets the window length in hours, and startOffsetMillis is subtracted from every
     * stored timestamp. Returns null for null data, for a feed in which no observation falls
     * inside the window, and whenever any parse step throws, such as a feature missing its
     * properties or timestamp.
     */
    public static final Hours loadHistorical(String data, int hourCount, int startOffsetMillis) {
        if (data == null) {
            return null;
        }
        try {
            Stopwatch stopwatch = new Stopwatch();
            stopwatch.start();

            // Created before parsing starts, so every slot position is measured from this moment.
            PeriodAggregator aggregator = new PeriodAggregator(hourCount, startOffsetMillis);
            JSONObject json = new JSONObject(data);
            JSONArray observations = json.getJSONArray("features");
            int observationCount = observations.length();
            for (int i = 0; i < observationCount; i++) {
                JSONObject obs = observations.getJSONObject(i);
                Observation observation = INSTANCE.parseObservation(
                        obs.getJSONObject("properties"));
                // Each observation is placed on its own, so feature order matters only when two
                // observations share a slot.
                aggregator.addObservation(observation);
            }

            Log.d("HistoricalLoader", "validPeriods: " + aggregator.getValidCount());
            if (aggregator.getValidCount() == 0) {
                return null;
            }
            Hours hours = aggregator.toHours();
            Log.d("HistoricalLoader", "time to load historical: " + stopwatch.elapsedMillis());
            return hours;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    private final Observation parseObservation(JSONObject jsonObject) throws JSONException {
        Observation observation = new Observation();
        // The timestamp is required: a missing or unparsable one throws and fails the whole load.
        // Each reading below instead falls back to NaN on its own.
        observation.setTimestamp(DateUtils.parseDate(jsonObject.getString("timestamp"), DateUtils.getInputFormat()).getTime());
        observation.setTemperature(readValue(jsonObject, "temperature"));
        observation.setDewpoint(readValue(jsonObject, "dewpoint"));
        observation.setHumidity(readValue(jsonObject, "relativeHumidity"));
        observation.setWindSpeed(readValue(jsonObject, "windSpeed"));
        observation.setWindDirection(readValue(jsonObject, "windDirection"));
        observation.setWindGust(readValue(jsonObject, "windGust"));
        observation.setPressure(readValue(jsonObject, "barometricPressure"));
        observation.setPrecipitation(readValue(jsonObject, "precipitationLastHour"));
        // Missing precipitation counts as zero so a slot can compare it.
        if (Double.isNaN(observation.getPrecipitation())) {
            observation.setPrecipitation(0.0);
        }

        return observation;
    }

    /**
     * Reads key.value and key.unitCode and converts them: speeds to mph, temperatures to
     * Fahrenheit, metres to feet, millimetres to inches, pascals to inches of mercury, and
     * percentages rounded to whole numbers. Angles and unknown units pass through unchanged. Any
     * JSONException, such as a missing object, value or unit code, gives NaN.
     */
    private final double readValue(JSONObject jsonObject, String key) {
        try {
            double value = jsonObject.getJSONObject(key).getDouble("value");
            String unitCode = jsonObject.getJSONObject(key).getString("unitCode");
            if (unitCode != null) {
                // The switch matches on hash codes first, and each case then checks the exact
                // string, since different strings can share a hash. A code that matches only the
                // hash returns the raw value.
                switch (unitCode.hashCode()) {
                    case -2091684280:
                        return !unitCode.equals("wmoUnit:m_s-1")
                                ? value : UnitConverter.mpsToMph(value);
                    case -1625629083:
                        return !unitCode.equals("unit:km_h-1")
                                ? value : UnitConverter.kilometersToMilesPrecise(value);
                    case -1523841208:
                        return !unitCode.equals("wmoUnit:percent")
                                ? value : (double) Math.round(value);
                    case -1378950736:
                        return !unitCode.equals("wmoUnit:m")
                                ? value : UnitConverter.metersToFeet(value);
                    case -840527881:
                        return !unitCode.equals("unit:m")
                                ? value : UnitConverter.metersToFeet(value);
                    case -752946936:
                        if (unitCode.equals("wmoUnit:degree_(angle)")) {
                            return value;
                        } else {
                            return value;
                        }
                    case -506934989:
                        return !unitCode.equals("unit:degC")
                                ? value : UnitConverter.celsiusToFahrenheit(value);
                    case -462571444:
                        return !unitCode.equals("wmoUnit:km_h-1")
                                ? value : UnitConverter.kilometersToMilesPrecise(value);
                    case -286561337:
                        return !unitCode.equals("unit:Pa")
                                ? value : UnitConverter.pascalsToInchesHg(value);
                    case -286560426:
                        return !unitCode.equals("unit:mm")
                                ? value : UnitConverter.millimetersToInches(value);
                    case 202199342:
                        return !unitCode.equals("wmoUnit:Pa")
                                ? value : UnitConverter.pascalsToInchesHg(value);
                    case 202200253:
                        return !unitCode.equals("wmoUnit:mm")
                                ? value : UnitConverter.millimetersToInches(value);
                    case 871689761:
                        if (unitCode.equals("unit:degree_(angle)")) {
                            return value;
                        } else {
                            return value;
                        }
                    case 1040642266:
                        return !unitCode.equals("wmoUnit:degC")
                                ? value : UnitConverter.celsiusToFahrenheit(value);
                    case 1076077647:
                        return !unitCode.equals("unit:percent")
                                ? value : (double) Math.round(value);
                    case 1473028367:
                        return !unitCode.equals("unit:m_s-1")
                                ? value : UnitConverter.mpsToMph(value);
                    default:
                        return value;
                }
            }
            return value;
        } catch (JSONException e) {
            return Double.NaN;
        }
    }

    /**
     * Keeps one slot per hour in parallel arrays, where slot periodCount - 1 is the hour just
     * before creation and slot 0 is the oldest. A slot counts as filled once its timestamp is
     * non-zero.
     */
    private static final class PeriodAggregator {
        private int periodCount;
        private final int startOffset;
        private long[] timestamps;
        private double[] temperatures;
        private double[] dewPoints;
        private double[] humidities;
        private double[] windSpeeds;
        private double[] windGusts;
        private double[] windDirections;
        private double[] pressures;
        private double[] precipitations;
        private int validCount;
        /**
         * Reference time for every slot position; each observation is placed by how many whole
         * hours before this moment it was taken.
         */
        private final long createdMillis;

        public PeriodAggregator(int periodCount, int startOffset) {
            this.periodCount = periodCount;
            this.startOffset = startOffset;
            // Timestamps start at 0, which is the empty-slot marker that addObservation checks.
            this.timestamps = new long[periodCount];
            // Every reading starts as NaN, meaning missing, except precipitation, which starts at
            // 0 so it can be compared.
            double[] temps = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                temps[i] = Double.NaN;
            }
            this.temperatures = temps;

            double[] dews = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                dews[i] = Double.NaN;
            }
            this.dewPoints = dews;

            double[] hums = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                hums[i] = Double.NaN;
            }
            this.humidities = hums;

            double[] wspd = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                wspd[i] = Double.NaN;
            }
            this.windSpeeds = wspd;

            double[] wdir = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                wdir[i] = Double.NaN;
            }
            this.windDirections = wdir;

            double[] wgust = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                wgust[i] = Double.NaN;
            }
            this.windGusts = wgust;

            double[] press = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                press[i] = Double.NaN;
            }
            this.pressures = press;

            double[] precip = new double[periodCount];
            for (int i = 0; i < periodCount; i++) {
                precip[i] = 0.0;
            }
            this.precipitations = precip;

            this.createdMillis = System.currentTimeMillis();
        }

        /**
         * Integer division truncates the age to whole hours. With 24 periods, an observation 2.5
         * hours old gives periodsAway 2 and index 21, while one 30 hours old gives index -7 and is
         * skipped. A timestamp less than an hour in the future also truncates to 0 and lands in
         * the newest slot.
         */
        public final void addObservation(Observation observation) {
            long periodsAway = (this.createdMillis - observation.getTimestamp()) / 3600000;
            int index = (this.periodCount - ((int) periodsAway)) - 1;

            if (index < 0 || index >= this.periodCount) {
                Log.d("HistoricalLoader", "period outside window, skipping...");
            } else if (this.timestamps[index] == 0) {
                // Stores the observation's own time, shifted by startOffset, rather than the start
                // of the hour.
                this.timestamps[index] = observation.getTimestamp() - this.startOffset;

                temperatures[index] = observation.getTemperature();

                dewPoints[index] = observation.getDewpoint();

                humidities[index] = observation.getHumidity();

                windSpeeds[index] = observation.getWindSpeed();

                windDirections[index] = observation.getWindDirection();

                windGusts[index] = observation.getWindGust();

                pressures[index] = observation.getPressure();

                precipitations[index] = observation.getPrecipitation();

                this.validCount++;
            } else {
                if (Double.isNaN(temperatures[index])) {
                    temperatures[index] = observation.getTemperature();
                }

                if (Double.isNaN(dewPoints[index])) {
                    dewPoints[index] = observation.getDewpoint();
                }

                if (Double.isNaN(humidities[index])) {
                    humidities[index] = observation.getHumidity();
                }

                if (Double.isNaN(windSpeeds[index])) {
                    windSpeeds[index] = observation.getWindSpeed();
                }

                if (Double.isNaN(windDirections[index])) {
                    windDirections[index] = observation.getWindDirection();
                }

                if (Double.isNaN(windGusts[index])) {
                    windGusts[index] = observation.getWindGust();
                }

                if (Double.isNaN(pressures[index])) {
                    pressures[index] = observation.getPressure();
                }

                // Precipitation is never NaN here, so the largest last-hour amount in the slot is
                // kept: 0.1 then 0.05 gives 0.1.
                if (Double.isNaN(precipitations[index])) {
                    precipitations[index] = observation.getPrecipitation();
                } else {
                    precipitations[index] = Math.max(precipitations[index], observation.getPrecipitation());
                }
            }
        }

        /**
         * Drops leading slots that have no positive timestamp, so the history begins at the oldest
         * filled hour. Every array is cut from the same offset so they stay aligned. For example,
         * timestamps [0, 0, t, 0, u] give firstOffset 2 and the result [t, t + 3600000, u].
         */
        public final Hours toHours() {
            int firstOffset = this.periodCount;
            int i = 0;
            int length = this.timestamps.length;

            while (true) {
                if (i >= length) {
                    break;
                } else if (this.timestamps[i] <= 0) {
                    i++;
                } else {
                    firstOffset = i;
                    break;
                }
            }

            // If no slot is filled, firstOffset stays at periodCount and every array comes out
            // empty. loadHistorical returns null before reaching this point when validCount is 0.
            long[] timeStamps = Arrays.copyOfRange(this.timestamps, firstOffset, this.periodCount);
            if (timeStamps.length > 1) {
                for (i = 1; i < timeStamps.length; i++) {
                    // An empty slot after the first filled one gets the previous time plus one
                    // hour, which keeps the timestamps increasing. Its readings stay NaN, or 0 for
                    // precipitation.
                    if (timeStamps[i] == 0) {
                        timeStamps[i] = timeStamps[i - 1] + 3600000;
                    }
                }
            }

            Log.d("HistoricalLoader", "getHours: " + firstOffset + " - " + this.periodCount);
            Hours hours = new Hours(timeStamps);
            hours.setTemperatures(Arrays.copyOfRange(this.temperatures, firstOffset, this.periodCount));
            hours.setDewPoints(Arrays.copyOfRange(this.dewPoints, firstOffset, this.periodCount));
            hours.setHumidities(Arrays.copyOfRange(this.humidities, firstOffset, this.periodCount));
            hours.setWindSpeedsPlaceholder(Arrays.copyOfRange(this.windSpeeds, firstOffset, this.periodCount));
            hours.setWindGustsPlaceholder(Arrays.copyOfRange(this.windGusts, firstOffset, this.periodCount));
            hours.setAirQualities(Arrays.copyOfRange(this.windDirections, firstOffset, this.periodCount));
            hours.setPressures(Arrays.copyOfRange(this.pressures, firstOffset, this.periodCount));
            hours.setPrecipAmounts(Arrays.copyOfRange(this.precipitations, firstOffset, this.periodCount));

            hours.sanitize();
            hours.computeFeelsLike();
            return hours;
        }

        /**
         * Counts the slots filled by a first observation; later observations in an already-filled
         * slot are not counted.
         */
        public final int getValidCount() {
            return this.validCount;
        }
    }

    /**
     * One parsed set of readings. Every reading starts as NaN, so anything readValue could not
     * read stays marked as missing, and timestamp starts at 0.
     */
    private static final class Observation {
        private long timestamp;
        private double temperature = Double.NaN;
        private double dewpoint = Double.NaN;
        private double humidity = Double.NaN;
        private double windSpeed = Double.NaN;
        private double windGust = Double.NaN;
        private double windDirection = Double.NaN;
        private double pressure = Double.NaN;
        private double precipitation = Double.NaN;

        public final double getDewpoint() {
            return this.dewpoint;
        }

        public final double getHumidity() {
            return this.humidity;
        }

        public final double getPrecipitation() {
            return this.precipitation;
        }

        public final double getPressure() {
            return this.pressure;
        }

        public final double getTemperature() {
            return this.temperature;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final double getWindDirection() {
            return this.windDirection;
        }

        public final double getWindGust() {
            return this.windGust;
        }

        public final double getWindSpeed() {
            return this.windSpeed;
        }

        public final void setDewpoint(double d) {
            this.dewpoint = d;
        }

        public final void setHumidity(double d) {
            this.humidity = d;
        }

        public final void setPrecipitation(double d) {
            this.precipitation = d;
        }

        public final void setPressure(double d) {
            this.pressure = d;
        }

        public final void setTemperature(double d) {
            this.temperature = d;
        }

        public final void setTimestamp(long j) {
            this.timestamp = j;
        }

        public final void setWindDirection(double d) {
            this.windDirection = d;
        }

        public final void setWindGust(double d) {
            this.windGust = d;
        }

        public final void setWindSpeed(double d) {
            this.windSpeed = d;
        }
    }
}
