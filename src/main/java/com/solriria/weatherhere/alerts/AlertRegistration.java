package com.solriria.weatherhere.alerts;

import app.forecast.loader.NwsUrls;

/**
 * Where the alert server takes registrations. The host is NwsUrls.capPushBaseUrl, which a run (or
 * remote config) sets.
 */
public final class AlertRegistration {

    private AlertRegistration() {
    }

    public static String getRegistrationUrl() {
        return NwsUrls.capPushBaseUrl + "/register";
    }
}
