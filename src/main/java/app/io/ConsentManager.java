package app.io;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.consent.a_2;
import app.consent.b_2;
import app.consent.c_2;
import app.consent.d_2;
import app.consent.e_2;
import app.consent.f_2;

/**
 * Process-wide singleton. Only the context passed to the first getInstance call is used; later
 * contexts are ignored.
 */
public class ConsentManager {
    private static ConsentManager instance;
    /**
     * Stays false until updatePrivacyOptionsRequirement has run.
     */
    public static boolean privacyOptionsRequired=false;
    private final c_2 consentInformation;

    private ConsentManager(Context context) {
        consentInformation = f_2.a(context);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }

    public boolean canRequestAds() {
        int consentStatus = consentInformation.getConsentStatus();
        // The status is only logged, and values outside these four log nothing. The result comes
        // solely from canRequestAds below.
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
         privacyOptionsRequired = consentInformation.getPrivacyOptionsRequirementStatus() == c_2.c_3.REQUIRED;
    }

    public void gatherConsent(Activity activity, ConsentErrorListener errorListener) {

        // These debug settings are attached to every consent request this method sends.
        a_2 debugSettings = new a_2.a_3(activity)
                .a("7C2F955C33581FD161662E39563AA9E8")
                .a("6BACF6457234C21A32A5DB1C0D006E32")
                .b();

        d_2 params = new d_2
                .a_2()
                .b(debugSettings)
                .a();

        // After a successful update, f_2.b is called with the activity. Errors from the form and
        // from the update request both reach the same onError.
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> f_2.b(activity, formError-> {
                    Log.d("GoogleConsentManager", "gatherConsent formError: "+formError);
                    errorListener.onError(formError);
                }),
                error-> {
                    Log.d("GoogleConsentManager", "requestConsentInfoUpdate error: "+error.b());
                    errorListener.onError(error);
                }
       );
    }

    public void showPrivacyOptionsForm(Activity activity, b_2.a_2 dismissedListener) {
        f_2.c(activity, dismissedListener);
    }

    public interface ConsentErrorListener {

        // Called with the result of the consent request or form.
        void onError(e_2 formError);
    }
}
