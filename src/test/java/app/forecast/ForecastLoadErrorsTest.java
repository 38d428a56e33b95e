/*
 * Runs ForecastFragmentLoader.load until it fails and checks the start of getErrorMessage, the
 * message the error dialog shows. The fixture server answers forecast requests with 500 while its
 * ping route is changed, and the message tells apart a failing service, a restricted network, no
 * connection and a place outside the United States. offlineMode and offlineMessage are static, so
 * each test resets them afterwards. isOutsideUnitedStates is also checked directly on sample
 * points.
 */
package app.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solriria.weatherhere.FixtureServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** Why a forecast load failed, as the error dialog tells it. */
@RunWith(RobolectricTestRunner.class)
public class ForecastLoadErrorsTest {
    /**
     * The offline flags are static and would otherwise carry into later tests.
     */
    @After
    public void restore() {
        ForecastFragmentLoader.offlineMode = false;
        ForecastFragmentLoader.offlineMessage = null;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** Loads the forecast for the location and returns the error message once the load has failed. */
    private static String failedLoad(Location location) throws InterruptedException {
        ForecastFragmentLoader loader = new ForecastFragmentLoader();
        // These listeners do nothing; only the failure callback is watched.
        loader.setOnLocationReady(() -> { });
        loader.setOnForecastReady(() -> { });
        AtomicBoolean failed = new AtomicBoolean();
        // The third argument is the success callback and does nothing; the fourth records the
        // failure.
        loader.load(location, () -> { }, () -> failed.set(true), RuntimeEnvironment.getApplication());
        // Waits up to 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!failed.get() && System.currentTimeMillis() < end) {
            // Runs what was posted to the main looper in 100 ms steps, then sleeps 20 ms so work
            // off the main thread can move on.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the deadline passed before the loader reported a failure.
        assertTrue(failed.get());
        return loader.getErrorMessage();
    }

    @Test
    public void theMessageSaysWhetherTheServiceTheNetworkOrThePlaceIsAtFault() throws Exception {
        // The pattern "^/(?!ping)" matches every path not starting with "/ping", so forecast
        // requests get 500 while the ping page still answers.
        FixtureServer server = FixtureServer.get().on("^/(?!ping)", 500, ""); // the stand-in's ping page answers
        Location philadelphia = at(39.9526, -75.1652);

        // The ping page answers and the place is in the country, so the fault is put on the
        // service.
        assertTrue(failedLoad(philadelphia).startsWith("There were errors downloading the forecast."));
        // For a place outside the country, the location message is given instead.
        assertTrue(failedLoad(at(51.5, -0.12)).startsWith("This location appears to be outside of the United States."));
        // A ping answer of 200 with an unexpected page is reported as a restricted network.
        server.on("^/ping", 200, "<html>Sign in to the hotel network</html>");
        assertTrue(failedLoad(philadelphia).startsWith("It appears that you are connected to a restricted network."));
        // A 404 from the ping page is reported as no internet connection.
        server.on("^/ping", 404, "");
        assertTrue(failedLoad(philadelphia).startsWith("NOAA Weather was unable to connect to the internet."));
    }

    @Test
    public void offlineOrWithoutANetworkTheLoadFailsAtOnce() throws Exception {
        ForecastFragmentLoader.offlineMode = true;
        ForecastFragmentLoader.offlineMessage = "Offline for maintenance";
        // In offline mode the message is offlineMessage word for word.
        assertEquals("Offline for maintenance", failedLoad(at(39.9526, -75.1652)));
        ForecastFragmentLoader.offlineMode = false;

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the load fails with the no-connection message.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(failedLoad(at(39.9526, -75.1652)).startsWith("No internet connection available."));
    }

    @Test
    public void onlyPlacesInTheUnitedStatesBoxCount() {
        assertFalse(ForecastFragmentLoader.isOutsideUnitedStates(at(40, -100)));
        assertFalse(ForecastFragmentLoader.isOutsideUnitedStates(at(21.3, -157.8))); // Honolulu
        // Guam, with a positive longitude, still counts as inside.
        assertFalse(ForecastFragmentLoader.isOutsideUnitedStates(at(13.4, 144.8))); // Guam
        assertTrue(ForecastFragmentLoader.isOutsideUnitedStates(at(51.5, -0.1)));
        assertTrue(ForecastFragmentLoader.isOutsideUnitedStates(at(-23, -46))); // Sao Paulo
        // A latitude of 95 is outside any valid range and counts as outside.
        assertTrue(ForecastFragmentLoader.isOutsideUnitedStates(at(95, -100)));
        // A null location is not treated as outside.
        assertFalse(ForecastFragmentLoader.isOutsideUnitedStates(null));
    }
}
