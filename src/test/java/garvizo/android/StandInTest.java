/*
 * Base for Robolectric tests that start the example list against AdServerStandIn and wait for
 * three ads. The ads come from example/ads.json or from a written file of ads that fail in the
 * ways listed. A test first calls exampleList or failingList, which sets server, and stopServer
 * stops it after each test. Helpers count the requests the server got, wait for a request count or
 * a log line, and let pending work run.
 */
package garvizo.android;

import static garvizo.example.ExampleRun.adsLoaded;
import static garvizo.example.ExampleRun.idleUntil;
import static garvizo.example.ExampleRun.startList;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStandIn;

import android.os.Looper;

import garvizo.example.ExampleActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The example's list against the ad server stand-in, with the example's ads or with ads whose
 * parts fail: an empty title, a missing logo, a missing VAST document, one without a playable file,
 * a brand name with a dollar sign.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    /**
     * Three ads. The first has an empty title and a logo at missing.png. The second has a
     * video_url to missing.xml and a '$' in its brand name. The third has a video_url to flash.xml
     * and no brand name.
     */
    private static final String FAILING_ADS = "["
            + "{'tags': {'title': '', 'brand_name': 'Plain'}, 'images': {'brand_logo': ['{server}/missing.png']}},"
            + "{'tags': {'title': 'Lost', 'brand_name': 'Lo$t', 'video_url': '{server}/missing.xml'},"
            + " 'content_link': 'https://lost.example/', 'brand_link': 'https://lost.example/brand'},"
            + "{'tags': {'title': 'Flash', 'video_url': '{server}/flash.xml'}, 'content_link': 'https://flash.example/'}]";
    /**
     * A VAST document whose only media file is an FLV.
     */
    private static final String FLASH_ONLY_VAST = "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
            + "<MediaFile type='video/x-flv'>{server}/teaser.flv</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected AdServerStandIn server;

    protected ExampleActivity exampleList() throws Exception {
        return list(new File("example/ads.json"));
    }

    protected ExampleActivity failingList() throws Exception {
        // flash.xml goes into the same folder as the ads.json written next.
        Files.write(folder.getRoot().toPath().resolve("flash.xml"), FLASH_ONLY_VAST.getBytes(StandardCharsets.UTF_8));
        File ads = folder.newFile("ads.json");
        Files.write(ads.toPath(), FAILING_ADS.getBytes(StandardCharsets.UTF_8));
        return list(ads);
    }

    private ExampleActivity list(File ads) throws Exception {
        server = new AdServerStandIn(ads);
        ExampleActivity list = startList(server);
        // idleUntil returns false after ten seconds instead of failing, so a list with fewer than
        // three ads still comes back.
        idleUntil(adsLoaded(list.adPlacer, 3));
        return list;
    }

    protected int count(String request) {
        int count = 0;
        for (String received : server.getRequests()) {
            // Matches by substring, so "/track" counts every received request that contains it.
            count += received.contains(request) ? 1 : 0;
        }
        return count;
    }

    /**
     * Made for idleUntil: true once the request has been received at least the given number of
     * times.
     */
    protected Callable<Boolean> received(final String request, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(request) >= times;
            }
        };
    }

    /**
     * Gives what may still come half a second.
     */
    protected static void settle() throws InterruptedException {
        // Twenty steps of 25 ms give the main looper's clock 500 ms, with real sleeps so other
        // threads' work can arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }

    protected static Callable<Boolean> logged(final String message) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "GarviZo" is Logger's tag; the message matches as a substring of all that tag's
                // entries.
                return ShadowLog.getLogsForTag("GarviZo").toString().contains(message);
            }
        };
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
