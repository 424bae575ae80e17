/*
 * Builds a list screen whose rows mix twelve content rows with ads that GarviZoAdPlacer positions.
 * onCreate creates the server client from the intent's URL, then the placer for one placement and
 * its ad layout, then an adapter that hands every ad position to the placer. It also registers a
 * listener that refreshes the list on ADS_LOADED, and only then requests three ads. The adapter's
 * count grows as ads arrive, so that refresh is what makes them appear.
 */
package garvizo.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import garvizo.android.R;
import garvizo.android.ad.GarviZoAdPlacer;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.model.GarviZoServerClient;

/**
 * An app's list with ads: its own content rows, with the placer's ads in their places. The ad
 * server's address comes in the serverUrl extra.
 */
public class ExampleActivity extends Activity {
    public static final String EXTRA_SERVER_URL = "serverUrl";
    private static final int CONTENT_ROWS = 12;
    /**
     * Public so that ExampleRun and the tests can reach the placer and the adapter of a started
     * list.
     */
    public GarviZoAdPlacer adPlacer;
    public BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GarviZoServerClient serverClient = new GarviZoServerClient(this, getIntent().getStringExtra(EXTRA_SERVER_URL));
        adPlacer = new GarviZoAdPlacer(this, serverClient);
        adPlacer.initPlacement("example-placement", R.layout.example_ad);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count is the content rows plus the ads loaded so far: 12 before any ad
                // arrives, 12 + 3 = 15 after three.
                return CONTENT_ROWS + adPlacer.getAdsCount();
            }

            @Override
            public Object getItem(int position) {
                return adPlacer.isAd(position) ? adPlacer.getAdData(position) : "Story " + adPlacer.getAdjustedPosition(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Content rows and ad rows each get their own type. ListView needs every value
                // that getItemViewType returns to be below this count.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return adPlacer.getItemViewType(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (adPlacer.isAd(position)) {
                    return adPlacer.getView(position, convertView, parent);
                }
                // A recycled view is reused only when it is a TextView; otherwise a new row is
                // made.
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(ExampleActivity.this);
                row.setText((String) getItem(position));
                return row;
            }
        };
        // Registered before requestAds is called, so the adapter refreshes when the ads it counts
        // come in.
        adPlacer.registerEventListener(GarviZoEvent.ADS_LOADED, new GarviZoEventListener() {
            @Override
            public void handleMessage(String event, Object message) {
                adapter.notifyDataSetChanged();
            }
        });
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
        // Three ads, the number that ExampleRun and the tests wait for with adsLoaded.
        adPlacer.requestAds(3);
    }
}
