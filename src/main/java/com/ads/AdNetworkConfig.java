package com.ads;

import java.util.HashMap;

/**
 * Class with all properties and configuration for every ad network
 */
public class AdNetworkConfig {
    /* Network's name. Possible values are: ADMOB, APN, STARTAPP */
    public String name = null;
    /* Incentivation percentage to display the pop up every time this ad network is
       the interstitial showed.
     */
    public Double incentivationPercent = 0.0;
    /* Kind of dialog to show in case incentivationPercent > 0 */
    public int dialogType = 0;
    /**
     * Key/value settings specific to one network, such as an Appnext creative type.
     */
    public HashMap<String,String> extras = new HashMap<>();

    public boolean canShowInterstitials  = false;
    public int interstitialsPriority    = 0;
    public int interstitialsWeight      = 0;
    public boolean canShowBanners        = false;
    public int bannersPriority          = 0;
    public int bannersWeight            = 0;
    /**
     * Builds and returns the IAdNetwork instance for this network when called.
     */
    public IInitNetworkCallback initCallback = null;
    public IAdNetwork adNetwork         = null;
}
