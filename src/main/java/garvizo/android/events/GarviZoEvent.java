/*
 * Event name constants, plus an object that carries one AdData.
 */
package garvizo.android.events;

import garvizo.android.ad.AdData;

/**
 * event names, and the payload of ADS_LOADED
 */
public class GarviZoEvent {
    public static final String ADS_LOADED = "adsLoaded";
    public static final String AAID_PROCESS_COMPLETE = "aaidProcessComplete";
    public static final String AD_CLICKED = "adClicked";
    public static final String BRAND_CLICKED = "brandClicked";
    public static final String COMPLETE = "complete";

    /**
     * Set once in the constructor; nothing checks it for null.
     */
    public final AdData adData;

    public GarviZoEvent(AdData adData) {
        this.adData = adData;
    }
}
