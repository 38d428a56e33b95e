package com.solriria.weatherhere;

/**
 * Stand-in for the ad service's settings: AppConfig writes the remote ad keys here and
 * MenuActions reads the consent flag. No ad is requested or shown from these values.
 */
public abstract class AdLoader {

    public static boolean gdprConsentRequired = false;
    public static int paddingLeft, paddingTop, paddingRight, paddingBottom;
    public static boolean consentChecked;
    public static String primaryAdSource, backupAdSource;
    public static boolean adaptiveBanner;
    public static int maxCollapsibleBanners;
    public static String admobAltUnitId, admobBannerUnitId;
    public static boolean adsAllowed;
}
