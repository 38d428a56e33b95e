package app.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzbg;
import com.google.android.gms.internal.consent_sdk.zzbq;
import com.google.android.gms.internal.consent_sdk.zzc;
import com.google.android.gms.internal.consent_sdk.zzct;

/**
 * Class for loading and displaying a consent form.
 */
 public abstract class ConsentFormHelper
{
    /**
     * Gets the consent information for the given context.
     *
     * @param context The {@link Context} to look the consent information up for.
     */
    public static ConsentInformation getConsentInformation( Context context)
    {
        // Nothing is cached in this class. Every call goes through zzc.zza again.
        return zzc.zza( context).zzb();
    }


    /**
     * Loads a form for the user to provide consent. If ads can already be requested,
     * the callback is invoked with {@code null} right away.
     *
     * @param activity The {@link Activity} the consent UI is shown on 
     * @param loadCallback Listener for successful or unsuccessful load of the form. 
     */
    public static void loadConsentForm( Activity activity, LoadedConsentForm.CompletionListener loadCallback)
    {
        ConsentInformation consentInformation = zzc.zza( activity).zzb();
        // When ads can already be requested, no form is loaded. The callback receives null right
        // away, on the calling thread, and the method returns.
        if( consentInformation.canRequestAds())
        {
        	loadCallback.onComplete( null);
        	return;
        }
        
        zzbq consentFormManager = 
        		zzc.zza( activity).zzc();
        
        zzct.zza();
        // The same loadCallback is wrapped in the zzbg and is also passed on through onComplete,
        // so both paths end at this one listener.
        consentFormManager.zzb( new zzbg
        (
        	activity, 
        	loadCallback
        ),
        loadCallback::onComplete
        );
    }


    /**
     * Displays a form for users to update their privacy options.
     *
     * @param activity The current {@link Activity} where you want to show the
     *                 consent UI. 
     * @param dismissListener Callback that is invoked once the form is done.
     */
    public static void showPrivacyOptionsForm( Activity activity, LoadedConsentForm.CompletionListener dismissListener)
    {
        // Unlike loadConsentForm, this never checks canRequestAds first. The listener is always
        // passed on.
        zzc.zza( activity).zzc().zze( activity, dismissListener);
    }


    /**
     * Callback type for consent form success.
     */
    public interface ConsentFormLoadSuccessListener 
    {
        /**
         * Called when a consent form was successfully loaded. 
         *
         * @param consentForm The loaded {@link LoadedConsentForm} object.
         */
        void onConsentFormLoadSuccess( LoadedConsentForm consentForm);
    }


    /**
     * Callback for responding to consent form load errors. 
     */
    public interface ConsentFormLoadFailureListener 
    {
        /**
         * Called when a consent form encounters an error.
         *
         * @param formError The encountered {@link ConsentError}. 
         */
        void onConsentFormLoadFailure( ConsentError formError);
    }
}
