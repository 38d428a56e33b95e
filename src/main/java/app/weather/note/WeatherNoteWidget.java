/*
 * Keeps one ongoing weather notification, with the note id from getNoteId, in step with the app's
 * widget update machinery, using the static NoteState as the only shared store between calls.
 * startIfNeeded creates the notification channel and asks for an update, through a scheduled job
 * or a direct service start. The update callbacks updateNote and updateLocation fill the state,
 * and every path ends in showNotification, which applies the saved theme and posts the note. On
 * API 31 and above the note is an inbox list of styled text lines with Update and Configure
 * actions; below that it shows the RemoteViews layout as custom content. removeNote clears the
 * state and cancels both the phone and wearable copies.
 */
package app.weather.note;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.forecast.ForecastFragmentLoader;
import app.forecast.loader.ObservationLoader;
import app.resources2.Drawables;
import app.resources2.Layouts;
import app.resources2.Values;
import app.resources2.ViewIds;

import com.solriria.weatherhere.WearUpdateService;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.widget.BaseWeatherAppWidgetProvider;
import com.solriria.weatherhere.widget.WidgetUpdateJobService;
import com.solriria.weatherhere.widget.WidgetUpdateService;

import java.util.List;

import weather.util.DateUtils;
import weather.util.UnitConverter;

/**
 * Most of the notification logic lives in static members that share one NoteState; the instance
 * overrides only supply the layout and default size to the base provider.
 */
public class WeatherNoteWidget extends BaseWeatherAppWidgetProvider {

    /**
     * Null means no note has been started or it was removed; hasNote also needs views, which
     * startIfNeeded never sets.
     */
    private static NoteState state;
    /**
     * Set while startIfNeeded is waiting for its requested update, so a second call does not
     * request another. It is cleared when the note is shown, when it is removed, on the
     * already-scheduled skip and on a failed start.
     */
    private static boolean starting = false;

    /**
     * Fields persist across updates because the same instance is reused. The spannable lines and
     * intents are only filled and read on API 31 and above, while views serves the custom-content
     * layout below that and the theme calls.
     */
    private static class NoteState {
        /**
         * 1000 is outside every case of getConditionDrawable, so until a real reading arrives the
         * small icon is the unknown-temperature drawable.
         */
        int temperature = 1000;
        String location;
        RemoteViews views;
        SpannableStringBuilder collapsed, conditions, temperatureLine, wind, humidity, dewpoint, pressure, extraLine,
                               sun, station, updated;
        PendingIntent updateIntent, contentIntent, configureIntent;
        Bitmap icon;
    }

    /**
     * Clears the state before cancelling, so hasNote is false right away and a later startIfNeeded
     * can begin again. The note id is passed to the base provider's onDeleted through a throwaway
     * instance, because this method is static.
     */
    public static void removeNote(Context context) {
        state = null;
        starting = false;
        cancelWearNote(context);
        int[] ids = new int[1];
        ids[0] = getNoteId();
        new WeatherNoteWidget().onDeleted(context, ids);
    }

    @Override
    protected int getLayoutId() {
        return Layouts.weatherNote;
    }
    /**
     * This 64 and the width of 160 below are repeated as extras in startIfNeeded's update intent,
     * so change both places together.
     */
    @Override
    protected int getDefaultHeight() {
        return 64;
    }
    @Override
    protected int getDefaultWidth() {
        return 160;
    }

    /**
     * Nothing is customised here; the note's colours are set by applyTheme each time
     * showNotification runs.
     */
    @Override
    protected void customizeViews(RemoteViews views) {

    }

    /**
     * One id serves as the notification id, the pending-job id that startIfNeeded looks for, the
     * prefix of every preference key and the widget-id extra. The flags are checked in the order
     * C, B, A and the first true one wins; if none is set the result is -99.
     */
    public static int getNoteId() {
        if (WeatherApplication.resourceFlagC) {
            return -6;
        } else if (WeatherApplication.resourceFlagB) {
            return -7;
        } else if (WeatherApplication.resourceFlagA) {
            return -42;
        } else {
            return -99;
        }
    }

    /**
     * Picks the PNG loader or the icon loader from the URL, then adds a corner badge when
     * drawBadge is set. A missing URL, a thrown exception or a null result all fall back to
     * Icon.loadDefaultBitmap.
     */
    public static Bitmap loadIcon(Icon icon, boolean drawBadge, Context context) {
        if (!icon.hasUrl()) {
            return Icon.loadDefaultBitmap(context);
        }

        // Only runs on the URL path; the no-URL branch above returns the default bitmap before any
        // resources are set up.
        Icon.initResources(context);
        Bitmap iconource = null;
        try {
            if (Icon.isDirectImage(icon.getUrl())) {
                iconource = Icon.loadPngBitmap(icon.getUrl(), context);
            } else
                iconource = Icon.loadIconBitmap(icon.getUrl(), context);
            // The badge is drawn over whatever bitmap the loader returned.
            if (drawBadge)
                iconource = Icon.addCornerBadge(iconource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Covers both the exception case, where iconource stays null, and a loader that returned
        // null.
        if (iconource == null)
            iconource = Icon.loadDefaultBitmap(context);

        return iconource;
    }

    /**
     * startIfNeeded sets state without views, so a note that is only starting does not count as
     * present until an update supplies its layout.
     */
    public static boolean hasNote() {
        return state != null && state.views != null;
    }

    /**
     * Maps the temperature code built in updateNote to a small-icon drawable. Codes 0 to 140 give
     * tempN, and codes 9900 to 9990 stand for minus 0 to minus 90. For example, -12 becomes 9912
     * and then tempMinus12, while 23 gives temp23. Anything else, such as 141, -91 (code 9991) or
     * the default 1000, falls through to tempUnknown.
     */
    private static int getConditionDrawable(int temp) {
        switch (temp) {
            case 0: return Drawables.temp0;
            case 1: return Drawables.temp1;
            case 2: return Drawables.temp2;
            case 3: return Drawables.temp3;
            case 4: return Drawables.temp4;
            case 5: return Drawables.temp5;
            case 6: return Drawables.temp6;
            case 7: return Drawables.temp7;
            case 8: return Drawables.temp8;
            case 9: return Drawables.temp9;
            case 10: return Drawables.temp10;
            case 11: return Drawables.temp11;
            case 12: return Drawables.temp12;
            case 13: return Drawables.temp13;
            case 14: return Drawables.temp14;
            case 15: return Drawables.temp15;
            case 16: return Drawables.temp16;
            case 17: return Drawables.temp17;
            case 18: return Drawables.temp18;
            case 19: return Drawables.temp19;
            case 20: return Drawables.temp20;
            case 21: return Drawables.temp21;
            case 22: return Drawables.temp22;
            case 23: return Drawables.temp23;
            case 24: return Drawables.temp24;
            case 25: return Drawables.temp25;
            case 26: return Drawables.temp26;
            case 27: return Drawables.temp27;
            case 28: return Drawables.temp28;
            case 29: return Drawables.temp29;
            case 30: return Drawables.temp30;
            case 31: return Drawables.temp31;
            case 32: return Drawables.temp32;
            case 33: return Drawables.temp33;
            case 34: return Drawables.temp34;
            case 35: return Drawables.temp35;
            case 36: return Drawables.temp36;
            case 37: return Drawables.temp37;
            case 38: return Drawables.temp38;
            case 39: return Drawables.temp39;
            case 40: return Drawables.temp40;
            case 41: return Drawables.temp41;
            case 42: return Drawables.temp42;
            case 43: return Drawables.temp43;
            case 44: return Drawables.temp44;
            case 45: return Drawables.temp45;
            case 46: return Drawables.temp46;
            case 47: return Drawables.temp47;
            case 48: return Drawables.temp48;
            case 49: return Drawables.temp49;
            case 50: return Drawables.temp50;
            case 51: return Drawables.temp51;
            case 52: return Drawables.temp52;
            case 53: return Drawables.temp53;
            case 54: return Drawables.temp54;
            case 55: return Drawables.temp55;
            case 56: return Drawables.temp56;
            case 57: return Drawables.temp57;
            case 58: return Drawables.temp58;
            case 59: return Drawables.temp59;
            case 60: return Drawables.temp60;
            case 61: return Drawables.temp61;
            case 62: return Drawables.temp62;
            case 63: return Drawables.temp63;
            case 64: return Drawables.temp64;
            case 65: return Drawables.temp65;
            case 66: return Drawables.temp66;
            case 67: return Drawables.temp67;
            case 68: return Drawables.temp68;
            case 69: return Drawables.temp69;
            case 70: return Drawables.temp70;
            case 71: return Drawables.temp71;
            case 72: return Drawables.temp72;
            case 73: return Drawables.temp73;
            case 74: return Drawables.temp74;
            case 75: return Drawables.temp75;
            case 76: return Drawables.temp76;
            case 77: return Drawables.temp77;
            case 78: return Drawables.temp78;
            case 79: return Drawables.temp79;
            case 80: return Drawables.temp80;
            case 81: return Drawables.temp81;
            case 82: return Drawables.temp82;
            case 83: return Drawables.temp83;
            case 84: return Drawables.temp84;
            case 85: return Drawables.temp85;
            case 86: return Drawables.temp86;
            case 87: return Drawables.temp87;
            case 88: return Drawables.temp88;
            case 89: return Drawables.temp89;
            case 90: return Drawables.temp90;
            case 91: return Drawables.temp91;
            case 92: return Drawables.temp92;
            case 93: return Drawables.temp93;
            case 94: return Drawables.temp94;
            case 95: return Drawables.temp95;
            case 96: return Drawables.temp96;
            case 97: return Drawables.temp97;
            case 98: return Drawables.temp98;
            case 99: return Drawables.temp99;
            case 100: return Drawables.temp100;
            case 101: return Drawables.temp101;
            case 102: return Drawables.temp102;
            case 103: return Drawables.temp103;
            case 104: return Drawables.temp104;
            case 105: return Drawables.temp105;
            case 106: return Drawables.temp106;
            case 107: return Drawables.temp107;
            case 108: return Drawables.temp108;
            case 109: return Drawables.temp109;
            case 110: return Drawables.temp110;
            case 111: return Drawables.temp111;
            case 112: return Drawables.temp112;
            case 113: return Drawables.temp113;
            case 114: return Drawables.temp114;
            case 115: return Drawables.temp115;
            case 116: return Drawables.temp116;
            case 117: return Drawables.temp117;
            case 118: return Drawables.temp118;
            case 119: return Drawables.temp119;
            case 120: return Drawables.temp120;
            case 121: return Drawables.temp121;
            case 122: return Drawables.temp122;
            case 123: return Drawables.temp123;
            case 124: return Drawables.temp124;
            case 125: return Drawables.temp125;
            case 126: return Drawables.temp126;
            case 127: return Drawables.temp127;
            case 128: return Drawables.temp128;
            case 129: return Drawables.temp129;
            case 130: return Drawables.temp130;
            case 131: return Drawables.temp131;
            case 132: return Drawables.temp132;
            case 133: return Drawables.temp133;
            case 134: return Drawables.temp134;
            case 135: return Drawables.temp135;
            case 136: return Drawables.temp136;
            case 137: return Drawables.temp137;
            case 138: return Drawables.temp138;
            case 139: return Drawables.temp139;
            case 140: return Drawables.temp140;

            // 9900 shares the plain zero drawable. updateNote never produces it, because zero is
            // not negative and stays 0.
            case 9900: return Drawables.temp0;
            case 9901: return Drawables.tempMinus1;
            case 9902: return Drawables.tempMinus2;
            case 9903: return Drawables.tempMinus3;
            case 9904: return Drawables.tempMinus4;
            case 9905: return Drawables.tempMinus5;
            case 9906: return Drawables.tempMinus6;
            case 9907: return Drawables.tempMinus7;
            case 9908: return Drawables.tempMinus8;
            case 9909: return Drawables.tempMinus9;

            case 9910: return Drawables.tempMinus10;
            case 9911: return Drawables.tempMinus11;
            case 9912: return Drawables.tempMinus12;
            case 9913: return Drawables.tempMinus13;
            case 9914: return Drawables.tempMinus14;
            case 9915: return Drawables.tempMinus15;
            case 9916: return Drawables.tempMinus16;
            case 9917: return Drawables.tempMinus17;
            case 9918: return Drawables.tempMinus18;
            case 9919: return Drawables.tempMinus19;
            case 9920: return Drawables.tempMinus20;
            case 9921: return Drawables.tempMinus21;
            case 9922: return Drawables.tempMinus22;
            case 9923: return Drawables.tempMinus23;
            case 9924: return Drawables.tempMinus24;
            case 9925: return Drawables.tempMinus25;
            case 9926: return Drawables.tempMinus26;
            case 9927: return Drawables.tempMinus27;
            case 9928: return Drawables.tempMinus28;
            case 9929: return Drawables.tempMinus29;
            case 9930: return Drawables.tempMinus30;
            case 9931: return Drawables.tempMinus31;
            case 9932: return Drawables.tempMinus32;
            case 9933: return Drawables.tempMinus33;
            case 9934: return Drawables.tempMinus34;
            case 9935: return Drawables.tempMinus35;
            case 9936: return Drawables.tempMinus36;
            case 9937: return Drawables.tempMinus37;
            case 9938: return Drawables.tempMinus38;
            case 9939: return Drawables.tempMinus39;
            case 9940: return Drawables.tempMinus40;
            case 9941: return Drawables.tempMinus41;
            case 9942: return Drawables.tempMinus42;
            case 9943: return Drawables.tempMinus43;
            case 9944: return Drawables.tempMinus44;
            case 9945: return Drawables.tempMinus45;
            case 9946: return Drawables.tempMinus46;
            case 9947: return Drawables.tempMinus47;
            case 9948: return Drawables.tempMinus48;
            case 9949: return Drawables.tempMinus49;
            case 9950: return Drawables.tempMinus50;
            case 9951: return Drawables.tempMinus51;
            case 9952: return Drawables.tempMinus52;
            case 9953: return Drawables.tempMinus53;
            case 9954: return Drawables.tempMinus54;
            case 9955: return Drawables.tempMinus55;
            case 9956: return Drawables.tempMinus56;
            case 9957: return Drawables.tempMinus57;
            case 9958: return Drawables.tempMinus58;
            case 9959: return Drawables.tempMinus59;

            case 9960: return Drawables.tempMinus60;
            case 9961: return Drawables.tempMinus61;
            case 9962: return Drawables.tempMinus62;
            case 9963: return Drawables.tempMinus63;
            case 9964: return Drawables.tempMinus64;
            case 9965: return Drawables.tempMinus65;
            case 9966: return Drawables.tempMinus66;
            case 9967: return Drawables.tempMinus67;
            case 9968: return Drawables.tempMinus68;
            case 9969: return Drawables.tempMinus69;
            case 9970: return Drawables.tempMinus70;
            case 9971: return Drawables.tempMinus71;
            case 9972: return Drawables.tempMinus72;
            case 9973: return Drawables.tempMinus73;
            case 9974: return Drawables.tempMinus74;
            case 9975: return Drawables.tempMinus75;
            case 9976: return Drawables.tempMinus76;
            case 9977: return Drawables.tempMinus77;
            case 9978: return Drawables.tempMinus78;
            case 9979: return Drawables.tempMinus79;
            case 9980: return Drawables.tempMinus80;
            case 9981: return Drawables.tempMinus81;
            case 9982: return Drawables.tempMinus82;
            case 9983: return Drawables.tempMinus83;
            case 9984: return Drawables.tempMinus84;
            case 9985: return Drawables.tempMinus85;
            case 9986: return Drawables.tempMinus86;
            case 9987: return Drawables.tempMinus87;
            case 9988: return Drawables.tempMinus88;
            case 9989: return Drawables.tempMinus89;

            case 9990: return Drawables.tempMinus90;
        }

        return Drawables.tempUnknown;
    }

    public static boolean isNegative(int temp) {
        return temp < 0;
    }

    /**
     * Builds the state from what was saved in the "appWidget" preferences instead of a live
     * loader. updateLocation uses it when no note exists yet. It writes only the RemoteViews
     * fields and leaves temperature at its 1000 default.
     */
    private static void fillViews(Context context, RemoteViews views) {
        if (state == null)
            state = new NoteState();

        state.views = views;
        
        SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        Forecast forecast = WidgetLoader.loadForecastFromPrefs(prefs, getNoteId());
        // Until a location name has been saved, the layout shows "loading...".
        String location = prefs.getString(getNoteId()+".lastLocationName", "loading...");

        state.views.setTextViewText(ViewIds.locationName, UnitConverter.cleanLocationName(location));

        Observations observations = forecast.getObservations();
        // A forecast without a temperature shows "--" instead of a number and unit.
        state.views.setTextViewText(ViewIds.temperature, observations.hasTemperature() ? observations.getRoundedTemperature(forecast.getUnits()) + forecast.getUnits().getTemperatureUnitName() : "--");
        final String wind = observations.getWindDirectionMedium() + " " + observations.getRoundedWindSpeed(forecast.getUnits()) + " " + forecast.getUnits().getSpeedUnitName();
        state.views.setTextViewText(ViewIds.wind, wind);
        state.views.setTextViewText(ViewIds.windLabel, "Wind: ");
        // If no update time was saved, the current time is shown.
        long lastUpdate = prefs.getLong(getNoteId()+".lastUpdate", System.currentTimeMillis());
        String lastUpdateDate = DateUtils.formatTime(lastUpdate, context);
        state.views.setTextViewText(ViewIds.lastUpdated, lastUpdateDate);
        // The hazards flag of the saved forecast decides whether the icon gets the corner badge.
        state.views.setImageViewBitmap(ViewIds.conditionIcon, loadIcon(observations.getIcon(), forecast.hasHazards(), context));

    }

    /**
     * Every update path ends here. It does nothing without views, and otherwise marks the start as
     * finished. The theme is applied to state.views before building, so the custom-content layout
     * used below API 31 carries the saved colours.
     */
    private static void showNotification(Context context) {
        if (!hasNote())
            return;

        starting = false;
        applyTheme(context);

        // This channel id must match the one created in startIfNeeded, because on API 26 and above
        // a notification on a channel that was never created is not shown.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ongoing_note_channel")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setGroup("Current Weather")
                .setGroupSummary(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(getConditionDrawable(state.temperature));

        if (state.location != null)
            builder.setContentTitle(state.location);
        if (state.collapsed != null)
            builder.setContentText(state.collapsed);
        if (state.icon != null)
            builder.setLargeIcon(state.icon);

        // Lines that were switched off were set to null in updateNote and are still passed to
        // addLine here. The Update and Configure actions and the tap intent are only attached on
        // this branch; the older layout supplies its own controls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(new NotificationCompat.InboxStyle()
                    .addLine(state.conditions)
                    .addLine(state.temperatureLine)
                    .addLine(state.wind)
                    .addLine(state.humidity)
                    .addLine(state.dewpoint)
                    .addLine(state.pressure)
                    .addLine(state.extraLine)
                    .addLine(state.sun)
                    .addLine(state.station)
                    .addLine(state.updated));

            builder.setContentIntent(state.contentIntent);
            builder.addAction(Drawables.icUpdate, "Update", state.updateIntent);
            builder.addAction(Drawables.icConfigure, "Configure", state.configureIntent);
        } else {
            builder.setContent(state.views);
        }

        final NotificationManager mNotificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d("WeatherProviderNote", "Notifying");
        // Posting under the fixed note id replaces the earlier note in place. That same id is what
        // cancelWearNote cancels and what startIfNeeded looks for among the active notifications.
        mNotificationManager.notify(getNoteId(), builder.build());

    }

    /**
     * The local notification is cancelled before the wearable request, so it is gone even if
     * starting the service fails. startService can throw, for example when background service
     * starts are not allowed; the exception is printed and ignored.
     */
    public static void cancelWearNote(Context context) {
        NotificationManagerCompat.from(context).cancel(getNoteId());

        try {
            Intent i = new Intent(context, WearUpdateService.class);
            i.setAction("com.solriria.weatherhere.REMOVE_NOTE_WEARABLE");
            context.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the theme saved under the note id and recolours state.views. With no saved theme, only
     * the background is set, from the noteBackground colour resource. "dark" sets only a black
     * background. "light" also recolours the text, the labels and the refresh icon. Any other
     * value leaves the views unchanged.
     */
    private static void applyTheme(Context context) {
        if (!hasNote())
            return;

        SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);

        String theme = prefs.getString(getNoteId()+".theme", null);
        if (theme == null) {
            state.views.setInt(ViewIds.background, "setBackgroundColor", context.getResources().getColor(Values.noteBackground));
            return;
        }

        int darkColor;
        if (theme.equals("dark")) {
            Log.d("WeatherProviderNote", "setTheme: setting dark theme");
            darkColor = Color.BLACK;
            state.views.setInt(ViewIds.background, "setBackgroundColor", darkColor);
        } else if (theme.equals("light")) {
            darkColor = Color.WHITE;
            state.views.setInt(ViewIds.background, "setBackgroundColor", darkColor);
            int black = context.getResources().getColor(Values.lightThemeText);
            state.views.setTextColor(ViewIds.locationName, black);
            state.views.setTextColor(ViewIds.temperature, black);
            state.views.setTextColor(ViewIds.wind, black);
            state.views.setTextColor(ViewIds.lastUpdated, black);

            // Labels use a separate secondary colour, so they stand out less than the values next
            // to them.
            int grey = context.getResources().getColor(Values.lightThemeSecondaryText);
            state.views.setTextColor(ViewIds.secondaryLabel, grey);
            state.views.setTextColor(ViewIds.windLabel, grey);

            state.views.setImageViewResource(ViewIds.refreshButton, Drawables.icUpdate);
        }
    }

    /**
     * Synchronized together with the starting flag, so only one caller moves past the first check.
     * Both the state and the flag are set before any work is done.
     */
    public static synchronized void startIfNeeded(Context context) {
        Log.d("WeatherProviderNote", "startIfNeeded" + (state == null ? "" : " - skipped"));
        // An existing state means an update has already been requested or shown. In that case
        // startIfNeeded does nothing until removeNote or the failure branch resets it.
        if (state != null || starting)
            return;
        starting = true;
        state = new NoteState();

        try {
            // The channel is created on each start from API 26 on. Creating a channel with an id
            // that already exists does not change its importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("ongoing_note_channel", "Current Weather", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
            }

            SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
            // With no saved interval under the note id, the method returns here. The empty state
            // and the starting flag stay set, so later calls stop at the first check until
            // removeNote clears them.
            if (prefs==null || !prefs.contains(getNoteId()+".interval")) {
                return;
            }

            // These extras mirror the note id, this class, getLayoutId and the default width and
            // height, so WidgetUpdateService can treat the note like a widget of that size.
            Intent updateIntent = new Intent(context, WidgetUpdateService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getNoteId())
                                                .putExtra("widgetClass", WeatherNoteWidget.class)
                    .putExtra("layoutId", Layouts.weatherNote).putExtra("width",160).putExtra("height",64);
            // getActiveNotifications needs API 23. A job is still scheduled unless the note is
            // already visible and a pending job carries the note id. That check only finds the job
            // if scheduleJob registers it under the note id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifs = nm.getActiveNotifications();

                for (StatusBarNotification notification : notifs) {
                    if (notification.getId() == getNoteId()) {
                        // note is visible: skip if its update job is already pending
                        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                        List<JobInfo> allPendingJobs = jobScheduler.getAllPendingJobs();
                        for (JobInfo pendingJob : allPendingJobs) {
                            if (pendingJob.getId() == getNoteId()) {
                                Log.d("WeatherProviderNote", "startIfNeeded: skipping notification re-scheduling, already scheduled & visible");
                                // Only the flag is cleared; the state stays non-null, so further
                                // calls still return at the first check.
                                starting = false;
                                return;
                            }
                        }
                    }
                }

                WidgetUpdateJobService.scheduleJob(updateIntent, context);
            } else {
                // Below API 23 there is no visibility check, and the update service is started
                // directly on every successful call.
                context.startService(updateIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            starting = false;
            state = null;
        }
    }

    /**
     * Main render path, called with fresh views and a loader. The views are always stored. Without
     * a forecast with a station, the note shows "No Location" with the unknown-temperature icon.
     * Otherwise the small-icon code is computed, and on API 31 and above every text line, the
     * collapsed line, the large icon and the intents are rebuilt before showNotification posts
     * them.
     */
    public static void updateNote(Context context, RemoteViews views, ForecastFragmentLoader loader, PendingIntent updateIntent, PendingIntent contentIntent, PendingIntent configureIntent) {
        Log.d("WeatherProviderNote", "update note");
        if (state == null)
            state = new NoteState();

        state.views = views;

        if (loader == null || loader.getForecast() == null || !loader.getForecast().hasStation()) {
            // Resets the icon code, so a note that had a reading earlier does not keep an old
            // temperature icon.
            state.temperature = 1000;
            state.location = "No Location";
            showNotification(context);
            return;
        }


        Station station = loader.getForecast().getStation();
        Observations observations = loader.getForecast().getObservations();
        Units units = loader.getForecast().getUnits();
        int temperature = 1000;

        // Negative readings are moved into the 9900 range that getConditionDrawable expects. For
        // example, -7 becomes 9907, and 15 stays 15.
        if (observations.hasTemperature()) {
            temperature = (int)observations.getRoundedTemperature(units);
            Log.d("WeatherProviderNote", "Temp: " + temperature);
            // negative temperatures use the icon ids 9900 + |temp|
            if (isNegative(temperature))
                temperature = Math.abs(temperature) + 9900;
        }

        state.temperature = temperature;

        // 31 is Build.VERSION_CODES.S, the same check showNotification uses to choose the inbox
        // style. Below it, only the views and the temperature code set above are used.
        if (Build.VERSION.SDK_INT >= 31) {
            SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
            int noteId = getNoteId();

            // The title comes from the forecast's nearest city. It overwrites any name stored
            // earlier by updateLocation.
            state.location = UnitConverter.cleanLocationName(loader.getForecast().getNearestCity());

            // Each line below is rebuilt only when its reading exists. If a reading is missing,
            // the field keeps whatever the previous update left in it.
            if (observations.hasText()) {
                // Only the value part is bold, and the label stays plain. SPAN_EXCLUSIVE_EXCLUSIVE
                // keeps text appended later, such as " / Feels like: ", from taking on the earlier
                // span.
                state.conditions = new SpannableStringBuilder().append(observations.getText(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (observations.hasTemperature()) {
                state.temperatureLine = new SpannableStringBuilder("Temp: ").append(observations.getRoundedTemperature(units) + units.getTemperatureSymbol(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (observations.hasWindChill()) {
                state.temperatureLine.append(" / Feels like: ").append(observations.getApparentTemperature(units) + units.getTemperatureSymbol(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The direction and a space are left out when the direction is not valid. For example,
            // a direction of "NW" and a speed of 12 give "Wind: NW 12 " followed by the unit name,
            // and without a valid direction "Wind: 12 " followed by the unit name.
            state.wind = new SpannableStringBuilder("Wind: ").append((observations.hasValidWindDirection() ? observations.getWindDirectionMedium() + " " : "") + observations.getRoundedWindSpeed(units) + " " + units.getSpeedUnitName(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (observations.hasWindGust()) {
                state.wind.append(" / Gusts: ").append(observations.getRoundedGust(units) + " " + units.getSpeedUnitName(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (observations.hasRelativeHumidity()) {
                state.humidity = new SpannableStringBuilder("Humidity: ").append(observations.getRelativeHumidityRounded() + "%", new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (observations.hasDewpoint()) {
                state.dewpoint = new SpannableStringBuilder("Dewpoint: ").append(observations.getDewpointRounded(units) + units.getTemperatureUnitName(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (observations.hasBarometricPressure()) {
                // The pressure conversion is given the station elevation converted from feet to
                // metres. The "%s %s" format joins the converted value and the unit name.
                state.pressure = new SpannableStringBuilder("Pressure: ").append(String.format("%s %s", observations.convertPressure(UnitConverter.feetToMeters(station.getElevation()), units), units.getPressureUnitName()),
                        new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (loader.getForecast().getSunrise() != null) {
                state.sun = new SpannableStringBuilder("Sunrise: ").append(loader.getForecast().getSunrise(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (loader.getForecast().getSunset() != null) {
                state.sun.append(" / Sunset: ").append(loader.getForecast().getSunset(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A station id is preferred, and distance and elevation are added to it when present.
            // A station known only by name gets just the name.
            if (station.getId() != null) {
                state.station = new SpannableStringBuilder("Station: ").append(station.getId(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (station.hasDistance()) {
                    state.station.append(" - ").append(station.getDistance(units) + " " + units.getDistanceUnit() + " away", new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (station.hasElevation()) {
                    state.station.append(" - ").append(station.getElevationText(units), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (station.getName() != null) {
                state.station = new SpannableStringBuilder("Station: ").append(station.getName(), new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // A missing timestamp text shows as "Unknown". An active station's time is bold, and
            // an inactive one's is drawn in red.
            if (station.hasObservationText()) {
                state.updated = new SpannableStringBuilder("Updated: ");
                String text = station.getTimeStampText();
                if (text == null)
                    text = "Unknown";

                if (ObservationLoader.isActiveStation(station)) {
                    state.updated.append(text, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    state.updated.append(text, new ForegroundColorSpan(Color.RED), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // An inactive station always collapses to a fixed warning line. Otherwise the saved
            // choice plus one selects a line. The default 2 gives case 3, the wind line, and 0
            // gives the conditions line. A value outside 0 to 8 leaves the previous collapsed text
            // unchanged.
            if (!ObservationLoader.isActiveStation(station)) {
                state.collapsed = new SpannableStringBuilder("Not a current observation");
            } else {
                // The collapsed text is chosen before the visibility filter below. Because
                // collapsed holds a reference to the same builder, a line hidden from the expanded
                // list can still appear in the collapsed view.
                switch (prefs.getInt(noteId + ".collapsedObs", 2) + 1) {
                    case 1:
                        //show current conditions
                        state.collapsed = state.conditions;
                        break;
                    case 2:
                        //temp & feels like
                        state.collapsed = state.temperatureLine;
                        break;
                    case 3:
                        //wind
                        state.collapsed = state.wind;
                        break;
                    case 4:
                        //humidity
                        state.collapsed = state.humidity;
                        break;
                    case 5:
                        //dewpoint
                        state.collapsed = state.dewpoint;
                        break;
                    case 6:
                        //pressure
                        state.collapsed = state.pressure;
                        break;
                    case 7:
                        //sunrise & sunset
                        state.collapsed = state.sun;
                        break;
                    case 8:
                        //station
                        state.collapsed = state.station;
                        break;
                    case 9:
                        //last updated
                        state.collapsed = state.updated;
                        break;
                    default:
                        break;
                }
            }

            // Conditions, dewpoint, pressure and sun are hidden unless switched on. Temperature,
            // wind, humidity, station and updated time are shown unless switched off.
            if (!prefs.getBoolean(noteId+".obsConditions", false)) {
                state.conditions = null;
            }
            if (!prefs.getBoolean(noteId+".obsTemp", true)) {
                state.temperatureLine = null;
            }
            if (!prefs.getBoolean(noteId+".obsWind", true)) {
                state.wind = null;
            }
            if (!prefs.getBoolean(noteId+".obsHumidity", true)) {
                state.humidity = null;
            }
            if (!prefs.getBoolean(noteId+".obsDewpoint", false)) {
                state.dewpoint = null;
            }
            if (!prefs.getBoolean(noteId+".obsPressure", false)) {
                state.pressure = null;
            }
            if (!prefs.getBoolean(noteId+".obsSun", false)) {
                state.sun = null;
            }
            if (!prefs.getBoolean(noteId+".obsStation", true)) {
                state.station = null;
            }
            if (!prefs.getBoolean(noteId+".obsStationUpdated", true)) {
                state.updated = null;
            }

            // A hazard in the forecast adds the corner badge to the large icon.
            state.icon = loadIcon(observations.getIcon(), loader.getForecast().hasHazards(), context);
            state.updateIntent = updateIntent;
            state.contentIntent = contentIntent;
            state.configureIntent = configureIntent;
        }
        showNotification(context);
    }

    /**
     * Stores a new location name without a full forecast. If there is no note yet, fillViews first
     * builds one from saved preferences using the given views; otherwise those views are ignored
     * and the existing state.views is kept.
     */
    public static void updateLocation(Context context, String location, RemoteViews views, PendingIntent updateIntent, PendingIntent contentIntent, PendingIntent configureIntent) {
        Log.d("WeatherProviderNote", "update location");
        if (!hasNote()) {
            fillViews(context, views);
        }

        // On API 31 and above only the title and intents change, and the inbox lines from the last
        // updateNote stay as they were. Below that, the name is written straight into the layout.
        if (Build.VERSION.SDK_INT >= 31) {
            state.location = location;
            state.updateIntent = updateIntent;
            state.contentIntent = contentIntent;
            state.configureIntent = configureIntent;
        } else {
            state.views.setTextViewText(ViewIds.locationName, location);
        }
        showNotification(context);
    }

}
