package com.tech.applications.coretools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages.
 */
public class AdvertisingTools {

    /**
     * Opens marketURL in the store app, or webURL in a browser when no app takes the market URL.
     */
    public static void openMarketURL(Context context, String marketURL, String webURL) {
        try {
            _openURL(context, marketURL);
        } catch (ActivityNotFoundException e) {
            _openURL(context, webURL);
        }
    }

    static void _openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
