/*
 * Android Application subclass that stores itself in a static field in onCreate, so getInstance
 * returns null until the app has been created. It lazily builds one Volley request queue and one
 * ImageLoader for the whole process. getImageLoader calls getRequestQueue first so the queue
 * exists before the loader wraps it.
 */
package com.WELRIVIO.general.en;

import android.app.Application;

import com.WELRIVIO.ui.BitmapCache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class AppController extends Application
{
    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Built on first use from the application context, so the queue is not tied to any activity's
     * lifetime.
     */
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private static AppController instance;

    public static synchronized AppController getInstance()
    {
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        return requestQueue;
    }

    public ImageLoader getImageLoader()
    {
        // Return value ignored: the call is made only to fill requestQueue, because the
        // ImageLoader constructor below reads the field directly.
        getRequestQueue();

        if (imageLoader == null)
            imageLoader = new ImageLoader(this.requestQueue, new BitmapCache());

        return imageLoader;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }
}
