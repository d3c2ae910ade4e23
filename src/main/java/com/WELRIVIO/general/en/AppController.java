package com.WELRIVIO.general.en;

import android.app.Application;

import com.WELRIVIO.ui.BitmapCache;
import com.a.b.a.h;
import com.a.b.m;

/**
 * The framework creates this class and calls onCreate, which sets instance; before that,
 * getInstance returns null.
 */
public class AppController extends Application
{
    public static final String TAG = AppController.class.getSimpleName();

    private m requestQueue;
    private h imageLoader;

    private static AppController instance;

    public static synchronized AppController getInstance()
    {
        return instance;
    }

    /**
     * Built lazily from the application context on first use, then the same queue is returned on
     * every later call.
     */
    public m getRequestQueue()
    {
        if (requestQueue == null)
            requestQueue = com.a.b.a.m.a(getApplicationContext());

        return requestQueue;
    }

    public h getImageLoader()
    {
        // Called only to make sure requestQueue exists before the image loader below is built on
        // it.
        getRequestQueue();

        if (imageLoader == null)
            imageLoader = new h(this.requestQueue, new BitmapCache());

        return imageLoader;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }
}
