package com.android.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * the app's one RequestQueue, and the ImageLoader on it with a small memory cache of bitmaps
 */
public class VolleySingleton {
    /**
     * LruCache counts entries here because sizeOf is not overridden, so it keeps at most 20
     * bitmaps, whatever their size.
     */
    private static final int CACHED_BITMAPS = 20;
    private static VolleySingleton instance;
    private final Context application;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        // The queue and cache hold the application context, never an activity.
        application = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(application);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHED_BITMAPS);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * It is synchronized so two threads cannot create two queues at once.
     */
    public static synchronized VolleySingleton getInstance(Context context) {
        // one per app: an app that starts anew in the same process (as each test does) gets its own
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
