package org.nexage.sourcekit.vast.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * STAND-IN for SourceKit's VASTModel (SourceKit is not served by any registry): what VASTPlayer read
 * from a VAST document. Serializable, since it travels in an Intent.
 */
public class VASTModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<String> impressions;
    private final List<String> errorUrls;
    private final HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls;
    private final String pickedMediaFileURL;

    public VASTModel(List<String> impressions, List<String> errorUrls,
                     HashMap<TRACKING_EVENTS_TYPE, List<String>> trackingUrls, String pickedMediaFileURL) {
        this.impressions = impressions;
        this.errorUrls = errorUrls;
        this.trackingUrls = trackingUrls;
        this.pickedMediaFileURL = pickedMediaFileURL;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrorUrl() {
        return errorUrls;
    }

    public HashMap<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        return trackingUrls;
    }

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }
}
