package com.qualaro.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The one Picasso image loader of the app: ImageLoader.with(context).load(url)...into(view).
 */
public class ImageLoader {

    private static Picasso picasso;

    /**
     * Built on first use from the application context, so it outlives the screen that asked for
     * it and shares one memory cache.
     */
    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
