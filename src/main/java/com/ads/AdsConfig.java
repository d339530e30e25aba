/*
 * Holds an ad configuration fetched from a remote JSON document and uses it to pick which ad
 * network serves banners and which serves interstitials. Connect downloads the document with
 * OkHttp and fills the per-network AdNetworkConfig map, the two selection modes, the show-ads and
 * review flags and the cross-promotion list. initAdNetworksAndPlacements then runs each network's
 * init callback, orders the usable networks by priority or by weight, and tries them one at a time
 * until one loads, storing the winner in _bannerAdNetworkConfig or _interstitialAdNetworkConfig.
 * showBanner and showInterstitial return false until that search has stored a network, and
 * showInterstitial may put an incentive dialog in front of the ad according to the network's
 * incentivation percent and dialog type. The order the code needs is Connect, wait for
 * onConfigurationReady, register init callbacks, then initialise.
 */
package com.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;

import com.norritix.batcalibra.R;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tech.applications.coretools.RandomTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries all the state: the network map and the two selected configs are written by
 * the download callback and the search callbacks and read by the show methods.
 */
public class AdsConfig {
    static final String _logTag = "AdsConfig";

    /**
     * Shared source for the dialog draw in selectDialogToShow and for the weighted network draws.
     */
    Random _random = new Random();

    /**
     * Address requested by _getAdsConfiguration each time Connect is called.
     */
    String _url = "";
    /**
     * Network configs keyed by network name; addNetworkConfig and the download both write here,
     * and a later put under the same name replaces the earlier object together with its
     * initCallback and adNetwork.
     */
    HashMap<String, AdNetworkConfig> _networks;
    /**
     * True until a downloaded configuration sets it from the "sa" key; if the request fails before
     * that key is read it keeps its previous value.
     */
    boolean _showAds = true;
    /**
     * Set from the "ir" key of the configuration; setShowReviewIncentivation can override it
     * afterwards.
     */
    boolean _showReviewIncentivation = false;
    /**
     * Cross-promotion package names appended from the "cp" array; each successful Connect adds to
     * the list rather than replacing it, and getCrossPromotionPackage returns only the first
     * entry.
     */
    ArrayList<String> _crossPromotionPackages = null;

    //Ad selection by
    private int _interstitialSelectionType = -1;
    /**
     * Both start at -1, which matches neither SelectionType value, so initAdNetworksAndPlacements
     * builds no list, and searches nothing, for a unit type until the download or a setter gives
     * it a mode.
     */
    private int _bannerSelectionType = -1;

    //Ad networks currently available for usage
    AdNetworkConfig _interstitialAdNetworkConfig = null;
    /**
     * Networks that won the last search; they stay null until an onAdLoaded callback or a ready
     * auto-cached interstitial stores one, and the show methods return false while they are null.
     */
    AdNetworkConfig _bannerAdNetworkConfig = null;


    //Types of dialog to show before showing an incentive Ad
    public static final int kNoDialog = 0;
    /**
     * These values are compared with the "dt" integer from the configuration; selectDialogToShow
     * treats any dt other than 0, 1 or 2 as kTwoButtonDialogWithCappedCancel.
     */
    public static final int kOnButtonDialog = 1;
    public static final int kTwoButtonDialog = 2;
    public static final int kTwoButtonDialogWithCappedCancel = 3; //Has capped cancel time to 20 sec

    /**
     * Selection modes parsed from the "bsel" and "isel" strings: "w" gives kWeight, "p" gives
     * kPriority, and any other string makes the whole configuration fail.
     */
    public static class SelectionType{
        public static final int kWeight = 0;
        public static final int kPriority = 1;
    }

    /**
     * Filter passed to the weight sums and the ordering methods: kAllNetworks keeps every config,
     * kAvailableAdUnitNetwork only those whose canShow flag for the unit is set; any other value
     * matches nothing, giving a sum of 0 or an empty list.
     */
    public static class NetworksQuery{
        public static final int kAllNetworks = 0;
        public static final int kAvailableAdUnitNetwork = 1;
    }

    /**
     * Tells _getAdNetworkConfigByRandomWeight which weight field to accumulate.
     */
    public static class AdUnitType {
        public static final int kBanner = 0;
        public static final int kInterstitial = 1;
    }

    /**
     * Starts with an empty network map and an empty cross-promotion list; nothing is fetched until
     * Connect.
     */
    public AdsConfig(String url){
        _url = url;
        _networks = new HashMap<>();
        _crossPromotionPackages = new ArrayList<>();
    }

    public boolean canShowAds(){
        return _showAds;
    }

    public boolean canShowReviewIncentivation(){
        return _showReviewIncentivation;
    }

    public void setShowReviewIncentivation(boolean can){
        _showReviewIncentivation = can;
    }

    /**
     * Overrides the mode normally set by the download; a value outside SelectionType leaves
     * initAdNetworksAndPlacements with no interstitial list to search.
     */
    public void setInterstitialSelectionType(int networkSelection){
        _interstitialSelectionType = networkSelection;
    }

    /**
     * Same as the interstitial setter, for the banner search.
     */
    public void setBannerSelectionType(int networkSelection){
        _bannerSelectionType = networkSelection;
    }

    /**
     * Null until an interstitial search has selected a network.
     */
    public AdNetworkConfig getInterstitialAdNetwork(){
        if (_interstitialAdNetworkConfig == null)
            return null;
        return _interstitialAdNetworkConfig;
    }

    public AdNetworkConfig getBannerAdNetwork(){
        if (_bannerAdNetworkConfig == null)
            return null;
        return _bannerAdNetworkConfig;
    }

    /**
     * Attaches the callback only to a config that already exists, so it has to run after the
     * configuration has loaded; a later download that lists the same network replaces the config
     * and drops the callback.
     */
    public void setInitCallbackForNetwork(String networkName, IInitNetworkCallback callback){
        AdNetworkConfig netConf = getAdNetworkConfigByName(networkName);
        if (netConf != null){
            netConf.initCallback = callback;
        }else{
            Log.w(_logTag, "Network " + networkName + " has not networkconfig so it won't use any initialization callback");
        }
    }

    public void addNetworkConfig(AdNetworkConfig config){
        _networks.put(config.name, config);
    }

    public void removeNetworkConfig(String name){
        _networks.remove(name);
    }

    public AdNetworkConfig getAdNetworkConfigByName(String name){
        return _networks.get(name);
    }

    /**
     * Looks up by the name the network object reports, so getName must return the same key used in
     * the configuration.
     */
    public AdNetworkConfig getAdNetworkConfig(IAdNetwork adNetwork){
        if (adNetwork == null)
            return null;
        return _networks.get(adNetwork.getName());
    }

    /**
     * Returns at once; the listener is called later from OkHttp's callback thread, not from the
     * caller's thread.
     */
    public void Connect(final IConfigurationReady listener){
        _getAdsConfiguration(listener);
    }



    /**
     * Chooses which dialog, if any, to show before an interstitial of this network. A uniform draw
     * in [0, 1) is compared with incentivationPercent, so the value acts as a probability: with
     * 0.25, r = 0.1 passes and the config's dialogType decides, while r = 0.6 fails and kNoDialog
     * is returned. A network with no config also gives kNoDialog.
     */
    public int selectDialogToShow(IAdNetwork network){
        Log.i(_logTag, "======> Selecting dialog to show");
        AdNetworkConfig adNetworkConfig = getAdNetworkConfig(network);
        if (adNetworkConfig != null){
            //Check if we should show dialog. Based on incentivation percent
            float r = _random.nextFloat();
            Log.i(_logTag, "Random is " + r);
            // The comparison is inclusive, so a percent of 1.0 or more always passes and a
            // negative percent never does.
            if (r <= adNetworkConfig.incentivationPercent){
                if (adNetworkConfig.dialogType == kNoDialog){
                    Log.i(_logTag, "Showing dialog 0 because incentivation is " + adNetworkConfig.incentivationPercent);
                    return kNoDialog;
                }else if(adNetworkConfig.dialogType == kOnButtonDialog){
                    Log.i(_logTag, "Showing dialog 1 because incentivation is " + adNetworkConfig.incentivationPercent);
                    return kOnButtonDialog;
                }else if(adNetworkConfig.dialogType == kTwoButtonDialog){
                    Log.i(_logTag, "Showing dialog 2 because incentivation is " + adNetworkConfig.incentivationPercent);
                    return kTwoButtonDialog;
                }else{
                    Log.i(_logTag, "Showing dialog 3 because incentivation is " + adNetworkConfig.incentivationPercent);
                    return kTwoButtonDialogWithCappedCancel;
                }
            }else{
                Log.i(_logTag, "No Dialog will be shown because incentivation percent " + adNetworkConfig.incentivationPercent + " is less than random " + r);
            }
        }else{
            Log.i(_logTag, "No Dialog will be shown because no network config was found");
        }

        return kNoDialog;
    }

    /**
     * Turns each element into its string form; a null array gives an empty list, and a
     * JSONException clears anything already added so the caller gets an empty list rather than a
     * partial one.
     */
    ArrayList<String> convertJSONArrayToArrayList(JSONArray jArray){
        ArrayList<String> array = new ArrayList<>();
        if (jArray != null){
            try{
                int l = jArray.length();
                for (int i = 0; i < l; ++i){
                    String s = jArray.get(i).toString();
                    array.add(s);
                }
            }catch(JSONException e){
                array.clear();
                e.printStackTrace();
            }
        }

        return array;
    }

    void _getAdsConfiguration(final IConfigurationReady listener) {
        // A new client is built for every call, and only HTTP/1.1 is offered for the request.
        OkHttpClient client = new OkHttpClient();
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));


        Request request = new Request.Builder()
                .url(_url)
                .build();

        Call call = client.newCall(request);

        // enqueue runs the request in the background and delivers the outcome to exactly one of
        // the two callbacks below.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Transport failures such as no connection end here; nothing in the stored
                // configuration changes.
                if(listener != null){
                    listener.onConfigurationError();
                }
                e.printStackTrace();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx status closes the body so the connection is released, reports an error
                // and returns before any field is touched.
                if (!response.isSuccessful()){
                    response.body().close();
                    if(listener != null){
                        listener.onConfigurationError();
                    }
                    return;
                }

                try {
                    // The body is read fully into a string; from here on any missing key, wrong
                    // JSON type or bad selection value throws and ends in onConfigurationError
                    // through the catch below.
                    String s = response.body().string();
                    JSONObject jObject = new JSONObject(s);
                    // Fields are assigned as they are parsed, so a failure further down leaves the
                    // earlier ones, such as _showAds and the selection types, already updated.
                    _showAds = jObject.getBoolean("sa");

                    JSONArray jSupportedNetworks = jObject.getJSONArray("in");
                    // Names listed under "in"; only networks named here are taken from "nc", and
                    // an empty or unreadable list means no network config is stored.
                    ArrayList<String> nets = convertJSONArrayToArrayList(jSupportedNetworks);

                    //Fill selection type
                    String selectionType = jObject.getString("bsel");
                    if (selectionType.equals("w"))
                        _bannerSelectionType = SelectionType.kWeight;
                    else if (selectionType.equals("p"))
                        _bannerSelectionType = SelectionType.kPriority;
                    else
                        throw new Exception("No valid value for Ad network selection type (bsel)");

                    selectionType = jObject.getString("isel");
                    if (selectionType.equals("w"))
                        _interstitialSelectionType = SelectionType.kWeight;
                    else if (selectionType.equals("p"))
                        _interstitialSelectionType = SelectionType.kPriority;
                    else
                        throw new Exception("No valid value for Ad network selection type (isel)");

                    _showReviewIncentivation = jObject.getBoolean("ir");

                    //Get networks configuration from response. Check if those networks are currently supported.
                    JSONObject nConfig = jObject.getJSONObject("nc");

                    // Each entry of "nc" becomes an AdNetworkConfig only if its name appears in
                    // the "in" list; the other entries are skipped without error.
                    Iterator<String> keys = nConfig.keys();
                    while (keys.hasNext()){
                        String key = keys.next();
                        if (nets.contains(key)){
                            AdNetworkConfig nConf = new AdNetworkConfig();
                            // The new config is stored before its fields are read, replacing any
                            // existing config with that name, so a parse error inside this loop
                            // still leaves it in the map while the listener gets
                            // onConfigurationError.
                            _networks.put(key, nConf);
                            nConf.name = key;

                            JSONObject nNetworkConfig = nConfig.getJSONObject(key);
                            Iterator<String> nKeys = nNetworkConfig.keys();
                            while (nKeys.hasNext()){
                                String nKey = nKeys.next();
                                // Unknown keys fall through the switch and are ignored; keys that
                                // are absent leave the matching field at its AdNetworkConfig
                                // default.
                                switch (nKey){
                                    //GENERAL INFORMATION
                                    case "ip":
                                        // Read as a double and later compared with a float drawn
                                        // in [0, 1), so 0.3 means about a 30 % chance of showing a
                                        // dialog.
                                        nConf.incentivationPercent = nNetworkConfig.getDouble("ip");
                                        break;

                                    case "dt":
                                        nConf.dialogType = nNetworkConfig.getInt("dt");
                                        break;

                                    case "ex":
                                        // Extras are copied as strings into the config's map and
                                        // later passed to initInterstitial for this network.
                                        JSONObject extras = nNetworkConfig.getJSONObject("ex");
                                        Iterator<String> keysExtras = extras.keys();
                                        while (keysExtras.hasNext()){
                                            String eKey = keysExtras.next();
                                            nConf.extras.put(eKey, extras.getString(eKey));
                                        }
                                        break;

                                        //INTERSTITIALS
                                    case "si":
                                        nConf.canShowInterstitials = nNetworkConfig.getBoolean("si");
                                        break;
                                    case "inw":
                                        nConf.interstitialsWeight = nNetworkConfig.getInt("inw");
                                        break;

                                    case "inp":
                                        nConf.interstitialsPriority = nNetworkConfig.getInt("inp");
                                        break;
                                    //BANNERS
                                    case "sb":
                                        nConf.canShowBanners = nNetworkConfig.getBoolean("sb");
                                        break;
                                    case "bw":
                                        nConf.bannersWeight = nNetworkConfig.getInt("bw");
                                        break;
                                    case "bp":
                                        nConf.bannersPriority = nNetworkConfig.getInt("bp");
                                }
                            }
                        }
                    }


                    // Recreates the list if it is null; the constructor already creates it, so
                    // normally this does nothing.
                    if (_crossPromotionPackages == null)
                        _crossPromotionPackages = new ArrayList<>();

                    // Package names are appended to the existing list; each element must be a JSON
                    // string, otherwise the cast throws and the configuration is reported as
                    // failed.
                    JSONArray jCrossPackages = jObject.getJSONArray("cp");
                    if (jCrossPackages.length() != 0){
                        for (int i = 0; i < jCrossPackages.length(); ++i){
                            String packageName = (String)jCrossPackages.get(i);
                            _crossPromotionPackages.add(packageName);
                        }
                    }

                    // Reached only after every key has parsed, so onConfigurationReady means the
                    // whole document was accepted.
                    if (listener != null)
                        listener.onConfigurationReady();

                }catch(Exception e){
                    e.printStackTrace();
                    if (listener != null)
                        listener.onConfigurationError();
                }
            }
        });
    }

    /**
     * Sums interstitial weights over the whole map as a float; weights 10, 30 and 60 give 100, or
     * 40 under kAvailableAdUnitNetwork when only the first two can show interstitials.
     */
    public float calculateInterstitialNetworksWeight(int option){
        float iw = 0.0f;
        for (Map.Entry<String, AdNetworkConfig> it : _networks.entrySet()){
            AdNetworkConfig aNC = it.getValue();
            if (option == NetworksQuery.kAllNetworks)
                iw += aNC.interstitialsWeight;
            else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowInterstitials)
                iw += aNC.interstitialsWeight;
        }

        return iw;
    }

    /**
     * Same sum for banner weights and the canShowBanners flag.
     */
    public float calculateBannerNetworksWeight(int option){
        float bw = 0.0f;
        for (Map.Entry<String, AdNetworkConfig> it : _networks.entrySet()){
            AdNetworkConfig aNC = it.getValue();
            if (option == NetworksQuery.kAllNetworks)
                bw += aNC.bannersWeight;
            else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowBanners)
                bw += aNC.bannersWeight;
        }

        return bw;
    }

    /**
     * Filters, then sorts ascending by weight, so weights 60, 10, 30 come out as 10, 30, 60. Under
     * kAvailableAdUnitNetwork networks with zero weight are dropped, which keeps them out of the
     * random draw. The subtraction comparator relies on weights whose difference fits in an int.
     */
    public ArrayList<AdNetworkConfig> getInterstitialAdNetworkConfigsOrderedByWeight(ArrayList<AdNetworkConfig> networks, int option){
        ArrayList<AdNetworkConfig> configs = new ArrayList<>();

        for (AdNetworkConfig aNC: networks){
            if (option == NetworksQuery.kAllNetworks){
                configs.add(aNC);
            }else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowInterstitials && aNC.interstitialsWeight > 0){
                configs.add(aNC);
            }
        }
        Collections.sort(configs, new Comparator<AdNetworkConfig>() {
            @Override
            public int compare(AdNetworkConfig lhs, AdNetworkConfig rhs) {
                return lhs.interstitialsWeight - rhs.interstitialsWeight;
            }
        });
        return configs;
    }

    /**
     * Sums the weights of exactly the list it is given, so the draw covers only the networks still
     * in that list, not the whole map.
     */
    private AdNetworkConfig _getInterstitialAdNetworkByRandomWeight(ArrayList<AdNetworkConfig> interstitialsByWeight, int option){
        float wSum = 0.0f;
        for (AdNetworkConfig aNC : interstitialsByWeight)
            wSum += aNC.interstitialsWeight;
        return _getAdNetworkConfigByRandomWeight(interstitialsByWeight, wSum, AdUnitType.kInterstitial);
    }

    private AdNetworkConfig _getBannerAdNetworkByRandomWeight(ArrayList<AdNetworkConfig> bannersByWeight, int option){
        float wSum = 0.0f;
        for (AdNetworkConfig aNC : bannersByWeight)
            wSum += aNC.bannersWeight;
        return _getAdNetworkConfigByRandomWeight(bannersByWeight, wSum, AdUnitType.kBanner);
    }

    /**
     * Walks the list adding weights until the running total exceeds r. With weights 10, 30, 60 and
     * r = 35 the totals are 10 then 40, so the second network is chosen; r = 10 exactly also picks
     * the second because the test is strict. An empty list, or a unit type that is neither banner
     * nor interstitial, returns null.
     */
    private AdNetworkConfig _getAdNetworkConfigByRandomWeight(ArrayList<AdNetworkConfig> sortedArray, float wSum, int adUnitType){
        // wSum is the sum of the weights in sortedArray, the list that the draw picks from.
        float r = RandomTools.getRandomBetween(_random, 0.0f, wSum);
        AdNetworkConfig aNC = null;
        float totalWeight = 0.0f;
        for (int i = 0; aNC == null && i < sortedArray.size(); ++i){
            AdNetworkConfig nC = sortedArray.get(i);
            switch (adUnitType){
                case AdUnitType.kBanner:
                    totalWeight += nC.bannersWeight;
                    break;
                case AdUnitType.kInterstitial:
                    totalWeight += nC.interstitialsWeight;
                    break;
            }
            if (totalWeight > r)
                aNC = nC;
        }

        return aNC;
    }

    /**
     * Banner version of the weight ordering: under kAvailableAdUnitNetwork it keeps networks with
     * canShowBanners set and a positive bannersWeight, then sorts ascending by weight.
     */
    private ArrayList<AdNetworkConfig> _getBannersAdNetworksConfigOrderedByWeight(ArrayList<AdNetworkConfig> networks, int option){
        ArrayList<AdNetworkConfig> configs = new ArrayList<>();

        for (AdNetworkConfig aNC: networks){
            if (option == NetworksQuery.kAllNetworks){
                configs.add(aNC);
            }else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowBanners && aNC.bannersWeight > 0){
                configs.add(aNC);
            }
        }
        Collections.sort(configs, new Comparator<AdNetworkConfig>() {
            @Override
            public int compare(AdNetworkConfig lhs, AdNetworkConfig rhs) {
                return lhs.bannersWeight - rhs.bannersWeight;
            }
        });

        return configs;
    }

    /**
     * Sorted ascending, so _searchInterstitialByPriority tries the lowest interstitialsPriority
     * value first: priorities 3, 1, 2 are tried as 1, 2, 3. Unlike the weight filter, networks are
     * kept whatever their value.
     */
    private ArrayList<AdNetworkConfig> _getInterstitialAdNetworkConfigsOrderedByPriority(ArrayList<AdNetworkConfig> networks, int option){
        ArrayList<AdNetworkConfig> configs = new ArrayList<>();

        for (AdNetworkConfig aNC: networks){
            if (option == NetworksQuery.kAllNetworks){
                configs.add(aNC);
            }else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowInterstitials){
                configs.add(aNC);
            }
        }
        Collections.sort(configs, new Comparator<AdNetworkConfig>() {
            @Override
            public int compare(AdNetworkConfig lhs, AdNetworkConfig rhs) {
                return lhs.interstitialsPriority - rhs.interstitialsPriority;
            }
        });

        return configs;
    }

    /**
     * Same ordering for banners; the lowest bannersPriority is tried first.
     */
    private ArrayList<AdNetworkConfig> _getBannersAdNetworkConfigsOrderedByPriority(ArrayList<AdNetworkConfig> networks, int option){
        ArrayList<AdNetworkConfig> configs = new ArrayList<>();

        for (AdNetworkConfig aNC: networks){
            if (option == NetworksQuery.kAllNetworks){
                configs.add(aNC);
            }else if (option == NetworksQuery.kAvailableAdUnitNetwork && aNC.canShowBanners){
                configs.add(aNC);
            }
        }
        Collections.sort(configs, new Comparator<AdNetworkConfig>() {
            @Override
            public int compare(AdNetworkConfig lhs, AdNetworkConfig rhs) {
                return lhs.bannersPriority - rhs.bannersPriority;
            }
        });

        return configs;
    }

    /**
     * Shows a yes/no dialog that cannot be cancelled with back or an outside tap; both buttons
     * dismiss it before calling back, and the negative button stays disabled for the first 20
     * seconds.
     */
    public void showDefaultIncentivedDialogTwoButtonsCappedCancel(Activity activity, int resTitle, int resMessage, int resPositiveButton, int resNegativeButton, final IDialogResponse dialogResponse){
        AlertDialog dialogBuilder = new AlertDialog.Builder(activity).setTitle(resTitle)
                .setMessage(activity.getResources().getString(resMessage))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(resPositiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(dialogResponse != null){
                            dialogResponse.onYesClicked();
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(resNegativeButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(dialogResponse != null){
                            dialogResponse.onNoClicked();
                        }
                    }
                })
                .create();

        // The dialog must be shown before getButton is called, because AlertDialog creates its
        // buttons only when it is shown.
        dialogBuilder.show();

        //Disable negative button of dialog for 20 seconds
        Handler handler = new Handler();
        final Button negButton = dialogBuilder.getButton(AlertDialog.BUTTON_NEGATIVE);
        negButton.setEnabled(false);

        // The Handler created above uses the calling thread's Looper, so this method has to run on
        // a thread that has one, normally the UI thread; 20000 ms is the 20 second cap.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                negButton.setEnabled(true);
            }
        }, 20000);
    }

    /**
     * Same dialog as the capped version, with the negative button usable from the start.
     */
    public void showDefaultIncentivedDialogTwoButtons(Activity activity, int resTitle, int resMessage, int resPositiveButton, int resNegativeButton, final IDialogResponse dialogResponse){
        new AlertDialog.Builder(activity).setTitle(resTitle)
                .setMessage(activity.getResources().getString(resMessage))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(resPositiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(dialogResponse != null){
                            dialogResponse.onYesClicked();
                        }
                    }
                })
                .setNegativeButton(activity.getResources().getString(resNegativeButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(dialogResponse != null){
                            dialogResponse.onNoClicked();
                        }
                    }
                }).create().show();
    }

    /**
     * Single-button version; since the dialog cannot be cancelled, the positive button is the only
     * way out and always leads to onYesClicked.
     */
    public void showDefaultIncentivedDialogAcceptButton(Activity activity, int resTitle, int resMessage, int resPositiveButton, final IDialogResponse dialogResponse){
        new AlertDialog.Builder(activity).setTitle(resTitle)
                .setMessage(activity.getResources().getString(resMessage))
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getString(resPositiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if(dialogResponse != null){
                            dialogResponse.onYesClicked();
                        }
                    }
                }).create().show();
    }

    public boolean hasCrossPromotion(){
        return _crossPromotionPackages != null && _crossPromotionPackages.size() > 0;
    }

    public String getCrossPromotionPackage(){
        if (hasCrossPromotion()){
            return _crossPromotionPackages.get(0);
        }
        return null;
    }

    /**
     * Returns 0.0 for an unknown name, which behaves like a network whose percent is 0.
     */
    public double getNetworkIncentivation(String networkName){
        AdNetworkConfig aNC = _networks.get(networkName);
        if (aNC == null)
            return 0.0;
        return aNC.incentivationPercent;
    }

    /**
     * Copies the configs of _networks into a new list, so removals made during initialisation
     * leave the map itself untouched.
     */
    private ArrayList<AdNetworkConfig> _getAdNetworksFromHashMap(final HashMap<String, AdNetworkConfig> map){
        ArrayList<AdNetworkConfig> list = new ArrayList<>();
        for (HashMap.Entry<String, AdNetworkConfig> entry : _networks.entrySet()){
            list.add(entry.getValue());
        }
        return list;
    }

    /**
     * Runs the whole selection. Init callbacks run first, in map iteration order, and a network
     * whose callback returns null is dropped from the working list but stays in the map. Configs
     * without a callback keep whatever adNetwork they already hold. The remaining list is then
     * ordered for each unit type by its selection mode and networksQuery filter, and banners are
     * searched before interstitials.
     */
    public void initAdNetworksAndPlacements(int networksQuery, final IAdUnitsInitialization initializationListener){
        //Get AdNetworkConfigs as an array.
        ArrayList<AdNetworkConfig> adNetworkConfigs = _getAdNetworksFromHashMap(_networks);
        //Init networks that have callback
        Iterator<AdNetworkConfig> it = adNetworkConfigs.iterator();
        while(it.hasNext()){
            AdNetworkConfig nConfig = it.next();
            // init() returns the network object that the searches use; storing it on the config
            // lets _getNetworkByName find it later.
            if (nConfig.initCallback != null){
                nConfig.adNetwork = nConfig.initCallback.init();
                if (nConfig.adNetwork == null)
                    it.remove();
            }
        }

        //Load available interstitials
        ArrayList<AdNetworkConfig> sInterstitials = null;
        // When no selection mode is set the list stays null and no interstitial search starts.
        if (_interstitialSelectionType == SelectionType.kPriority)
            sInterstitials = _getInterstitialAdNetworkConfigsOrderedByPriority(adNetworkConfigs, networksQuery);
        else if (_interstitialSelectionType == SelectionType.kWeight){
            sInterstitials = getInterstitialAdNetworkConfigsOrderedByWeight(adNetworkConfigs, networksQuery);
        }


        //Load available banners
        ArrayList<AdNetworkConfig> sBanners = null;
        if (_bannerSelectionType == SelectionType.kPriority){
            sBanners = _getBannersAdNetworkConfigsOrderedByPriority(adNetworkConfigs, networksQuery);
        }else if (_bannerSelectionType == SelectionType.kWeight){
            sBanners = _getBannersAdNetworksConfigOrderedByWeight(adNetworkConfigs, networksQuery);
        }


        //Search for available banner network
        if (sBanners != null && sBanners.size() > 0)
            _searchBanner(sBanners, initializationListener);


        // The search tasks run synchronously, so the synchronous part of the banner search
        // finishes before the interstitial search begins.
        if (sInterstitials != null && sInterstitials.size() > 0)
            _searchInterstitial(sInterstitials, initializationListener);

    }

    /**
     * Tries the config at index i and, on a null entry, a missing network object or a load error,
     * moves on to i + 1; after the last index it reports bannersError. The network object is
     * fetched from the map by name rather than from the list entry. i must be a valid index, which
     * _searchBanner ensures by starting at 0 only for non-empty lists.
     */
    private void _searchBannerByPriority(final ArrayList<AdNetworkConfig> bannersByPriority, final int i, final IAdUnitsInitialization initializationListener){
        Log.i(_logTag, "Searching Banner by priority ...");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final AdNetworkConfig anc = bannersByPriority.get(i);
                if (anc == null){
                    if (i+1 < bannersByPriority.size())
                        _searchBannerByPriority(bannersByPriority, i+1, initializationListener);
                    else
                        initializationListener.bannersError();
                    return;
                }
                final IAdNetwork adNetwork = _getNetworkByName(anc.name);
                if (adNetwork == null){
                    if (i+1 < bannersByPriority.size())
                        _searchBannerByPriority(bannersByPriority, i+1, initializationListener);
                    else
                        initializationListener.bannersError();
                    return;
                }

                // The selection is stored only in onAdLoaded, so _bannerAdNetworkConfig keeps its
                // old value while the load is pending.
                adNetwork.initBanner(new IADResult() {
                    @Override
                    public void onAdLoaded() {
                        Log.i(_logTag, "Network " + anc.name + " has been selected to show BANNER by PRIORITY with priority value " + Integer.toString(anc.bannersPriority));
                        _bannerAdNetworkConfig = anc;
                        initializationListener.bannersReady();
                    }

                    @Override
                    public void onAdError(String error) {
                        Log.i(_logTag, "Failed to init network " + adNetwork.getName() + " to show a BANNER with PRIORITY with Priority Value " + anc.bannersPriority);
                        if (i+1 < bannersByPriority.size())
                            _searchBannerByPriority(bannersByPriority, i+1, initializationListener);
                        else
                            initializationListener.bannersError();
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdClicked() {

                    }
                });
            }
        };
        // run() is called directly, so the task executes synchronously on the calling thread and
        // no new thread is started.
        Thread t = new Thread(task);
        t.run();
    }

    /**
     * Draws one network by weight from the current list and tries to load a banner with it. Unlike
     * the priority search it uses the adNetwork stored on the drawn config, and a null draw or a
     * null network object reports bannersError at once without drawing again.
     */
    private void _searchBannerByWeight(final ArrayList<AdNetworkConfig> bannersByWeight, final IAdUnitsInitialization initializationListener){
        Log.i(_logTag, "Searching Banner by WEIGHT...");
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final AdNetworkConfig anc = _getBannerAdNetworkByRandomWeight(bannersByWeight, NetworksQuery.kAvailableAdUnitNetwork);
                if (anc == null){
                    initializationListener.bannersError();
                    return;
                }
                final IAdNetwork adNetwork = anc.adNetwork;
                if (adNetwork == null){
                    initializationListener.bannersError();
                    return;
                }

                adNetwork.initBanner(new IADResult() {
                    @Override
                    public void onAdLoaded() {
                        Log.i(_logTag, "Network " + anc.name + " has been selected to show BANNER by RANDOM WEIGHT with weight value " + Integer.toString(anc.bannersWeight));
                        _bannerAdNetworkConfig = anc;
                        initializationListener.bannersReady();
                    }

                    @Override
                    public void onAdError(String error) {
                        Log.i(_logTag, "Failed to init network " + adNetwork.getName() + " to show a BANNER with WEIGHT " + Float.toString(anc.bannersWeight));
                        // The failed network leaves the shared list, and the draw repeats until a
                        // network loads or the list is empty, which reports bannersError.
                        bannersByWeight.remove(anc);
                        if (bannersByWeight.size() != 0)
                            _searchBannerByWeight(bannersByWeight, initializationListener);
                        else
                            initializationListener.bannersError();
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdClicked() {

                    }
                });
            }
        };
        Thread t = new Thread(task);
        t.run();
    }

    /**
     * Resolves the network object through the config map; returns null and logs an error when the
     * name has no config or the config has no adNetwork yet.
     */
    IAdNetwork _getNetworkByName(String name){
        AdNetworkConfig aNC = getAdNetworkConfigByName(name);
        IAdNetwork nt = null;
        if (aNC != null)
            nt = aNC.adNetwork;

        if (nt == null)
            Log.e(_logTag, name + " is not recognized as a valid network");
        return nt;
    }


    /**
     * Dispatches on the current selection mode; the list must already be ordered for that mode, as
     * initAdNetworksAndPlacements does.
     */
    private void _searchInterstitial(final ArrayList<AdNetworkConfig> sortedInterstitialArray, final IAdUnitsInitialization initializationListener){
        if (_interstitialSelectionType == SelectionType.kPriority)
            _searchInterstitialByPriority(sortedInterstitialArray, 0, initializationListener);
        else if (_interstitialSelectionType == SelectionType.kWeight)
            _searchInterstitialByWeight(sortedInterstitialArray, initializationListener);
    }

    private void _searchBanner(final ArrayList<AdNetworkConfig> sortedBannerArray, final IAdUnitsInitialization initializationListener){
        if (_bannerSelectionType == SelectionType.kPriority)
            _searchBannerByPriority(sortedBannerArray, 0, initializationListener);
        else if (_bannerSelectionType == SelectionType.kWeight)
            _searchBannerByWeight(sortedBannerArray, initializationListener);
    }

    /**
     * Same index walk as the banner priority search, except that an auto-caching network whose
     * interstitial is already ready is selected at once, without starting a load.
     */
    private void _searchInterstitialByPriority(final ArrayList<AdNetworkConfig> interstitialsByPriority, final int i, final IAdUnitsInitialization initializationListener){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.i(_logTag, "Searching INTERSTITIAL by PRIORITY ...");
                final AdNetworkConfig anc = interstitialsByPriority.get(i);
                if (anc == null){
                    if (i+1 < interstitialsByPriority.size())
                        _searchInterstitialByPriority(interstitialsByPriority, i+1, initializationListener);
                    return;
                }
                final IAdNetwork adNetwork = _getNetworkByName(anc.name);
                if (adNetwork == null){
                    if (i+1 < interstitialsByPriority.size())
                        _searchInterstitialByPriority(interstitialsByPriority, i+1, initializationListener);
                    return;
                }

                Log.i(_logTag, "Trying " + anc.name);
                if (adNetwork.isAutoCache()){
                    if (adNetwork.isInterstitialReady()) {
                        //Interstitial is ready
                        _interstitialAdNetworkConfig = anc;
                        initializationListener.interstitialsReady();
                        return;
                    }
                }

                // The listener is set after initInterstitial and before cacheAd, so the result of
                // the load started by cacheAd reaches the selection callbacks below;
                // showInterstitial later replaces this listener with the caller's.
                adNetwork.initInterstitial(anc.extras);
                adNetwork.setAdListener(new IADResult() {
                    @Override
                    public void onAdLoaded() {
                        Log.i(_logTag, "Network " + anc.name + " has been selected to show INTERSTITIAL by PRIORITY with priority value " + Integer.toString(anc.interstitialsPriority));
                        _interstitialAdNetworkConfig = anc;
                        initializationListener.interstitialsReady();
                    }

                    @Override
                    public void onAdError(String error) {
                        Log.i(_logTag, "Failed to init network " + adNetwork.getName() + " to show a INTERSTITIAL with PRIORITY with Priority Value " + anc.interstitialsPriority);
                        //Looks for next interstitial by priority if possible
                        if (i+1 < interstitialsByPriority.size())
                            _searchInterstitialByPriority(interstitialsByPriority, i+1, initializationListener);
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdClicked() {

                    }
                });
                // Only networks that do not cache on their own are asked to load here.
                if (!adNetwork.isAutoCache())
                    adNetwork.cacheAd();
            }
        };
        Thread t = new Thread(task);
        t.run();

    }


    /**
     * Weighted interstitial search: draw a network, select it at once if it auto-caches and is
     * ready, otherwise start a load. Each failure removes that network from the shared list and
     * draws again, and once the list is empty the draw returns null and the search ends at the
     * first check.
     */
    private void _searchInterstitialByWeight(final ArrayList<AdNetworkConfig> interstitialsByWeight, final IAdUnitsInitialization initializationListener){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.i(_logTag, "Searching INTERSTITICIAL by RANDOM WEIGHT...");
                final AdNetworkConfig anc = _getInterstitialAdNetworkByRandomWeight(interstitialsByWeight, NetworksQuery.kAvailableAdUnitNetwork);
                if (anc == null)
                    return;

                final IAdNetwork adNetwork = _getNetworkByName(anc.name);
                if (adNetwork == null)
                    return;

                if (adNetwork.isAutoCache()){
                    if (adNetwork.isInterstitialReady()) {
                        //Interstitial is ready
                        _interstitialAdNetworkConfig = anc;
                        initializationListener.interstitialsReady();
                        return;
                    }
                }

                adNetwork.initInterstitial(anc.extras);
                adNetwork.setAdListener(new IADResult() {
                    @Override
                    public void onAdLoaded() {
                        Log.i(_logTag, "Network " + anc.name + " has been selected to show INTERSTITIAL by RANDOM WEIGHT with weight value " + Integer.toString(anc.interstitialsWeight));
                        _interstitialAdNetworkConfig = anc;
                        initializationListener.interstitialsReady();
                    }

                    @Override
                    public void onAdError(String error) {
                        Log.i(_logTag, "Failed to init network " + adNetwork.getName() + " to show an INTERSTITIAL with WEIGHT " + Float.toString(anc.interstitialsWeight));
                        //Remove this network and search again
                        interstitialsByWeight.remove(anc);
                        _searchInterstitialByWeight(interstitialsByWeight, initializationListener);
                    }

                    @Override
                    public void onAdOpened() {

                    }

                    @Override
                    public void onAdClosed() {

                    }

                    @Override
                    public void onAdClicked() {

                    }
                });

                if (!adNetwork.isAutoCache())
                    adNetwork.cacheAd();
            }
        };

        Thread t = new Thread(task);
        t.run();
    }

    /**
     * Places the selected network's banner into container; returns false when no banner search has
     * succeeded.
     */
    public boolean showBanner(ViewGroup container){
        AdNetworkConfig bAdNet = getBannerAdNetwork();
        if (bAdNet == null || bAdNet.adNetwork == null)
            return false;

        bAdNet.adNetwork.showBanner(container);
        return true;
    }

    /**
     * Callbacks used by the search methods: the banner searches end in bannersReady or
     * bannersError, and interstitialsReady signals that an interstitial network has been selected.
     */
    public interface IAdUnitsInitialization{
        void bannersReady();
        void bannersError();
        void interstitialsReady();
    }

    /**
     * Shows the selected interstitial, possibly behind an incentive dialog. The caller's listener
     * replaces the one set during the search, so later ad events go to the caller. Returns true as
     * soon as a dialog or the ad has been started, not when the ad is displayed; false means no
     * network is selected or it has no network object.
     */
    public boolean showInterstitial(Activity activity, final IADResult listener, final INoneIncentivationDialogOverride noIncentivationDialogListener){
        AdNetworkConfig anc = getInterstitialAdNetwork();
        if (anc == null)
            return false;

        final IAdNetwork adNet = anc.adNetwork;
        if (adNet == null)
            return false;

        int dialogType = selectDialogToShow(adNet);
        adNet.setAdListener(listener);

        // Both answers show the ad, so the dialog only holds the ad back until the user taps a
        // button.
        IDialogResponse responseCallback = new IDialogResponse() {
            @Override
            public void onYesClicked() {
                adNet.showInterstitial();
            }

            @Override
            public void onNoClicked() {
                adNet.showInterstitial();
            }
        };

        switch (dialogType){
            case kNoDialog:
                // With no dialog, an override listener receives the network and decides itself how
                // to show it; without one the ad is shown directly.
                if (noIncentivationDialogListener != null)
                    noIncentivationDialogListener.showDialog(adNet);
                else
                    adNet.showInterstitial();
                break;
            case kOnButtonDialog:
                showDefaultIncentivedDialogAcceptButton(activity,
                        R.string.information, R.string.install_application,
                        android.R.string.yes,
                        responseCallback);
                break;
            case kTwoButtonDialog:
                showDefaultIncentivedDialogTwoButtons(activity,
                        R.string.information, R.string.install_application,
                        android.R.string.yes, android.R.string.no,
                        responseCallback);
                break;
            case kTwoButtonDialogWithCappedCancel:
                showDefaultIncentivedDialogTwoButtonsCappedCancel(
                        activity, R.string.information, R.string.install_application,
                        android.R.string.yes, android.R.string.no,
                        responseCallback);
                break;
            default:
                break;
        }

        return true;
    }
}
