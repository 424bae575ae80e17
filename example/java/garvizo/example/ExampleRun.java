package garvizo.example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStandIn;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import garvizo.android.VastTeaserActivity;
import garvizo.android.ad.GarviZoAdPlacer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nexage.sourcekit.vast.model.VASTModel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the example under Robolectric, the Android host here, against the ad server stand-in:
 * mvn -q test -Dtest=ExampleRun -Dads=example/ads.json
 * It prints the rows that the list shows, taps the first video teaser and plays it through, as the
 * device would, while the stand-in prints each request that it gets. The tests take the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * The media player reports this length for the teaser, and play() steps through it.
     */
    public static final int TEASER_MS = 4000;

    @Test
    public void run() throws Exception {
        AdServerStandIn server = new AdServerStandIn(new File(System.getProperty("ads", "example/ads.json")));
        ExampleActivity list = startList(server);
        // If three ads have not loaded after ten seconds, the rows print anyway, because idleUntil
        // gives up without throwing.
        idleUntil(adsLoaded(list.adPlacer, 3));
        int teaser = -1;
        System.out.println("The list shows:");
        for (int position = 0; position < list.adapter.getCount(); position++) {
            View row = list.adapter.getView(position, null, null);
            System.out.println(position + ": " + describe(row));
            // The first ad row that is a video teaser is chosen. A value of -1 means there is
            // none, and the tap is skipped.
            if (teaser < 0 && list.adPlacer.isAd(position) && list.adPlacer.getAdData(position).isVideoTeaser()) {
                teaser = position;
            }
        }
        if (teaser >= 0) {
            System.out.println("Tapping the video teaser at " + teaser);
            // The click goes to the image of a newly made view of the teaser row.
            list.adPlacer.getView(teaser, null, null).findViewWithTag("garvizo_tag_image").performClick();
            Intent intent = idleUntil(startedActivity(list));
            ActivityController<VastTeaserActivity> player = openTeaser(intent, new ShadowMediaPlayer.MediaInfo(TEASER_MS, 0));
            play(TEASER_MS);
            // Destroying the teaser's activity closes its stream before the close tracker is
            // awaited.
            player.pause().stop().destroy();
            idleUntil(requested(server, "/track/vast/close"));
        }
        server.stop();
    }

    private static String describe(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        // Every row that is not a TextView must carry these three tags; a missing title or brand
        // tag throws.
        View overlay = row.findViewWithTag("garvizo_video_teaser_play_overlay");
        return "AD " + ((TextView) row.findViewWithTag("garvizo_tag_title")).getText() + " | "
                + ((TextView) row.findViewWithTag("garvizo_tag_brand_name")).getText()
                + (overlay.getVisibility() == View.VISIBLE ? " | video teaser" : "");
    }

    public static ExampleActivity startList(AdServerStandIn server) throws Exception {
        // start() gives the URL that the list hands to its server client.
        Intent intent = new Intent().putExtra(ExampleActivity.EXTRA_SERVER_URL, server.start());
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    /**
     * Opens the teaser's activity for the intent that the tap started, and creates its surface as
     * the device would; the player then prepares the media and starts.
     */
    public static ActivityController<VastTeaserActivity> openTeaser(Intent intent, ShadowMediaPlayer.MediaInfo media) {
        VASTModel model = (VASTModel) intent.getSerializableExtra("garvizo.android.vast.player.vastModel");
        // The media info is registered for the file the model picked, before the activity builds
        // its player, so the player can prepare that source with this length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(model.getPickedMediaFileURL()), media);
        ActivityController<VastTeaserActivity> controller = Robolectric.buildActivity(VastTeaserActivity.class, intent).setup();
        createSurface(controller.get().getWindow().getDecorView());
        return controller;
    }

    /**
     * Creates the surface of the player under the view, as the device does when it shows it.
     */
    public static void createSurface(View view) {
        // A SurfaceView must exist under the view; find returns null otherwise.
        SurfaceView surface = find(view, SurfaceView.class);
        // Robolectric's fake holder does not call its callbacks itself, so each one gets
        // surfaceCreated here.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // What the callbacks posted runs now, so the player prepares and starts before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays on in steps of a tenth of the teaser, giving the player's quartile timer a tick at each.
     */
    public static void play(long millis) throws InterruptedException {
        // play(4000) takes ten steps of 400 ms. A length that is not a multiple of 400 gets one
        // more step.
        for (long played = 0; played < millis; played += TEASER_MS / 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TEASER_MS / 10));
            // The sleep gives work on other threads, such as tracker requests, real time to
            // finish.
            Thread.sleep(300);
        }
    }

    /**
     * The search is depth-first and returns the first view of the type, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper and its clock, as the device would, until the result is there (not null, not false)
     * or ten seconds have passed.
     */
    public static <T> T idleUntil(Callable<T> result) throws Exception {
        // The deadline is ten seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        T value = result.call();
        // Any non-null value other than Boolean.FALSE ends the wait. After the deadline the last
        // value, even null or false, is returned without an exception.
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            // This advances the looper clock by 10 ms, running delayed work that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
            value = result.call();
        }
        return value;
    }

    public static Callable<Boolean> adsLoaded(final GarviZoAdPlacer placer, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is at least count, so more ads also pass.
                return placer.getAdsCount() >= count;
            }
        };
    }

    public static Callable<Boolean> requested(final AdServerStandIn server, final String path) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This is a substring match over the text of all requests received so far.
                return server.getRequests().toString().contains(path);
            }
        };
    }

    public static Callable<Intent> startedActivity(final Activity activity) {
        return new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity consumes the intent, so each call gives the next one, or
                // null.
                return shadowOf(activity).getNextStartedActivity();
            }
        };
    }
}
