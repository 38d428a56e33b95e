package app.io;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Loggt Ereignisse und Benutzer-Eigenschaften auf Firebase Analytics.
 */
@SuppressWarnings("unused")
public final class AnalyticsLogger {
    /**
     * Single shared instance. The Analytics instance it returns lives in the static field below,
     * so every caller sees the same one.
     */
    public static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    /**
     * Konstruktor kann nicht benutzt werden.
     */
    private AnalyticsLogger() {
    }

    /**
     * Firebase-Analytics-Instanz, muss vor der Benutzung gesetzt werden.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Firebase-Analytics-Instanz.
     */
    public final FirebaseAnalytics getFirebaseAnalytics() {
        // Muss vorher gesetzt worden sein:
        if (null == firebaseAnalytics) {
            // logEvent and setUserProperty catch this exception. Before the field is assigned,
            // their calls only print a stack trace and the data is dropped.
            throw new IllegalStateException("lateinit property firebaseAnalytics has not been initialized");
        }
        return firebaseAnalytics;
    }

    /**
     * Erzeugt einen Marker auf Firebase mit den übergebenen Werten.
     * @param eventType Name des Events.
     * @param bundle Parameter für den Eintrag.
     */
    public static void logEvent(@NonNull String eventType, Bundle bundle) {
        // Gegen mögliche Abstürze im Zusammenhang mit Firebase absichern:
        try {
            // Errors as well as exceptions are caught and printed here. A failed event is lost and
            // the caller is never told.
            INSTANCE.getFirebaseAnalytics().logEvent(eventType, bundle);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Setzt eine Benutzer-Eigenschaft auf Firebase.<p>
     * Beispiel:<br>
     * setUserProperty("favorite_food", "apples");
     * @param key Name der Benutzer-Eigenschaft.
     * @param value Wert auf den die Eigenschaft auf Firebase gesetzt wird.
     */
    public static void setUserProperty(String key, String value) {
        // Gegen mögliche Abstürze im Zusammenhang mit Firebase absichern:
        try {
            INSTANCE.getFirebaseAnalytics().setUserProperty(key, value);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Loggt ein EVENT (select_content) mit A,B und C.<br>
     * @param tag Großkonstante mit Namen der Klasse.
     * @param event Kategorie des Inhalts.
     * @param name Name des Inhalts.
     */
    @SuppressWarnings("SameParameterValue")
    public static void logSelectContent(@NonNull String tag, @NonNull String event, @NonNull String name) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        // The category goes into content_type and the name into item_id of a select_content event.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, name);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Loggt ein EVENT (select_content) mit A,B und C.
     * @param tag       Großkonstante mit Namen der Klasse.
     * @param event     Kategorie des Inhalts.
     * @param variant   Name des Inhalts, wird mit "-" an die Kategorie angehängt.
     * @param value     Variante des Inhalts.
     */
    public static void logSelectContentVariant(@NonNull String tag, @NonNull String event, @NonNull String variant, @NonNull String value) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        // The category and variant are joined with "-": "menu" and "open" give content_type
        // "menu-open". The value becomes item_id.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, event + "-" + variant);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, value);
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logViewItemList(@NonNull String tag, @NonNull String listName, @Nullable String listId, @NonNull Bundle params) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        // All item parameters are nested as one Bundle under the items key.
        bundle.putBundle(FirebaseAnalytics.Param.ITEMS, params);
        bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, listName);

        // A null list id is left out of the bundle entirely rather than stored as null.
        if (null != listId) {
            bundle.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, listId);
        }

        logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);
    }

    /**
     * Same as logViewItemList, but with no list id.
     */
    public static void logItemList(@NonNull String tag, @NonNull String listName, @NonNull Bundle params) {
        logViewItemList(tag, listName, null, params);
    }

    public static void logTiming(@NonNull String tag, @NonNull String name, long ms) {
        Bundle bundle = new Bundle();
        // Unlike the other helpers, the tag goes into item_id, not "tag". For example, tag "Main",
        // name "load" and 250 ms give item_id "Main", item_name "load", value 250.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tag);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putLong(FirebaseAnalytics.Param.VALUE, ms);
        // Als Event (select_content):
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Timing");
        logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logButtonPress(@NonNull String tag, @NonNull String buttonName) {
        // Button presses are select_content events with content_type "button_press" and the button
        // name as item_id.
        logSelectContent(tag, "button_press", buttonName);
    }
}
