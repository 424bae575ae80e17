package garvizo.android.model;

/**
 * the settings of one ad placement; a placement made from its id alone works with the defaults
 */
public class GarviZoPlacementConfig {
    public String placementId;
    public int layoutResourceId;
    /**
     * The fields are public, so a caller may change them after construction.
     */
    public int startAdPosition = 2;
    public int adFrequency = 4;
    /**
     * Each placement gets its own teaser texts, so changing one leaves the others as they are.
     */
    public VastTeaserConfig vastTeaserConfig = new VastTeaserConfig();

    public GarviZoPlacementConfig(String placementId) {
        this.placementId = placementId;
    }

    /**
     * the texts that VastTeaserActivity shows beside a video teaser
     */
    public static class VastTeaserConfig {
        // "{brand_name}" stands for the brand name of the ad
        public String callToActionText = "More from {brand_name}";
        public String elapsedTimeText = "Video ad";
    }
}
