package org.nexage.sourcekit.vast.model;

/**
 * STAND-IN for SourceKit's TRACKING_EVENTS_TYPE (SourceKit is not served by any registry): the VAST
 * Tracking events that EAVastPlayerView fires, named as in the VAST document's event attribute.
 */
public enum TRACKING_EVENTS_TYPE {
    /**
     * SourceKit's enum also has mute, unmute and other events.
     */
    start, firstQuartile, midpoint, thirdQuartile, complete, pause, resume, close
}
