package garvizo.android.events;

/**
 * receives the clicks on a bound ad view; the message is the ad's root view
 */
public interface GarviZoAdListener extends GarviZoEventListener {
    /**
     * Both take the view as Object, like handleMessage's message.
     */
    public void adClicked(Object view);
    public void brandClicked(Object view);
}
