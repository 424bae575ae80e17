package garvizo.android.events;

/**
 * receives the events of an EventDispatcher
 */
public interface GarviZoEventListener {
    /**
     * event is the name it was dispatched under, so one listener can serve several events.
     */
    public void handleMessage(String event, Object message);
}
