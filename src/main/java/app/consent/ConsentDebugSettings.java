package app.consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Settings to help developers test the behavior of the consent flow.
 */
public class ConsentDebugSettings
{
    // Constants
    private final boolean debuggable;
    private final int debugGeography;

    /**
     * The builder's geography is copied at construction, so later changes to the builder don't
     * alter this object.
     */
    ConsentDebugSettings( boolean debuggable, Builder builder, AccessMarker ins)
    {
    	this.debuggable = debuggable;
        debugGeography = Builder.getDebugGeography( builder);
    }


    /**
     * Get the geography of the device to use for debugging.
     */
    public int getDebugGeography() { return debugGeography; }


    /**
     * Check if debug settings apply to this device.
     */
    public boolean isDebuggable() { return debuggable; }


    /**
     * Builder class for {@link ConsentDebugSettings} objects.
     *
     */
    public static class Builder
    {
        // Fields
        private final Context context;
        /**
         * Duplicate or null IDs are kept. Only membership matters in build.
         */
        private final List testDeviceIds = new ArrayList<>();
        private int debugGeography = 0;
        private boolean forceDebug;


        /**
         * Create a new builder bound to the application context.
         *
         * @param context {@link Context}.
         */
        public Builder( Context context) { this.context = context.getApplicationContext(); }


        /**
         * Extract the debug geography from the builder.
         *
         * @param builder The builder object instance.
         * 
         * @return The associated debug geography;
         */
        static int getDebugGeography( Builder builder) { return builder.debugGeography; }
        
        
        /**
         * Add a test device ID to the debug settings. The device is considered
         * debuggable if its ID matches one that is added to the debug settings.
         *
         * @param testDeviceId Device ID to add to debug settings.
         *
         * @return Current builder object.
         */
        public Builder addTestDeviceId( String testDeviceId)
        {
            testDeviceIds.add( testDeviceId);
            return this;
        }


        /**
         * Build the debug settings. Checks if any added test device IDs match this device's
         * device ID.
         *
         * @return Returns {@link ConsentDebugSettings} object.
         */
        public ConsentDebugSettings build()
        {
            Context ctx = context;
            Collection localList = testDeviceIds;

            // Debuggable when zzcn.zzb() is true, or when zzcn.zza(ctx) equals an added test ID,
            // or when forceDebug is set. The first check is enough even with no IDs added. The
            // result is fixed at build time, so IDs added afterwards don't affect the returned
            // object.
            return new ConsentDebugSettings
            ( 
                (zzcn.zzb() || 
                localList.contains( zzcn.zza( ctx))) || forceDebug,
                this,
                null
            );
        }
    }
}
