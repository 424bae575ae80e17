/*
 * Tests the video-teaser ad at list position 12 end to end, from the row tap through the player's
 * VAST trackers, using the example list activity and the recorded requests of the test server from
 * StandInTest. The tap helper builds a row through the ad placer, clicks a tagged child and waits
 * for the started activity. openTeaser and play from ExampleRun then drive a VastTeaserActivity on
 * a scheduled media length. vastEvents turns the server's request log into the ordered list of
 * VAST event names that the assertions compare.
 */
package garvizo.android;

import static garvizo.example.ExampleRun.TEASER_MS;
import static garvizo.example.ExampleRun.createSurface;
import static garvizo.example.ExampleRun.find;
import static garvizo.example.ExampleRun.idleUntil;
import static garvizo.example.ExampleRun.openTeaser;
import static garvizo.example.ExampleRun.play;
import static garvizo.example.ExampleRun.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.scriptedpapers.mediabutton.MaterialPlayPauseButton;

import garvizo.android.view.EAVastPlayerView;
import garvizo.example.ExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.nexage.sourcekit.vast.model.VASTModel;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VastTeaserTest extends StandInTest {

    /**
     * Builds a fresh row view for the position with no convertView or parent, clicks its child
     * with the given tag, then idles until the click has started an activity and returns that
     * Intent.
     */
    private Intent tap(ExampleActivity list, int position, String tag) throws Exception {
        list.adPlacer.getView(position, null, null).findViewWithTag(tag).performClick();
        return idleUntil(startedActivity(list));
    }

    /**
     * Keeps request order and duplicates, so an exact list comparison checks both the order of the
     * events and that none fired twice; "GET /track/vast/midpoint" gives "midpoint".
     */
    private List<String> vastEvents() {
        List<String> events = new ArrayList<String>();
        for (String request : server.getRequests()) {
            if (request.startsWith("GET /track/vast/")) {
                events.add(request.substring("GET /track/vast/".length()));
            }
        }
        return events;
    }

    @Test
    public void aTapOnAVideoTeaserOpensItsPlayer() throws Exception {
        // Position 12 is the third ad (2, 7, 12 with the defaults), the one that carries the VAST
        // teaser.
        Intent intent = tap(exampleList(), 12, "garvizo_tag_image");
        assertEquals(VastTeaserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("More from Nimbus", intent.getStringExtra("garvizo.android.placement.cta"));
        assertEquals("Video ad", intent.getStringExtra("garvizo.android.placement.ett"));
        VASTModel model = (VASTModel) intent.getSerializableExtra("garvizo.android.vast.player.vastModel");
        assertEquals(server.getUrl() + "/teaser.mp4", model.getPickedMediaFileURL());
        // Opening the player also sends the ad's ordinary click tracker, once.
        assertTrue(idleUntil(received("/track/click?ad=nimbus", 1)));
    }

    @Test
    public void theTeaserPlaysPausesResumesAndTracksEachEventOnce() throws Exception {
        ActivityController<VastTeaserActivity> player = openTeaser(tap(exampleList(), 12, "garvizo_tag_image"),
                new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0));
        idleUntil(received("/track/vast/impression", 1));
        // Playing to half the length crosses 25% and 50%, so start, firstQuartile and midpoint go
        // out before the pause.
        play(TEASER_MS / 2);
        MaterialPlayPauseButton button = find(player.get().getWindow().getDecorView(), MaterialPlayPauseButton.class);
        // The first click pauses and the second resumes; each waits for its own tracker before
        // going on.
        button.performClick();
        idleUntil(received("/track/vast/pause", 1));
        button.performClick();
        idleUntil(received("/track/vast/resume", 1));
        // Playing on to the full length adds thirdQuartile and complete.
        play(TEASER_MS);
        idleUntil(received("/track/vast/complete", 1));
        // Tearing the activity down is what sends close, after complete.
        player.pause().stop().destroy();
        idleUntil(received("/track/vast/close", 1));
        // Lets late tracker requests arrive, so a duplicate or stray event would show up in the
        // exact list below.
        settle();
        assertEquals(Arrays.asList("impression", "start", "firstQuartile", "midpoint", "pause", "resume",
                "thirdQuartile", "complete", "close"), vastEvents());
    }

    @Test
    public void aSurfaceCreatedAgainLeavesOneHangCheckThatAPauseStops() throws Exception {
        ActivityController<VastTeaserActivity> player = openTeaser(tap(exampleList(), 12, "garvizo_tag_image"),
                new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0));
        View window = player.get().getWindow().getDecorView();
        // Builds the surface again on the window that openTeaser already drove; after this, one
        // pause must still stop every hang check.
        createSurface(window);
        find(window, MaterialPlayPauseButton.class).performClick();
        // the paused video stands still for longer than the 4.75 s that makes a hang
        Thread.sleep(5500);
        settle();
        // An error tracker here would mean a hang check kept running on the paused video.
        assertFalse(vastEvents().contains("error"));
        player.pause().stop().destroy();
    }

    @Test
    public void aPlayerShownWhileAnotherPlaysStarts() throws Exception {
        Intent intent = tap(exampleList(), 12, "garvizo_tag_image");
        ActivityController<VastTeaserActivity> first = openTeaser(intent, new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0));
        // A bare activity hosts a second player view built from the same model, outside
        // VastTeaserActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EAVastPlayerView second = new EAVastPlayerView(host,
                (VASTModel) intent.getSerializableExtra("garvizo.android.vast.player.vastModel"));
        second.setVisibility(View.INVISIBLE);
        host.setContentView(second);
        createSurface(second);
        // While invisible, the view does not start even though its surface exists.
        assertFalse(second.isPlaying());
        second.setVisibility(View.VISIBLE);
        play(TEASER_MS / 10);
        // Becoming visible starts it, while the first player is still playing; a tenth of the
        // length is played to let it start.
        assertTrue(second.isPlaying());
        second.closeStreaming();
        first.pause().stop().destroy();
    }

    @Test
    public void aPlaybackErrorFiresTheErrorUrlsAndNoClose() throws Exception {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0);
        // The error is scheduled at a quarter of the length, so playing to half passes it.
        media.scheduleErrorAtOffset(TEASER_MS / 4, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ActivityController<VastTeaserActivity> player = openTeaser(tap(exampleList(), 12, "garvizo_tag_image"), media);
        play(TEASER_MS / 2);
        player.pause().stop().destroy();
        idleUntil(received("/track/vast/error", 1));
        settle();
        assertTrue(vastEvents().contains("error"));
        // After the error, neither complete nor close is tracked, even though the activity is
        // destroyed.
        assertFalse(vastEvents().contains("close") || vastEvents().contains("complete"));
    }

    @Test
    public void aTeaserWithoutAPlayableVastDocumentOpensAsAPlainAdAndABrandTapSkipsTheVideo() throws Exception {
        ExampleActivity list = failingList();
        // In the failing list, both ads open as plain content with their contentURL instead of a
        // player.
        assertEquals("https://lost.example/", tap(list, 7, "garvizo_tag_title").getStringExtra("contentURL"));
        assertEquals("https://flash.example/", tap(list, 12, "garvizo_tag_title").getStringExtra("contentURL"));
        Intent brand = tap(list, 7, "garvizo_tag_brand_name");
        // A brand tap opens the brand link directly, without the video.
        assertEquals(Uri.parse("https://lost.example/brand"), brand.getData());
        // Across the three taps, the unplayable VAST document was fetched only once.
        assertEquals(1, count("/missing.xml"));
    }
}
