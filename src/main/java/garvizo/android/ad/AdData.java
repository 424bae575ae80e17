package garvizo.android.ad;

import android.net.Uri;
import android.view.View;

import garvizo.android.model.GarviZoPlacementConfig;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad, as the ad server sends it:
 * {"tags": {"title": "..", "brand_name": "..", "content_type": "content_link", "video_url": ".."},
 *  "images": {"image": ["url", ..], "brand_logo": ["url"]}, "content_link": "url", "brand_link": "url",
 *  "impression_trackers": ["url", ..], "track_events": {"1": "click tracker url"}}
 * An ad with a video_url tag is a video teaser.
 */
public class AdData {
    /**
     * The JSON is kept as received. Getters read it with opt methods, so an absent key gives "" or
     * null, never an exception.
     */
    private final JSONObject ad;
    /**
     * This is per AdData: a fresh AdData for the same ad tracks again.
     */
    private boolean impressionsTracked = false;
    private GarviZoPlacementConfig placementConfig;
    private WeakReference<View> interactionView;

    public AdData(JSONObject ad) {
        this.ad = ad;
    }

    /**
     * @return the tag's text, "" when the ad has none
     */
    public String getAdTag(String name) {
        JSONObject tags = ad.optJSONObject("tags");
        return tags == null ? "" : tags.optString(name);
    }

    /**
     * @return the URL of the tag's image at imagePosition, "" when there is none; a resized image
     * is asked of the server in the given size
     */
    public String getAdImage(String tag, int width, int height, boolean doResize, int imagePosition) {
        JSONObject images = ad.optJSONObject("images");
        JSONArray urls = images == null ? null : images.optJSONArray(tag);
        // optString gives "" when imagePosition is past the end of the array.
        String url = urls == null ? "" : urls.optString(imagePosition);
        if (doResize && !url.isEmpty()) {
            // The size goes in as appended query parameters, for example width=300&height=200 for
            // 300 by 200. Any existing query is kept.
            url = Uri.parse(url).buildUpon()
                    .appendQueryParameter("width", String.valueOf(width))
                    .appendQueryParameter("height", String.valueOf(height))
                    .build().toString();
        }
        return url;
    }

    /**
     * @return the impression trackers, or null once they were tracked
     */
    public JSONArray getImpressionTrackEvents() {
        // It also returns null when the ad has no tracker list, so callers cannot tell the two
        // cases apart.
        return impressionsTracked ? null : ad.optJSONArray("impression_trackers");
    }

    public void markImpressionsAsTracked() {
        impressionsTracked = true;
    }

    /**
     * @return the tracker URL of the event (1 is the click), "" when the ad has none
     */
    public String getTrackEvent(int event) {
        JSONObject events = ad.optJSONObject("track_events");
        // JSON keys are strings, so event 1 is looked up as "1".
        return events == null ? "" : events.optString(String.valueOf(event));
    }

    public String getContentLink() {
        return ad.optString("content_link");
    }

    public String getBrandLink() {
        return ad.optString("brand_link");
    }

    public boolean isVideoTeaser() {
        // Any non-empty video_url tag makes the ad a teaser, whether or not a document exists
        // behind it.
        return !getAdTag("video_url").isEmpty();
    }

    public void setPlacementConfig(GarviZoPlacementConfig placementConfig) {
        this.placementConfig = placementConfig;
    }

    /**
     * Keeps the view that shows this ad, without holding it from being collected.
     */
    public void registerViewForInteraction(View view) {
        // Each call replaces the view kept before.
        interactionView = new WeakReference<View>(view);
    }
}
