/*
 * Wraps the User Messaging Platform consent information in a single shared instance. Callers
 * obtain it through getInstance, run gatherConsent from an activity to refresh the consent state
 * and show any required form, then query canRequestAds before loading ads. Errors from both the
 * update request and the form go to one ConsentErrorListener. updatePrivacyOptionsRequirement
 * copies the current privacy-options status into a static flag that other code can read, and
 * showPrivacyOptionsForm opens that form on demand.
 */
package app.io;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    /**
     * Created lazily by getInstance, so the context of the first call is the one used and later
     * context arguments are ignored.
     */
    private static ConsentManager instance;
    /**
     * Stays false until updatePrivacyOptionsRequirement runs, and reflects the status only as of
     * its last call.
     */
    public static boolean privacyOptionsRequired=false;
    private final ConsentInformation consentInformation;

    private ConsentManager(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public boolean canRequestAds() {
        int consentStatus = consentInformation.getConsentStatus();
        // Only logs a readable label for the raw status code; the returned answer comes from the
        // library's own canRequestAds, not from this switch.
        switch (consentStatus) {
            case 2:
                Log.d("GoogleConsentManager", "canRequestAds: REQUIRED");
                break;
            case 3:
                Log.d("GoogleConsentManager", "canRequestAds: OBTAINED");
                break;
            case 1:
                Log.d("GoogleConsentManager", "canRequestAds: NOT_REQUIRED");
                break;
            case 0:
                Log.d("GoogleConsentManager", "canRequestAds: UNKNOWN");
                break;
        }
        return consentInformation.canRequestAds();
    }

    public void updatePrivacyOptionsRequirement() {
         privacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void gatherConsent(Activity activity, ConsentErrorListener errorListener) {

        // The hashed ids register specific devices as test devices for the consent request.
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                .addTestDeviceHashedId("7CD2B6930D09366E0E528ADC02AF1391")
                .addTestDeviceHashedId("6BA5BBBAF684ECF7FED30B8197704C35")
                .build();

        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setConsentDebugSettings(debugSettings)
                .build();

        // After a successful update, loadAndShowConsentFormIfRequired is called with the activity. Errors from the form and
        // from the update request both reach the same onError.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError-> {
                    // The form callback runs once the form step ends, so formError may be null
                    // when nothing failed, and listeners must handle that.
                    Log.d("GoogleConsentManager", "gatherConsent formError: "+formError);
                    errorListener.onError(formError);
                }),
                error-> {
                    Log.d("GoogleConsentManager", "requestConsentInfoUpdate error: "+error.getMessage());
                    errorListener.onError(error);
                }
       );
    }

    public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener dismissedListener) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity, dismissedListener);
    }

    public interface ConsentErrorListener {

        // Called with the result of the consent request or form.
        void onError(FormError formError);
    }
}
