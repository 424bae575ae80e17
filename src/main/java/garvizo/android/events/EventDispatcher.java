/*
 * Keeps a list of listeners per event name. Registering and unregistering happen under the
 * object's lock. Dispatching copies the list under that lock and then calls each listener outside
 * it, synchronously, on the caller's thread.
 */
package garvizo.android.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * keeps listeners per event name and calls them in the order they were registered
 */
public class EventDispatcher {
    private final HashMap<String, List<GarviZoEventListener>> listeners = new HashMap<String, List<GarviZoEventListener>>();

    public synchronized void registerEventListener(String event, GarviZoEventListener listener) {
        List<GarviZoEventListener> eventListeners = listeners.get(event);
        if (eventListeners == null) {
            eventListeners = new ArrayList<GarviZoEventListener>();
            listeners.put(event, eventListeners);
        }
        // A listener registered twice for one event still gets each event once.
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    /**
     * Unregistering from an unknown event does nothing, and emptied lists stay in the map.
     */
    public synchronized void unregisterEventListener(String event, GarviZoEventListener listener) {
        List<GarviZoEventListener> eventListeners = listeners.get(event);
        if (eventListeners != null) {
            eventListeners.remove(listener);
        }
    }

    public void dispatchEvent(String event, Object message) {
        List<GarviZoEventListener> eventListeners;
        synchronized (this) {
            // A copy, so a listener may unregister itself while the event is dispatched.
            eventListeners = listeners.containsKey(event) ? new ArrayList<GarviZoEventListener>(listeners.get(event)) : null;
        }
        // An event with no listeners is dropped, not kept for listeners that register later.
        if (eventListeners != null) {
            for (GarviZoEventListener listener : eventListeners) {
                // An exception from a listener propagates to dispatchEvent's caller and skips the
                // listeners after it.
                listener.handleMessage(event, message);
            }
        }
    }
}
