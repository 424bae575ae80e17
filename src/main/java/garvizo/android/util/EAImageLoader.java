/*
 * Loads an ad image into a view once the view is shown or about to be drawn. setNativeAd must run
 * first, because the load methods read the stored view, ad data, tag name and loader. requestImage
 * asks the ad data for a URL sized to the view's measured size and hands it to a VolleyImageView
 * with an observer. The observer retries a failure once with a resized image and dispatches
 * COMPLETE on success.
 */
package garvizo.android.util;

import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.VolleyImageView;

import garvizo.android.ad.AdData;
import garvizo.android.events.GarviZoEvent;
import garvizo.android.events.EventDispatcher;

/**
 * This class handels the insertion of the adImage 
 * 
 *
 */

public class EAImageLoader extends EventDispatcher {
	private AdData adData;
	private String tagName;
	private View view;
	private ImageLoader imageLoader;
	private Handler handler;

	public void setNativeAd(View view, AdData ad,String tagName, ImageLoader imageLoader) {
		this.view = view;
		this.adData = ad;
		this.tagName = tagName;	
		this.imageLoader = imageLoader;
	}
	
	public void loadImage(Boolean doResize){
		loadImage(doResize, 0);
	}
	
	/**
	 * Loads the image, when the view is visible
	 * 
	 * @param doResize - whether a resized image is requested
	 * @param imagePosition - the position of the image in the ad data
	 */
	public void loadImage(final Boolean doResize, final int imagePosition){
		Logger.debug("LOAD IMAGE %s, %s",doResize,view.isShown());
		// If the view is not shown yet, its measured size may not be final, so the request waits
		// for the next pre-draw pass.
		if(view.isShown()){
			requestImage(doResize, imagePosition);
		}else{
			ViewTreeObserver obs = view.getViewTreeObserver();
			ViewTreeObserver.OnPreDrawListener onPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The listener removes itself first, so it requests once per loadImage call
					// and not on every later frame.
					view.getViewTreeObserver().removeOnPreDrawListener(this);
					requestImage(doResize, imagePosition);
	                return true;
				}
			};
			obs.addOnPreDrawListener(onPreDrawListener);
		}
	}
	
	protected void requestImage(final Boolean doResize, final int imagePosition) {
		String imageURL = adData.getAdImage(tagName, view.getMeasuredWidth(), view.getMeasuredHeight(), doResize, imagePosition);
		Logger.debug("REQUEST IMAGE %s, %s",imageURL, imagePosition);
		VolleyImageView.ResponseObserver listener = new VolleyImageView.ResponseObserver() {
			public void onError() {
				// retry once with a resized image
				if(!doResize){
	    			// The handler is created lazily on the thread that gets the error. The retry
	    			// passes true, so a failed resized request stops without trying again.
	    			if(handler==null){
	    				handler = new Handler();
	    			}
	    			handler.post(new Runnable() {
						@Override
						public void run() {
							requestImage(true, imagePosition);
						}
					});
	    		}
	    	}
	    	public void onSuccess() {
	    		dispatchEvent(GarviZoEvent.COMPLETE,EAImageLoader.this);
	    	}
		};
		if(view instanceof VolleyImageView){
			((VolleyImageView)view).setResponseObserver(listener);
			((VolleyImageView)view).setImageUrl(imageURL, imageLoader);
		}else if(view instanceof ImageView){
			Logger.warn("You have to use  VolleyImageView for view: %s",tagName);
			((ImageView)view).setImageURI(Uri.parse(imageURL));
		}
	}
	
	public void clear() {
		// Without a retry ever scheduled there is no handler and nothing to clear.
		if(handler!=null){
			handler.removeMessages(0);
		}
	}

	/**
	 * @return the current image holder view
	 */
	public View getView() {
		return view;
	}
	
}
