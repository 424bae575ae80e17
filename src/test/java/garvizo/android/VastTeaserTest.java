package garvizo.android;

import static garvizo.example.ExampleRun.TEASER_MS;
import static garvizo.example.ExampleRun.find;
import static garvizo.example.ExampleRun.idleUntil;
import static garvizo.example.ExampleRun.openTeaser;
import static garvizo.example.ExampleRun.play;
import static garvizo.example.ExampleRun.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.scriptedpapers.mediabutton.MaterialPlayPauseButton;

import garvizo.example.ExampleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.nexage.sourcekit.vast.model.VASTModel;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VastTeaserTest extends StandInTest {

    private Intent tap(ExampleActivity list, int position, String tag) throws Exception {
        list.adPlacer.getView(position, null, null).findViewWithTag(tag).performClick();
        return idleUntil(startedActivity(list));
    }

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
        Intent intent = tap(exampleList(), 12, "garvizo_tag_image");
        assertEquals(VastTeaserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("More from Nimbus", intent.getStringExtra("garvizo.android.placement.cta"));
        assertEquals("Video ad", intent.getStringExtra("garvizo.android.placement.ett"));
        VASTModel model = (VASTModel) intent.getSerializableExtra("garvizo.android.vast.player.vastModel");
        assertEquals(server.getUrl() + "/teaser.mp4", model.getPickedMediaFileURL());
        assertTrue(idleUntil(received("/track/click?ad=nimbus", 1)));
    }

    @Test
    public void theTeaserPlaysPausesResumesAndTracksEachEventOnce() throws Exception {
        ActivityController<VastTeaserActivity> player = openTeaser(tap(exampleList(), 12, "garvizo_tag_image"),
                new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0));
        idleUntil(received("/track/vast/impression", 1));
        play(TEASER_MS / 2);
        MaterialPlayPauseButton button = find(player.get().getWindow().getDecorView(), MaterialPlayPauseButton.class);
        button.performClick();
        idleUntil(received("/track/vast/pause", 1));
        button.performClick();
        idleUntil(received("/track/vast/resume", 1));
        play(TEASER_MS);
        idleUntil(received("/track/vast/complete", 1));
        player.pause().stop().destroy();
        idleUntil(received("/track/vast/close", 1));
        settle();
        assertEquals(Arrays.asList("impression", "start", "firstQuartile", "midpoint", "pause", "resume",
                "thirdQuartile", "complete", "close"), vastEvents());
    }

    @Test
    public void aPlaybackErrorFiresTheErrorUrlsAndNoClose() throws Exception {
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0);
        media.scheduleErrorAtOffset(TEASER_MS / 4, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ActivityController<VastTeaserActivity> player = openTeaser(tap(exampleList(), 12, "garvizo_tag_image"), media);
        play(TEASER_MS / 2);
        player.pause().stop().destroy();
        idleUntil(received("/track/vast/error", 1));
        settle();
        assertTrue(vastEvents().contains("error"));
        assertFalse(vastEvents().contains("close") || vastEvents().contains("complete"));
    }

    @Test
    public void aTeaserWithoutAPlayableVastDocumentOpensAsAPlainAdAndABrandTapSkipsTheVideo() throws Exception {
        ExampleActivity list = failingList();
        assertEquals("https://lost.example/", tap(list, 7, "garvizo_tag_title").getStringExtra("contentURL"));
        assertEquals("https://flash.example/", tap(list, 12, "garvizo_tag_title").getStringExtra("contentURL"));
        Intent brand = tap(list, 7, "garvizo_tag_brand_name");
        assertEquals(Uri.parse("https://lost.example/brand"), brand.getData());
        assertEquals(1, count("/missing.xml"));
    }
}
