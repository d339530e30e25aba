package com.norritix.batcalibra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tech.applications.coretools.AdvertisingTools;

/**
 * Shows the promotion layout given as "layout_id". A tap opens "market_url", or "web_url" when no
 * store app takes it, and closes the promotion.
 */
public class CrossPromotionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String marketURL = getIntent().getStringExtra("market_url");
        final String webURL = getIntent().getStringExtra("web_url");
        View promotion = getLayoutInflater().inflate(getIntent().getIntExtra("layout_id", R.layout.activity_banner), null);
        promotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvertisingTools.openMarketURL(CrossPromotionActivity.this, marketURL, webURL);
                finish();
            }
        });
        setContentView(promotion);
    }
}
