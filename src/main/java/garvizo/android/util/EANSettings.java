package garvizo.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import garvizo.android.events.EventDispatcher;
import garvizo.android.events.GarviZoEvent;

/**
 * the library's settings; holds the advertising id (AAID) that the ad requests carry
 */
public class EANSettings extends EventDispatcher {
    /**
     * There is one instance per process.
     */
    private static EANSettings settings;

    public boolean aaidProcessFinished = false;
    private boolean aaidProcessRunning = false;
    /**
     * The id stays "" until the lookup ends, and remains "" when the lookup fails.
     */
    private String advertisingId = "";

    public static synchronized EANSettings getSettings() {
        if (settings == null) {
            settings = new EANSettings();
        }
        return settings;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * Looks the advertising id up off the main thread, unless that is done or under way. On the
     * main thread it then sets aaidProcessFinished and dispatches AAID_PROCESS_COMPLETE; without
     * an id the requests go out with an empty one.
     */
    public synchronized void processAaid(Context context) {
        // Once the lookup is finished it never runs again in this process, even if it produced an
        // empty id.
        if (aaidProcessFinished || aaidProcessRunning) {
            return;
        }
        aaidProcessRunning = true;
        // The thread holds the application context, never an activity.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread.
                    id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                } catch (Exception e) {
                    Logger.warn("advertising id unavailable: %s", e.toString());
                }
                final String aaid = id;
                // The result is applied on the main thread, so AAID_PROCESS_COMPLETE listeners run
                // there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (EANSettings.this) {
                            advertisingId = aaid;
                            aaidProcessRunning = false;
                            aaidProcessFinished = true;
                        }
                        // The event is dispatched outside the lock, after the fields are set.
                        dispatchEvent(GarviZoEvent.AAID_PROCESS_COMPLETE, aaid);
                    }
                });
            }
        }).start();
    }
}
