/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), an ad service: loads answer
 * on the main thread, loaded when the ad unit id is not empty, failed otherwise.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A banner: a plain solid block with the word "Ad".
 */
public class AdView extends TextView {
    String _adUnitId;
    AdListener _listener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFD54F);
        setTextColor(0xFF000000);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_listener == null)
                    return;
                if (_adUnitId != null && !_adUnitId.isEmpty())
                    _listener.onAdLoaded();
                else
                    _listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        });
    }
}
