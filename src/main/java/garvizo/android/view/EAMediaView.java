/*
 * A frame layout holding one VolleyImageView that fills it, center-cropped. setNativeAd hands that
 * view, the ad, the "image" tag and the loader to its EAImageLoader and calls loadImage(false).
 * clear delegates to the same EAImageLoader.
 */
package garvizo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleyImageView;

import garvizo.android.ad.AdData;
import garvizo.android.util.EAImageLoader;

/**
 * the media of an ad layout: shows the ad's main image ("image") through EAImageLoader
 */
public class EAMediaView extends FrameLayout {
    private static final String MAIN_IMAGE_TAG = "image";
    private final VolleyImageView imageView;
    /**
     * One EAImageLoader per view, kept across setNativeAd calls.
     */
    private final EAImageLoader eaImageLoader = new EAImageLoader();

    public EAMediaView(Context context) {
        // No attributes, with the same setup as the inflated form.
        this(context, null);
    }

    public EAMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new VolleyImageView(context);
        // Center crop fills the frame by cutting off edges rather than leaving bars.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setNativeAd(AdData adData, ImageLoader imageLoader) {
        eaImageLoader.setNativeAd(imageView, adData, MAIN_IMAGE_TAG, imageLoader);
        eaImageLoader.loadImage(false);
    }

    public void clear() {
        eaImageLoader.clear();
    }
}
