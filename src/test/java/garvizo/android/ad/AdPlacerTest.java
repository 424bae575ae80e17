/*
 * Tests how GarviZoAdPlacer requests ads, places them among the list rows, binds and tracks them,
 * handles taps and clears, using the example list activity and the request log of the test server
 * from StandInTest. Most tests take the placer that exampleList already set up with three served
 * ads. Others build their own placer on a GarviZoServerClient pointed at the same server, to test
 * waiting for the advertising id and calls made before initPlacement. count, received and logged
 * read the server's requests or the log; idleUntil waits until one holds.
 */
package garvizo.android.ad;

import static garvizo.example.ExampleRun.find;
import static garvizo.example.ExampleRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import garvizo.android.GarviZoActivity;
import garvizo.android.StandInTest;
import garvizo.android.model.GarviZoServerClient;
import garvizo.android.util.EANSettings;
import garvizo.example.ExampleActivity;

import org.junit.Test;

public class AdPlacerTest extends StandInTest {

    @Test
    public void adsAreRequestedOneByOneWithTheAdvertisingId() throws Exception {
        ExampleActivity list = exampleList();
        String aaid = EANSettings.getSettings().getAdvertisingId();
        assertFalse(aaid.isEmpty());
        // One request per ad, each carrying the placement and the advertising id; three served ads
        // give three requests.
        assertEquals(3, count("GET /ads?placement=example-placement&aaid=" + aaid));
        assertEquals(3, list.adPlacer.getAdsCount());
    }

    @Test
    public void adsTakeTheirPlacesAmongTheRows() throws Exception {
        GarviZoAdPlacer placer = exampleList().adPlacer;
        // the defaults: the first ad at 2, then four rows between ads
        assertTrue(placer.isAd(2) && placer.isAd(7) && placer.isAd(12));
        assertFalse(placer.isAd(3));
        assertEquals("Ten trails to walk this autumn", placer.getAdData(7).getAdTag("title"));
        // Ad rows have view type 1 and content rows 0.
        assertEquals(1, placer.getItemViewType(7));
        assertEquals(0, placer.getItemViewType(8));
        // Two ads (at 2 and 7) come before position 8, so it maps to content row 8 - 2 = 6.
        assertEquals(6, placer.getAdjustedPosition(8));
        // With a stride of five (one ad plus four rows) the slot after 12 is 17.
        assertEquals(17, placer.getNextAdPosition());
    }

    @Test
    public void anAdRowShowsItsAdAndTracksItsImpressionsOnce() throws Exception {
        ExampleActivity list = exampleList();
        // Waits for the first ad's image to arrive, then settles so the list rows are bound before
        // they are read.
        idleUntil(received("/bean.png", 1));
        settle();
        ListView listView = find(list.getWindow().getDecorView(), ListView.class);
        // Child 2 is the first ad row, the Bean Street ad.
        View row = listView.getChildAt(2);
        assertEquals("Fresh roast, delivered weekly", ((TextView) row.findViewWithTag("garvizo_tag_title")).getText());
        assertEquals("Bean Street", ((TextView) row.findViewWithTag("garvizo_tag_brand_name")).getText());
        // The play overlay is hidden for a plain ad and shown on the video teaser at 12.
        assertEquals(View.GONE, row.findViewWithTag("garvizo_video_teaser_play_overlay").getVisibility());
        assertNotNull(((ImageView) row.findViewWithTag("garvizo_tag_brand_logo")).getDrawable());
        // The image tag marks a container whose first child is the ImageView holding the picture.
        assertNotNull(((ImageView) ((ViewGroup) row.findViewWithTag("garvizo_tag_image")).getChildAt(0)).getDrawable());
        View teaser = list.adPlacer.getView(12, null, listView);
        assertEquals(View.VISIBLE, teaser.findViewWithTag("garvizo_video_teaser_play_overlay").getVisibility());

        // Binds the same ad again, once through the existing row and once through a new view.
        list.adPlacer.getView(2, row, listView);
        list.adPlacer.getView(2, null, listView);
        // The teaser's impression, from the view built above, shows that trackers have gone out;
        // Bean Street's must still count one despite three bindings.
        idleUntil(received("/track/impression?ad=nimbus", 1));
        settle();
        assertEquals(1, count("/track/impression?ad=bean"));
    }

    @Test
    public void anEmptyTextIsHiddenAndAFailedImageIsRetriedOnceResized() throws Exception {
        ListView listView = find(failingList().getWindow().getDecorView(), ListView.class);
        // An empty title is hidden rather than shown blank.
        assertEquals(View.GONE, listView.getChildAt(2).findViewWithTag("garvizo_tag_title").getVisibility());
        assertTrue(idleUntil(received("/missing.png?width=24&height=24", 1)));
        settle();
        // Two fetches: the failed one and the single retry with a 24×24 size in the query.
        assertEquals(2, count("/missing.png"));
    }

    @Test
    public void aTapOpensTheContentInAppOrOutsideAndTheBrandOutside() throws Exception {
        ExampleActivity list = exampleList();
        list.adPlacer.getView(2, null, null).findViewWithTag("garvizo_tag_title").performClick();
        // A title tap on ad 2 opens the content inside the app, through GarviZoActivity with its
        // contentURL.
        Intent inApp = shadowOf(list).getNextStartedActivity();
        assertEquals(GarviZoActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://bean-street.example/roast", inApp.getStringExtra("contentURL"));

        list.adPlacer.getView(7, null, null).findViewWithTag("garvizo_tag_image").performClick();
        // An image tap on ad 7 opens its content outside the app with ACTION_VIEW.
        Intent contentLink = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contentLink.getAction());
        assertEquals(Uri.parse("https://trail-gear.example/trails"), contentLink.getData());

        list.adPlacer.getView(2, null, null).findViewWithTag("garvizo_tag_brand_logo").performClick();
        // The brand logo always opens the brand link outside.
        assertEquals(Uri.parse("https://bean-street.example/"), shadowOf(list).getNextStartedActivity().getData());

        assertTrue(idleUntil(received("/track/click?ad=trail", 1)));
        // Bean Street's tracker counts two clicks, title and logo; Trail's counts one.
        assertTrue(idleUntil(received("/track/click?ad=bean", 2)));
    }

    @Test
    public void clearedAdsAndViewsOpenNothing() throws Exception {
        ExampleActivity list = exampleList();
        View cleared = list.adPlacer.getView(2, null, null);
        View other = list.adPlacer.getView(7, null, null);
        // Clearing detaches the view from its ad, so a tap does nothing, but the slot at 2 stays
        // an ad.
        list.adPlacer.clearAd(cleared);
        cleared.findViewWithTag("garvizo_tag_title").performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(list.adPlacer.isAd(2));

        // Clearing all detaches every bound view, empties the ads and frees every slot.
        list.adPlacer.clearAllAds();
        other.findViewWithTag("garvizo_tag_title").performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(0, list.adPlacer.getAdsCount());
        assertFalse(list.adPlacer.isAd(7));
        // the next ad takes the first place again
        assertEquals(2, list.adPlacer.getNextAdPosition());
    }

    @Test
    public void noAdIsRequestedBeforeTheAdvertisingIdIsThere() throws Exception {
        ExampleActivity list = exampleList();
        // Marks the advertising id as not yet known, so the new placer must wait before sending.
        EANSettings.getSettings().aaidProcessFinished = false;
        GarviZoAdPlacer placer = new GarviZoAdPlacer(list, new GarviZoServerClient(list, server.getUrl()));
        placer.initPlacement("waiting", 0);
        placer.requestAds();
        // A second call while waiting must not add a second request.
        placer.requestAds();
        // a clear drops the waiting listener; the next call registers one again
        placer.clearAllAds();
        placer.requestAds();
        // Gives any early request time to show; none may be sent while the id is missing.
        Thread.sleep(300);
        assertEquals(0, count("placement=waiting"));
        // one request once the id is there; the file's three ads are served, so it gets a 404
        assertTrue(idleUntil(logged("ERROR while trying to get ads")));
        assertEquals(1, count("placement=waiting"));
    }

    @Test
    public void aFailedRequestIsLoggedAndTheNextCallSendsAgainButNotBeforeInit() throws Exception {
        ExampleActivity list = exampleList();
        // Asking for four ads when the file has three makes the fourth request get a 404, which is
        // logged.
        list.adPlacer.setTotalAdsToRequest(4);
        assertTrue(idleUntil(logged("ERROR while trying to get ads")));
        list.adPlacer.requestAds();
        // Three served ads, the failed fourth and this retry make five requests.
        assertTrue(idleUntil(received("GET /ads", 5)));

        new GarviZoAdPlacer(list, new GarviZoServerClient(list, server.getUrl())).requestAds();
        // A placer without initPlacement only logs the misuse and sends nothing, so the count
        // stays five.
        assertTrue(logged("have to be called before requesting ads").call());
        assertEquals(5, count("GET /ads"));
    }
}
