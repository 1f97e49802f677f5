/*
 * Holds a single Volley RequestQueue built on the application context, plus an ImageLoader over
 * that queue whose cache keeps up to 50 bitmaps keyed by URL. The first call to getInstance builds
 * the controller, and later calls ignore the context they pass. Image loads and API requests such
 * as the update check therefore share one queue.
 */
package com.renvato.tip.betting.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, and an image loader over it that keeps images in memory.
 */
public class ApiRequestController {
    private static ApiRequestController instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private ApiRequestController(Context context) {
        // The application context is used so that the singleton holds no activity that outlives
        // its screen.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts entries, so 50 means 50 bitmaps whatever their byte
            // size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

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

    public static synchronized ApiRequestController getInstance(Context context) {
        if (instance == null) {
            instance = new ApiRequestController(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
