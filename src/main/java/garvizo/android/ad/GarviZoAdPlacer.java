/*
 * Places ads fetched from the server at computed list positions and renders them into recycled
 * adapter views. requestAds raises a target count and keeps one request in flight through the
 * server client; if the AAID process has not finished, it waits on an event listener instead. Each
 * response inserts the ad at the next position, dispatches ADS_LOADED and requests again while the
 * target exceeds adsCount. getView binds a position's ad into a view from the binder, records the
 * view-to-ad mapping in a weak map and fires the ad's impression trackers when a view gets a
 * different ad. Binder clicks return through onAdClick, which plays a VAST video or opens a link
 * or the in-app activity; clearAllAds resets all of this state.
 */
package garvizo.android.ad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import garvizo.android.GarviZoActivity;
import garvizo.android.VastTeaserActivity;
import garvizo.android.events.GarviZoAdListener;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.events.EventDispatcher;
import garvizo.android.model.GarviZoPlacementConfig;
import garvizo.android.model.GarviZoServerClient;
import garvizo.android.util.EANSettings;
import garvizo.android.util.Logger;

import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.nexage.sourcekit.vast.VASTPlayer;
import org.nexage.sourcekit.vast.model.VASTModel;

/**
 * adapter for ad view placement
 */
public class GarviZoAdPlacer extends EventDispatcher {
    protected final Context context;
    private final Handler impressionHandler;
    private final GarviZoServerClient serverClient;
    /**
     * Maps each recycled view to the ad last bound to it, and onAdClick and isVideoTeaser look ads
     * up here. Weak keys let views that are no longer referenced drop out without an explicit
     * clearAd.
     */
    private final WeakHashMap<View,AdData> adDataWeakMap;
    private final AdResponseListener adResponseListener;
    /**
     * The request in flight, or null. Only one is kept at a time, and setTotalAdsToRequest uses
     * null to decide whether it may start a new one.
     */
    private JsonObjectRequest pendingRequest;
    /**
     * Set each time a request is issued and consumed by the next response, which then drops queued
     * impression messages.
     */
    private boolean isInitialRequest;
    private GarviZoPlacementConfig placementConfig;
    /**
     * List position of the most recently inserted ad; getNextAdPosition derives the next slot from
     * it.
     */
    private int lastAdPosition = 0;
    private int adsCount = 0;
    /**
     * Target number of ads; each response requests again while this exceeds adsCount.
     */
    private int totalAdsToRequest = 0;
    /**
     * Ads keyed by the list position they occupy.
     */
    private HashMap<Integer, AdData> ads;
    private GarviZoAdViewBinder adViewBinder;
    private GarviZoAdListener adClickListener;
    private boolean aaidListenerAdded = false;
    private VASTPlayer newPlayer;

    /**
     * Kept in a field so clearAllAds can unregister it.
     */
    private GarviZoEventListener aaidProcessCompleteHandler;

    @SuppressLint("UseSparseArrays")
    public GarviZoAdPlacer(Context context, GarviZoServerClient serverClient) {
        this.context = context;
        this.impressionHandler = new Handler();
        this.serverClient = serverClient;
        this.adDataWeakMap = new WeakHashMap<View,AdData>(8, 0.75f);
        this.ads = new HashMap<Integer, AdData>();
        this.adResponseListener = new AdResponseListener();
        // Receives the click events the binder's view holders dispatch: brand clicks reach
        // onAdClick with true, all other clicks with false.
        this.adClickListener = new GarviZoAdListener() {
            @Override
            public void handleMessage(String event, Object message) {
            }
            public void brandClicked(Object view){
                onAdClick((View) view,true);
            }
            public void adClicked(Object view){
                onAdClick((View)view,false);
            }
        };

    }
    public void registerAdViewBinder(GarviZoAdViewBinder adViewBinder){
        this.adViewBinder = adViewBinder;
    }
    public void clearPendingImpressions(){
        impressionHandler.removeMessages(0);
    }
    public void initPlacement(GarviZoPlacementConfig placementConfig){
        this.placementConfig = placementConfig;
        // Every call replaces the binder with one for the config's layout, so views inflated
        // earlier are not reused.
        registerAdViewBinder(new GarviZoAdViewBinder(context,placementConfig.layoutResourceId));
    }
    public void initPlacement(String placementId,int layoutResId){

        GarviZoPlacementConfig config = new GarviZoPlacementConfig(placementId);
        config.layoutResourceId = layoutResId;
        initPlacement(config);
    }
    public void initPlacement(String placementId,int layoutResId,GarviZoPlacementConfig config){

        // A null config is replaced by a fresh one for the id; a given config is changed in place,
        // and both paths end in initPlacement(config).
        if(config == null){
            initPlacement(placementId,layoutResId);
        }else{
            config.layoutResourceId = layoutResId;
            config.placementId = placementId;
            initPlacement(config);
        }
    }

    public int getTotalAdsToRequest(){
        return totalAdsToRequest;
    }
    /**
     * Unlike requestAds, this sets the target instead of adding to it, and a request starts only
     * when none is pending and more ads are wanted than are loaded.
     */
    public void setTotalAdsToRequest(int value){
        totalAdsToRequest = value;
        if(pendingRequest == null){
            if(totalAdsToRequest > adsCount){
                requestAds(0);
            }
        }

    }
    public void requestAds(){
        requestAds(1);
    }

    /**
     * Adds adsToRequest to the target; requestAds(0) resumes chaining without raising it. Example:
     * target 0, requestAds(2) makes it 2 and sends a request; the response brings adsCount to 1,
     * and since 2 > 1 the listener calls requestAds(0) for the second.
     */
    public void requestAds(int adsToRequest){
        totalAdsToRequest += adsToRequest;

        // initPlacement must have set a placement id that is not empty; otherwise only an error is
        // logged, though the target has already been raised.
        if(placementConfig != null && !"".equals(placementConfig.placementId)) {
            // A newer request replaces the pending one, which is cancelled so its response is not
            // handled.
            if(pendingRequest != null){
                pendingRequest.cancel();
                pendingRequest = null;
            }
            if (EANSettings.getSettings().aaidProcessFinished) {
                isInitialRequest = true;
                pendingRequest = serverClient.requestAds(placementConfig, adResponseListener, adResponseErrorListener);
            } else if(!aaidListenerAdded){
                aaidListenerAdded = true;
                aaidProcessCompleteHandler = new GarviZoEventListener() {
                    @Override
                    public void handleMessage(String event, Object message) {
                        if(totalAdsToRequest > adsCount) {
                            requestAds(0);
                        }
                    }
                };
                EANSettings.getSettings().registerEventListener(GarviZoEvent.AAID_PROCESS_COMPLETE,aaidProcessCompleteHandler);
            }
        }else{
            Logger.error("GarviZoAdPlacer.initialize have to be called before requesting ads");
        }
    }
    /**
     * Renders the most recently inserted ad.
     */
    public View getView(View convertView, ViewGroup parent) {
        return getView(getAdData(lastAdPosition), convertView,parent);
    }
    public View getView(int position,View convertView, ViewGroup parent) {
        AdData adData = getAdData(position);
        return getView(adData, convertView,parent);
    }
    public View getView(AdData adData,View convertView,ViewGroup parent) {

        // With no ad at this position the convert view comes back unchanged and nothing is
        // tracked.
        if (adData == null) {
            return convertView;
        }
        View view = adViewBinder.createView(convertView, parent,adClickListener);

        AdData oldAdData = adDataWeakMap.get(view);
        // Rebinding is skipped when the recycled view already shows this ad, so scrolling back to
        // it does not fire the trackers again.
        if (oldAdData != adData) {
            adDataWeakMap.put(view, adData);
            adViewBinder.bindAdData(view, adData,isVideoTeaser(view));
            final JSONArray trackers = adData.getImpressionTrackEvents();
            if (trackers != null) {
                Logger.debug("trackers %s",trackers.toString());
                // An entry that cannot be read as a string leaves trackURL empty and is skipped,
                // while the other entries are still tracked.
                for(int i=0;i < trackers.length();i++) {
                    String trackURL = "";
                    try {
                        trackURL = trackers.getString(i);
                    } catch (JSONException ignored) {
                    }
                    if(!trackURL.isEmpty()){
                        serverClient.trackEvent(trackURL);
                    }
                }
                adData.markImpressionsAsTracked();
            }
        }
        return view ;
    }
    public synchronized void clearAllAds(){
        if(ads != null) {
            ads.clear();
        }
        if(adDataWeakMap != null){
            // Each live view is unbound and loses its click listener before the map is emptied.
            Set<View> keyset = adDataWeakMap.keySet();
            for(View view:keyset){
                if(view == null){
                    continue;
                }
                if(adViewBinder != null) {
                    adViewBinder.clear(view);
                }
                view.setOnClickListener(null);
            }
            adDataWeakMap.clear();
        }

        // Resetting the counters stops the response listener from chaining further requests, and
        // the next ad lands at the start position again.
        adsCount = 0;
        totalAdsToRequest = 0;
        lastAdPosition = 0;

        if(pendingRequest != null){
            pendingRequest.cancel();
            pendingRequest = null;
        }
        // The AAID listener is unregistered and aaidListenerAdded reset, so a later request
        // before AAID completion registers a new listener.
        if(aaidProcessCompleteHandler != null) {
            EANSettings.getSettings().unregisterEventListener(GarviZoEvent.AAID_PROCESS_COMPLETE,aaidProcessCompleteHandler);
        }
        aaidListenerAdded = false;
    }
    public void clearAd(View view){
        if(view == null){
            return;
        }
        // A view with no mapping is still cleared in the binder and loses its click listener.
        AdData adData = adDataWeakMap.get(view);
        if(adData != null){
            adDataWeakMap.remove(view);
        }
        if(adViewBinder != null) {
            adViewBinder.clear(view);
        }
        view.setOnClickListener(null);
    }

    public boolean isVideoTeaser(View view){
        AdData adData = adDataWeakMap.get(view);
        // The view must have been bound through getView, since the ad comes from the view map.
        return adData.isVideoTeaser();
    }
    public void onAdClick(View view,boolean brandClicked){
        AdData adData = adDataWeakMap.get(view);
        if(adData == null){
            return;
        }

        // The ad's brand_name tag replaces the {brand_name} placeholder in the configured
        // call-to-action text.
        final String cta = placementConfig.vastTeaserConfig.callToActionText.replace("{brand_name}",adData.getAdTag("brand_name"));
        final String ett = placementConfig.vastTeaserConfig.elapsedTimeText;
        final boolean isExternal = adData.getAdTag("content_type").equals("content_link");
        Logger.debug(" is video teaser %s",isVideoTeaser(view));
        // Only non-brand clicks on video teasers play video. The VAST player loads the video URL
        // and, when ready, starts VastTeaserActivity with the call-to-action text, the
        // elapsed-time text and the parsed model; a missing model or a load error falls back to
        // processTeaserClick.
        if(!brandClicked && isVideoTeaser(view)){
            String videoUrl = adData.getAdTag("video_url");
            newPlayer = new VASTPlayer(context, new VASTPlayer.VASTPlayerListener() {

                @Override
                public void vastReady() {
                    Logger.debug("VAST Document is ready and we can play it now");

                    Intent vastPlayerIntent = new Intent(context,VastTeaserActivity.class);
                    vastPlayerIntent.putExtra("garvizo.android.placement.cta",cta);
                    vastPlayerIntent.putExtra("garvizo.android.placement.ett",ett);

                    VASTModel vastModel = newPlayer.getVastModel();

                    if (vastModel != null){
                        vastPlayerIntent.putExtra("garvizo.android.vast.player.vastModel",vastModel);
                        context.startActivity(vastPlayerIntent);
                    }	else {
                        processTeaserClick(adData, isExternal,brandClicked);
                    }
                }

                @Override
                public void vastError(int error) {
                    String message = "Unable to play VAST Document: Error: " + error;
                    Logger.debug(message);
                    processTeaserClick(adData, isExternal,brandClicked);
                }

                @Override
                public void vastClick() {
                    Logger.debug("VAST click event fired");
                }

                @Override
                public void vastComplete() {
                    Logger.debug("VAST complete event fired");
                }

                public void vastDismiss() {
                    Logger.debug("VAST dismiss event fired");
                }
            });
            newPlayer.loadVideoWithUrl(videoUrl);
        }else{
            processTeaserClick(adData, isExternal,brandClicked);
        }

        // The click is tracked right away, whether or not the video later plays.
        serverClient.trackEvent(adData.getTrackEvent(1));
    }
    /**
     * Brand clicks open the brand link and external content opens the content link, both as
     * ACTION_VIEW; other clicks open GarviZoActivity with contentURL. Example: brandClicked false
     * and content_type "content_link" opens the content link in an external viewer.
     */
    private void processTeaserClick(final AdData adData,boolean isExternal,boolean brandClicked){
        Intent intent = null;
        String url = "";
        if(brandClicked || isExternal){
            intent = new Intent(Intent.ACTION_VIEW);
            if(isExternal){
                url = adData.getContentLink();
            }else{
                url = adData.getBrandLink();
            }
            // An empty URL leaves the ACTION_VIEW intent with no data.
            if (!"".equals(url))
                intent.setData(Uri.parse(url));
        }else{
            intent = new Intent(context, GarviZoActivity.class);
            url = adData.getContentLink();
            intent.putExtra("contentURL", url);
        }

        Logger.debug("process teaser click %s",url);
        if(intent != null) {
            // An activity that cannot be started, such as a URL no app can handle, is logged
            // instead of thrown.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.error("Couldn't start activity for URL: %s %s", e.toString(), url);
            }
        }
    }
    private final Response.ErrorListener adResponseErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.warn("ERROR while trying to get ads: %s", error.getMessage());
            // There is no retry; clearing the field lets a later setTotalAdsToRequest or
            // requestAds start a new request.
            pendingRequest = null;
        }
    };

    private final class AdResponseListener implements Response.Listener<AdData> {
        @Override
        public void onResponse(AdData ad) {
            pendingRequest = null;
            if(isInitialRequest){
                clearPendingImpressions();
                isInitialRequest = false;
            }
            insertAd(ad);
            dispatchEvent(GarviZoEvent.ADS_LOADED,new GarviZoEvent(ad));
            // Chains the next request while the target is unmet; the pending field is cleared
            // above so requestAds has nothing to cancel.
            if(totalAdsToRequest > adsCount) {
                requestAds(0);
            }
        }
    }

    public int getLastAdPosition(){
        return lastAdPosition;
    }
    /**
     * The first ad lands at startAdPosition, each later one adFrequency + 1 after the last.
     * Example: startAdPosition 3 and adFrequency 5 give 3, 9, 15, leaving five content rows
     * between ads.
     */
    public int getNextAdPosition(){

        int position = lastAdPosition;

        if(adsCount > 0) {
            position += placementConfig.adFrequency + 1;
        }else{
            position += placementConfig.startAdPosition;
        }
        return position;
    }
    public AdData getAdData(int position){

        return ads.get(position);
    }
    public int getItemViewType(int position) {
        // Returns 1 for ad rows only once an ad sits beyond position 0; an ad at position 0 alone
        // is reported as 0.
        if(lastAdPosition > 0 && isAd(position)){
            return 1;
        }
        return 0;
    }
    /**
     * Subtracts one for every ad at a smaller position, mapping a list row to its content index.
     * Example: ads at 3 and 9, row 10 gives content index 8.
     */
    public int getAdjustedPosition(int position) {
        int requestPos = position;
        for(int key:ads.keySet()){
            if(requestPos > key){
                position--;
            }
        }
        return position;
    }
    public int getAdsCount() {
        return adsCount;
    }
    public int getViewTpeCount() {
        return 1;
    }
    public boolean isAd(int position){
        if( ads.get(position) != null){
            return true;
        }
        return false;
    }
    /**
     * Positions only advance from lastAdPosition, so each new ad goes after every existing one.
     */
    public void insertAd(AdData ad){
        ad.setPlacementConfig(placementConfig);
        lastAdPosition = getNextAdPosition();
        ads.put(lastAdPosition, ad);
        adsCount++;
    }
    public GarviZoPlacementConfig getConfig(){
        return placementConfig;
    }
}
