/*
 * Inflates ad row layouts and fills them from ad data. createView inflates a layout when the
 * convert view carries no AdViewHolder; the holder scans the layout for views whose tag contains
 * "garvizo_tag", makes a text or media binder for each and wires clickable ones to dispatch
 * AD_CLICKED or BRAND_CLICKED with the root view, which createView forwards to the
 * GarviZoAdListener. bindAdData then pushes an ad into every binder, shows or hides the play
 * overlays and registers the view with the ad, while clear resets the media binders when a view is
 * unbound.
 */
package garvizo.android.ad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.ImageLoader;

import garvizo.android.events.GarviZoAdListener;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.GarviZoEventListener;
import garvizo.android.events.EventDispatcher;
import garvizo.android.util.EAImageLoader;
import garvizo.android.util.Logger;
import garvizo.android.view.EAMediaView;

import java.util.ArrayList;

public class GarviZoAdViewBinder {
    private final Context context;
    private final int layoutId;

    public GarviZoAdViewBinder(final Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public View createView(View convertView, ViewGroup parent,final GarviZoAdListener clickListener) {
        View view = convertView;
        // A convert view is reused only when its tag is an AdViewHolder, so rows from other
        // layouts are inflated afresh.
        if (view == null || !(view.getTag() instanceof AdViewHolder)) {
            view = LayoutInflater.from(context)
                    .inflate(layoutId, parent, false);
            AdViewHolder holder = new AdViewHolder(view, context);

            // Listeners are attached only at inflation, so a reused view keeps the click listener
            // it was created with.
            holder.registerEventListener(GarviZoEvent.AD_CLICKED, new GarviZoEventListener() {
                @Override
                public void handleMessage(String event, Object message) {
                    clickListener.adClicked(message);
                }
            });
            holder.registerEventListener(GarviZoEvent.BRAND_CLICKED,new GarviZoEventListener() {
                @Override
                public void handleMessage(String event, Object message) {
                    clickListener.brandClicked(message);
                }
            });

            // The root row has no click handling of its own; only tagged clickable children
            // dispatch clicks.
            view.setOnClickListener(null);
            view.setTag(holder);
        }
        return view;
    }

    public void clear(View view) {
        // The view must come from createView, since its tag is cast to AdViewHolder.
        AdViewHolder holder = (AdViewHolder) view.getTag();
        if (holder != null) {
            holder.clear();
        }
    }

    public void bindAdData(View view, AdData adData,boolean isVideoTeaser) {
        AdViewHolder holder = (AdViewHolder) view.getTag();
        holder.setData(adData);
        holder.displayAsVideoTeaser(isVideoTeaser);
        adData.registerViewForInteraction(view);
    }

    static class AdViewHolder extends EventDispatcher {
        private final ArrayList<BaseBinder> binders;
        private final Context context;
        private ImageLoader imageLoader;
        private AdClickListener adClickListener;
        private BrandClickListener brandClickListener;
        private View rootView;
        private AdData adData;

        AdViewHolder(View rootView, Context context) {
            this.context = context;
            this.rootView = rootView;
            this.adClickListener = new AdClickListener();
            this.brandClickListener = new BrandClickListener();

            binders = new ArrayList<BaseBinder>();

            imageLoader = VolleySingleton.getInstance(this.context).getImageLoader();
            // The inflated root must be a ViewGroup for the tag scan to run.
            ViewGroup adContainer = (ViewGroup) rootView;
            if (adContainer != null) {
                // Matches by substring, so any tag containing "garvizo_tag" is picked up,
                // including the play overlay views.
                ArrayList<View> views = getAllViewsByTag(adContainer,"garvizo_tag");
                for (int i = 0; i < views.size(); i++) {
                    View tagView = views.get(i);
                    String tagName = (String) tagView.getTag();

                    // strip the "garvizo_tag_" prefix
                    tagName = tagName.substring(12);

                    BaseBinder binder = null;
                    // Text views get text binders, ImageView and EAMediaView get media binders;
                    // other tagged views get no binder but can still take click listeners.
                    if (tagView instanceof TextView) {
                        binder = createTextBinder((TextView) tagView, tagView.getId(), tagName);
                    } else if(tagView instanceof  ImageView || tagView instanceof EAMediaView){
                        binder = createMediaBinder(tagView, tagView.getId(),tagName, imageLoader);
                    }
                    if (binder != null) {
                        binders.add(binder);
                    }
                    Logger.debug(" tag view is clickable %s %s",tagName,tagView.isClickable());

                    if (tagView.isClickable()) {
                        // Clickable brand_name and brand_logo views count as brand clicks; every
                        // other clickable tagged view counts as an ad click.
                        if(tagName.equals("brand_name") || tagName.equals("brand_logo")) {
                            tagView.setOnClickListener(brandClickListener);
                        }else{
                            tagView.setOnClickListener(adClickListener);
                        }

                    }
                }
            }

        }
        /**
         * Recursive depth-first search in which a group's matching descendants are added before
         * the group itself; every child's tag is cast to String.
         */
        public static ArrayList<View> getAllViewsByTag(ViewGroup root,String tag) {
            ArrayList<View> views = new ArrayList<View>();
            final int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = root.getChildAt(i);
                if (child instanceof ViewGroup) {
                    views.addAll(getAllViewsByTag((ViewGroup) child,tag));
                }

                final String tagObj = (String) child.getTag();
                if (tagObj != null && tagObj.indexOf(tag) != -1) {
                    views.add(child);
                }

            }
            return views;
        }
        private MediaViewBinder createMediaBinder(View mediaView, int id, String tagName, ImageLoader imageLoader) {
            final MediaViewBinder binder = new MediaViewBinder(mediaView,tagName, imageLoader);
            return binder.bindTo(id);
        }

        private TextBinder createTextBinder(TextView textView, int id, String tagName) {
            final TextBinder binder = new TextBinder(textView,tagName);
            return binder.bindTo(id);
        }


        private final class AdClickListener implements View.OnClickListener {

            public void onClick(View view) {
                dispatchEvent(GarviZoEvent.AD_CLICKED,rootView);
            }
        }
        private final class BrandClickListener implements View.OnClickListener {

            public void onClick(View view) {
                dispatchEvent(GarviZoEvent.BRAND_CLICKED,rootView);
            }
        }
        public void clear() {
            if (binders != null) {
                for (BaseBinder binder : binders) {
                    binder.clear();
                }
            }
        }
        public void displayAsVideoTeaser(boolean isVideoTeaser){
            // Overlay views are matched by substring and shown only for video teasers.
            ArrayList<View> views = getAllViewsByTag((ViewGroup) rootView,"garvizo_video_teaser_play_overlay");
            for (int i = 0; i < views.size(); i++) {
                View tagView = views.get(i);
                tagView.setVisibility(isVideoTeaser ? View.VISIBLE : View.GONE);
            }
        }

        public void setData(AdData data) {
            // Binding the same ad object again does nothing.
            if(adData != data) {
                adData = data;
                for (BaseBinder binder : binders) {
                    binder.setData(data);
                }
            }
        }
    }

    static class TextBinder implements BaseBinder {
        private final TextView textView;
        private int targetId;
        private String tagName;

        TextBinder(TextView textView,String tagName) {
            this.textView = textView;
            this.tagName = tagName;
        }

        TextBinder bindTo(int targetId) {
            this.targetId = targetId;
            return this;
        }

        @Override
        public void setData(AdData adData) {
            if (textView == null) {
                return;
            }
            String tagValue = adData.getAdTag(tagName);
            // A missing value shows as an empty tag, which hides the text view.
            textView.setVisibility((tagValue.isEmpty()) ? View.GONE : View.VISIBLE);
            textView.setText(tagValue);

        }
        /**
         * Text views need no reset; the next setData overwrites them.
         */
        public void clear() {

        }
        public int getType() {
            return 1;
        }
    }

    static class MediaViewBinder implements BaseBinder {
        private final View mediaView;
        private final ImageLoader imageLoader;

        private int targetId;
        private String tagName;

        private EAImageLoader eaImageLoader;

        MediaViewBinder(View mediaView,String tagName,ImageLoader imageLoader) {
            this.mediaView = mediaView;
            this.imageLoader = imageLoader;
            this.tagName = tagName;
        }

        MediaViewBinder bindTo(int targetId) {
            this.targetId = targetId;
            return this;
        }

        @Override
        public void setData(AdData adData) {
            if (mediaView == null) {
                return;
            }

            adData.getAdTag(tagName);
            // EAMediaView loads its own content, while other image views share an EAImageLoader
            // created on first use and kept so clear can reset it.
            if(mediaView instanceof EAMediaView){
                ((EAMediaView) mediaView).setNativeAd(adData, this.imageLoader);
            }else {
                if (eaImageLoader == null) {
                    eaImageLoader = new EAImageLoader();
                }
                eaImageLoader.setNativeAd(mediaView, adData, tagName, imageLoader);
                eaImageLoader.loadImage(false);
            }
        }
        public void clear() {
            // Resets whichever loader setData used; a binder that never received data has nothing
            // to reset.
            if( mediaView instanceof  EAMediaView){
                ((EAMediaView)mediaView).clear();
            }else if( eaImageLoader != null){
                eaImageLoader.clear();
            }
        }
        @Override
        public int getType() {
            return 2;
        }
    }

    /**
     * Shared contract for tagged-view binders: TextBinder reports type 1 and MediaViewBinder type
     * 2.
     */
    interface BaseBinder {
        public void setData(AdData adData);
        public int getType();
        public void clear();

    }
}
