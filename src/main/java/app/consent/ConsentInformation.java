package app.consent;

import android.app.Activity;

/**
 * Used to query the user's consent information state.
 */
 public interface ConsentInformation
{
    /**
     * Gets the current consent status.
     *
     * @return the current consent status. 
     */
    int getConsentStatus();


    /**
     * Requests the latest consent information.
     *
     * @param activity        your {@link Activity}.
     *
     * @param params          Consent request parameters.
     *
     * @param successListener the {@link ConsentInfoUpdateSuccessListener} 
     * 
     * @param failureListener the {@link ConsentInfoUpdateFailureListener}. 
     */
    void requestConsentInfoUpdate( Activity activity, ConsentRequestParams params, 
			ConsentInfoUpdateSuccessListener successListener, 
			ConsentInfoUpdateFailureListener failureListener);


    /**
     * Checks whether the app can load ads.
     *
     * @return whether ads can be requested.
     */
    boolean canRequestAds();


    /**
     * Describes whether the privacy options entry point is required.
     *
     * @return whether the privacy options entry point is required.
     */
    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    
    /**
     * Interface definition for a callback to be invoked when consent information is
     * updated.
     */
    interface ConsentInfoUpdateSuccessListener 
    {
		  /** Called when the consent information has been updated. */
        void onConsentInfoUpdateSuccess();
    };


    /**
     * Interface definition for a callback to be invoked when the consent information update fails.
     */
    interface ConsentInfoUpdateFailureListener 
    {
        /** Called when there was an error updating the consent information. */
        public void onConsentInfoUpdateFailure( ConsentError formError);
    };


    /**
     * indicates whether the privacy options entry point is required.
     */
    enum PrivacyOptionsRequirementStatus 
    {
    	/** Unknown */
    	UNKNOWN, 
        /** Not required. */
        NOT_REQUIRED, 
        /** Required. */
        REQUIRED, 
    }
}
