package base;

import android.app.Application;

import androidx.work.Configuration;

/**
 * The application base class WeatherApplication extends. WorkManager is initialised on demand
 * from here, as its manifest initializer is not part of this app.
 */
public class BaseApplication extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
