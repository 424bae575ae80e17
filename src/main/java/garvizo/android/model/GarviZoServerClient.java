/*
 * Builds ad request URLs from the base URL, the placement id and the advertising id, and queues
 * them on the shared Volley queue. Each JSON response is wrapped as an AdData. Tracker URLs go out
 * as GETs whose outcome is only logged. The constructor starts the AAID lookup, so requests made
 * before it finishes carry an empty id.
 */
package garvizo.android.model;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import garvizo.android.ad.AdData;
import garvizo.android.util.EANSettings;
import garvizo.android.util.Logger;

import org.json.JSONObject;

/**
 * talks to the ad server at the URL that the app gives: ad requests and tracker GETs, through Volley
 */
public class GarviZoServerClient {
    private final RequestQueue requestQueue;
    private final String serverUrl;

    public GarviZoServerClient(Context context, String serverUrl) {
        // The queue is shared through VolleySingleton, one per application context.
        this.requestQueue = VolleySingleton.getInstance(context).getRequestQueue();
        this.serverUrl = serverUrl;
        // The ad requests carry the advertising id, so its lookup starts with the client.
        EANSettings.getSettings().processAaid(context);
    }

    /**
     * Queues a request for one ad of the placement; the ad goes to the listener parsed.
     */
    public JsonObjectRequest requestAds(GarviZoPlacementConfig config, final Response.Listener<AdData> listener,
                                        Response.ErrorListener errorListener) {
        // For placement "example-placement", this appends the path segment ads and the query
        // placement=example-placement&aaid=<id>. The id is empty while the lookup runs or if it
        // failed.
        String url = Uri.parse(serverUrl).buildUpon().appendEncodedPath("ads")
                .appendQueryParameter("placement", config.placementId)
                .appendQueryParameter("aaid", EANSettings.getSettings().getAdvertisingId())
                .build().toString();
        // A null body makes this a plain GET. Each response becomes a new AdData, so there is one
        // ad per request.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onResponse(new AdData(response));
                    }
                }, errorListener);
        // Without the cache, every call reaches the server instead of reusing an earlier ad
        // response.
        request.setShouldCache(false);
        requestQueue.add(request);
        return request;
    }

    public void trackEvent(final String url) {
        // AdData gives "" for an absent tracker, so such ads send nothing here.
        if (url == null || url.isEmpty()) {
            return;
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The URL is passed as an argument, so a '%' in it is never read as a format
                // directive.
                Logger.verbose("tracked %s", url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.warn("tracking failed: %s %s", url, error.toString());
            }
        });
        // Each tracker hit goes over the network, even when the same URL is fired again.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
