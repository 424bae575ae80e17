package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;

/**
 * an ImageView that loads its image through Volley's ImageLoader and tells an observer whether it came
 */
public class VolleyImageView extends ImageView {

    public interface ResponseObserver {
        public void onSuccess();
        public void onError();
    }

    /**
     * This is optional; while it is null, results go unreported.
     */
    private ResponseObserver responseObserver;
    private ImageLoader.ImageContainer imageContainer;

    public VolleyImageView(Context context) {
        super(context);
    }

    public VolleyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResponseObserver(ResponseObserver responseObserver) {
        this.responseObserver = responseObserver;
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Only the newest image is shown: a request still under way for an older one is cancelled.
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        // The container is kept so the next setImageUrl can cancel this request.
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley calls this once at once with isImmediate true, with a bitmap only when
                // one is cached, so onSuccess may run before setImageUrl returns.
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                    if (responseObserver != null) {
                        responseObserver.onSuccess();
                    }
                } else if (isImmediate) {
                    // The image is on its way; the previous one is not shown meanwhile.
                    setImageDrawable(null);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The view is left as it stands; the observer decides what to show instead.
                if (responseObserver != null) {
                    responseObserver.onError();
                }
            }
        });
    }
}
