/*
 * Runs a one-screen battery "calibration" flow: it shows the current level, voltage and
 * temperature, and once the user confirms it slides panels through device identification, root
 * detection, an interstitial ad and a timed calibration phase. When root is held, it moves the
 * batterystats.bin file aside and offers to power the phone off. Each stage is chained from the
 * previous one's animator end listener, Handler delay or PausableCountDownTimer onFinish, so
 * stages run strictly in sequence on the UI thread. Stages share the cdTimer field (paused and
 * restarted in onPause/onResume), _isRoot (set when root detection ends, read when calibration
 * ends) and wantToCalibrate (gates the ad callbacks). The failure dialogs and a "no" before
 * calibration send the screen back to the button panel through _resetFormLayout.
 */
package com.norritix.batcalibra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ads.AdsConfig;
import com.ads.IADResult;
import com.ads.IAdNetwork;
import com.ads.INoneIncentivationDialogOverride;
import com.gelitenight.waveview.library.WaveView;
import com.liulishuo.magicprogresswidget.MagicProgressBar;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.tech.applications.coretools.ActivityTools;
import com.tech.applications.coretools.AdvertisingTools;
import com.tech.applications.coretools.BatteryData;
import com.tech.applications.coretools.BatteryTools;
import com.tech.applications.coretools.NetworkTools;
import com.tech.applications.coretools.SerializationTools;
import com.tech.applications.coretools.StringTools;
import com.tech.applications.coretools.time.PausableCountDownTimer;

import java.io.File;
import java.text.DecimalFormat;

/**
 * All view fields are looked up once in onCreate. The click handlers, timers and slide transitions
 * use those fields directly, so they must be assigned before any stage can start.
 */
public class BatteryCalibrator extends AppCompatActivity {
    /**
     * Callback that _convertStageIconInto runs once the icon flip and its delay are over. Each
     * stage uses it to start the next transition.
     */
    interface IDoAction {
        void doAction();
    }

    enum Event {
        IdentifyPhone,
        TryingRoot,
        FinalDectectionPhase,
        ShowInMiddleAd,
        EndCalibration
    }

    /**
     * Panel holding the start button. Transitions slide it out to the left, and _resetFormLayout
     * sets its translationX back to 0 so it reappears in place.
     */
    RelativeLayout _buttonContainer;
    RelativeLayout _informationContainer;

    /**
     * Shared panel for every timed stage. Each transition rewrites its icon, text and progress bar
     * before the matching timer starts.
     */
    RelativeLayout _progressContainer;
    ImageView _progressPanelIconImageView;
    TextView _progressPanelTextView;
    MagicProgressBar _progressPanelProgressBar;
    /**
     * Its width sets the off-screen offsets of every slide. Panels start half this width plus
     * their own width to the right, and leave by the same amount to the left.
     */
    RelativeLayout _superContainer;

    final int test = 500;

    ProgressDialog _progress;
    /**
     * Durations in milliseconds for the identifying timer, the pause on the device-info panel, the
     * root-detection timer and the calibration timer.
     */
    final int kTimeForIdentifying = 9000;
    final int kTimeForShowingInfo = 5000;
    final int kTimeForDetectRoot = 11000;
    final int kTimeForFirstPhaseCalibration = 30000;
    /**
     * Tick interval of every stage timer. For example, the 9000 ms identifying stage redraws the
     * bar about 9000 / 50 = 180 times, and the 30000 ms calibration phase about 600 times.
     */
    final int kProgressBarRefreshTime = 50;
    /**
     * Dismissed before the middle ad and at the start of _calibrate, but only when it is non-null.
     */
    ProgressDialog _progressDialog = null;
    Button _startCalibrating = null;
    Button _getBatteryLifeRepair = null;
    /**
     * Read from AdsConfig in onCreate. Together with the voted flag in _data, it decides whether
     * _showVoteUs asks for a review.
     */
    boolean _showReviewIncentivation = false;

    String _logTag = BatteryCalibrator.class.getSimpleName();
    /**
     * Base web address for the cross-promotion. _showCrossPromotion appends the promoted package
     * name to it.
     */
    String _crossPromotionURL = "https://play.google.com/store/apps/details?id=";

    /**
     * Set from RootTools.isAccessGiven when the root-detection timer ends. It stays false on the
     * no-root path, so _calibrate leaves the stats file alone and the finish dialog offers no
     * shutdown.
     */
    boolean _isRoot = false;
    Thread _t = null;

    /**
     * Timer of the stage now running. Each stage's onFinish sets it back to null, so onPause and
     * onResume only act on it while a timed stage is in progress.
     */
    PausableCountDownTimer cdTimer = null;
    /**
     * Loaded once in onCreate. It carries the voted flag and is written back with serialize after
     * the user agrees to vote.
     */
    AppData _data = null;


    /**
     * Set when the middle ad starts, and cleared when the ready-to-calibrate dialog is answered
     * "no" or the ad has closed. The ad's close and error callbacks continue to phase 1 only while
     * this is true, so answering "no" leaves the flow at the reset button panel.
     */
    boolean wantToCalibrate=false;

    /**
     * Builds the screen. It shows a banner when a banner network exists, may open the
     * cross-promotion, fills the wave widget and readouts from a single battery snapshot, wires
     * the start button, and leaves only the button panel visible.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById call below, or every lookup would
        // return null.
        setContentView(R.layout.battery_calibrator_new);
        BatteryCalibratorApplication application = ((BatteryCalibratorApplication) getApplication());
        AdsConfig config = application.getAdsConfig();
        ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.banner_container);
        if (config.getBannerAdNetwork() != null) { // If there is any banner network
            // configure...
            config.showBanner(bannerContainer);
        }
        _progressPanelIconImageView = (ImageView) findViewById(R.id.progressPanelIconImageView);
        _progressPanelTextView = (TextView) findViewById(R.id.progressPanelTextView);
        _progressPanelProgressBar = (MagicProgressBar) findViewById(R.id.progressPanelProgressBar);
        _buttonContainer = (RelativeLayout) findViewById(R.id.buttonLayout);
        _progressContainer = (RelativeLayout) findViewById(R.id.progressPanel);
        _informationContainer =(RelativeLayout)findViewById(R.id.informationPanel);
        _superContainer = (RelativeLayout)findViewById(R.id.superContainer);

        // Read once here. Config changes after creation have no effect until the activity is
        // created again.
        _showReviewIncentivation = config.canShowReviewIncentivation();

        // Get cross promotion
        config.getCrossPromotionPackage();

        // The promotion opens only when a package is configured, and _showCrossPromotion also
        // skips packages that are already installed.
        if (config.getCrossPromotionPackage() != null) {
            _showCrossPromotion(config.getCrossPromotionPackage(), _crossPromotionURL);
        }


        // HIDING ANDROID STATUS STRIP
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Loaded before any dialog can run, because _showVoteUs reads _data without a null check.
        _data = _deserializeAppData();

        _startCalibrating = (Button) findViewById(R.id.calibrate_now);
        // Start-button flow: with no network, a dialog offers only to quit. Otherwise a
        // non-cancelable confirmation starts identification on "yes", or just re-enables the
        // button on "no".
        _startCalibrating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so repeated taps cannot stack several confirmation dialogs. Both
                // answers of the confirmation turn it back on.
                _startCalibrating.setEnabled(false);
                if (!NetworkTools.isNetworkAvailable(BatteryCalibrator.this))
                    showNoInetDialog();
                else
                    new AlertDialog.Builder(BatteryCalibrator.this)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.start_battery_calibration_process)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // Re-enabled here, but _startIdentification disables it again
                                    // straight away for the length of the run.
                                    _startCalibrating.setEnabled(true);
                                    _startIdentification();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    _startCalibrating.setEnabled(true);
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
            }
        });

        // A single reading taken at creation. The wave and readouts are not refreshed afterwards.
        BatteryData bd = BatteryTools.getBatteryData(this);
        WaveView wv = (WaveView) findViewById(R.id.wave);
        // Percent is turned into the widget's 0 to 1 ratio. For example, 73 % gives a water level
        // of 0.73.
        wv.setWaterLevelRatio(bd.getLevelPercent() / 100f);
        wv.setBorder(15, ContextCompat.getColor(this, R.color.wave_widget_stroke));
        wv.setText1Color(ContextCompat.getColor(this,android.R.color.white));
        wv.setShowWave(true);
        wv.setWaveColor(
                ContextCompat.getColor(this,R.color.wave_starting_wave_color),
                ContextCompat.getColor(this, R.color.wave_widget_back_wave),
                ContextCompat.getColor(this,R.color.wave_starting_wave_color),
                ContextCompat.getColor(this,R.color.wave_widget_front_wave));
        wv.startAnimation(1000);
        wv.setText1(String.valueOf(bd.getLevelPercent()) + "%");
        TextView tv = (TextView)findViewById(R.id.voltageValue);
        // The "0.00" pattern always prints two decimals. For example, 4.2 V is shown as "4.20 v".
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMaximumFractionDigits(2);
        tv.setText(df.format(bd.getVoltage()) + " v");
        tv = (TextView)findViewById(R.id.temperatureValue);
        // Temperature keeps one decimal. For example, 31.27 is shown as "31.3º".
        df = new DecimalFormat("0.0");
        df.setMaximumFractionDigits(1);
        tv.setText(df.format(bd.getTemperature())+ "º");
        // Hides the progress and information panels so the run starts from the button panel.
        _resetFormLayout();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Reads the object stored under "bc_data". When nothing comes back it returns a fresh AppData,
     * so callers never receive null.
     */
    protected AppData _deserializeAppData(){
        AppData data = (AppData) SerializationTools.deserializeFromSharedPrefs(this, "bc_data");
        if (data == null)
            data = new AppData();
        return data;
    }

    /**
     * Shown when the move of the stats file exits with a non-zero code. OK returns to the button
     * panel.
     */
    void _showNoRootMessageDialog(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.information)
                .setCancelable(false)
                .setMessage(R.string.no_known_phone_no_root)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                _resetFormLayout();
                                dialog.dismiss();
                            } // onClick()
                        }).create().show();
    }

    /**
     * Entry point of a run. Disabling the button keeps a second run from starting while the slides
     * and timers are active.
     */
    void _startIdentification(){
        _startCalibrating.setEnabled(false); // Removing possible duplicated calibrations...
        // It sets out the main view and put identifying view to center....
        _doFromButtonPanelToIdentifyingDevicePanel();
    }

    /**
     * Continues with calibrating phase 1 once the ad is done
     */
    public void _continueCalibrationAfterAd() {
        // Reached from the ad's close or error callback, when the interstitial could not be shown,
        // or when ads are off. In each case it slides into calibration phase 1.
        _doFromAdToCalibratePhase1();
    }

    /**
     * Shuts off the phone
     */
    private int shutdownPhone() {
        try {
            Thread.sleep(3000);
            CommandCapture command = new CommandCapture(0, "reboot -p");
            Command c = RootTools.getShell(true).add(command);
            commandWait(c);
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
        return -1;
    }

    /**
     * Offers a review only if the user has not voted yet and the config allows it. Every branch,
     * including both answers, ends in the calibration-finished dialog with the current _isRoot.
     */
    void _showVoteUs() {
        // Show vote us..
        if (!_data.getVoted() && _showReviewIncentivation) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(getResources().getString(R.string.vote));
            adb.setMessage(getResources().getString(R.string.gplay_vote))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(android.R.string.yes),
                            new DialogInterface.OnClickListener() {
                                // this case if the user press yes
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    String packageName = ActivityTools.getPackageName(BatteryCalibrator.this);
                                    AdvertisingTools.openMarketURL(BatteryCalibrator.this, "market://details?id=" + packageName, "http://play.google.com/store/apps/details?id=" + packageName);

                                        // After the user votes us, you don't want to show the this
                                        // dialog again....
                                    _data.setVoted(true);
                                    // Persisted at once, so the next launch reads voted = true and
                                    // skips this dialog.
                                    _data.serialize(BatteryCalibrator.this);
                                    _showDialogCalibrationFinished(_isRoot);
                                }
                            })
                    .setNegativeButton(android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    _showDialogCalibrationFinished(_isRoot);
                                }
                            }).show();
        } else {
            _showDialogCalibrationFinished(_isRoot);
        }

    }

    /**
     * Show modal dialog calibration finished.... Shutdown...
     */
    void _showDialogCalibrationFinished(boolean doShutdown) {
        if (doShutdown)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.calibration_finished_shutdown)
                    .setCancelable(false)
                    .setPositiveButton(R.string.shut_down_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The layout is reset before shutdownPhone runs, so the button panel
                            // is back if the shutdown command fails.
                            _resetFormLayout();
                            shutdownPhone();
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        else{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.calibration_finished_shutdown_noroot)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            _resetFormLayout();
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }

    }

    // Shows the interstitial ad between root detection and calibration
    private void _showInMiddleAd(final boolean doShutdown) {


        Log.i("-------->","LLegue a _showInMiddelAd");
        if (_progressDialog != null){
            _progressDialog.dismiss();

        }
        // The body is posted with runOnUiThread because AdsConfig and the dialogs it may open
        // touch views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // This method overrides a non-incentivated dialog with our own dialog
                INoneIncentivationDialogOverride dialogOverride = new INoneIncentivationDialogOverride() {
                    @Override
                    public void showDialog(IAdNetwork aLoadedNetwork) {
                        // Overriding the dialog...
                        showReadyToCalibrateDialog(aLoadedNetwork);
                    }
                };
                AdsConfig config = ((BatteryCalibratorApplication) getApplication()).getAdsConfig();
                // Set before showInterstitial so that an error or close arriving straight away
                // still continues to phase 1.
                wantToCalibrate = true;

                if(config.canShowAds()) {
                    boolean showed = config.showInterstitial(BatteryCalibrator.this, new IADResult() {
                        @Override
                        public void onAdError(String reason) {
                            Log.i("AAAA", "onError! " + reason);
                            if (wantToCalibrate)
                                _continueCalibrationAfterAd();
                        }

                        @Override
                        public void onAdClosed() {
                            Log.i("AAAA", "onInterstitialDismissed!");
                            if (wantToCalibrate)
                                _continueCalibrationAfterAd();
                            // The network now loads its next ad, and a failed load must not start
                            // phase 1 again.
                            wantToCalibrate = false;
                        }

                        @Override
                        public void onAdOpened() {
                            Log.i("AAAA", "OnInterstitialDisplayed!");
                        }

                        @Override
                        public void onAdLoaded() {
                            Log.i("AAAA", "onLoaded!");
                        }

                        @Override
                        public void onAdClicked() {
                            Log.i("AAAA", "onAdClicked!");
                        }
                    }, dialogOverride);
                    // When nothing was shown no callback will continue the flow, so phase 1 is
                    // started directly.
                    if (!showed)
                    {

                        _continueCalibrationAfterAd();

                    }
                }else{
                    _continueCalibrationAfterAd();
                }

            }
        });

    }

    /**
     * Both answers dismiss the dialog and show the loaded network's interstitial; they differ only
     * in the flag. "Yes" keeps wantToCalibrate true so closing the ad starts phase 1, while "no"
     * clears it and returns to the button panel.
     */
    public void showReadyToCalibrateDialog(IAdNetwork aLoadedNetwork) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        adb.setTitle(R.string.information);
        adb.setMessage(R.string.finished_retrieved_information);
        adb.setInverseBackgroundForced(true);
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wantToCalibrate = true;
                // Guards the optional network. With null, the dialog only sets the flag.
                if (aLoadedNetwork != null)
                    aLoadedNetwork.showInterstitial();
            }
        });
        adb.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                wantToCalibrate = false;
                if (aLoadedNetwork != null)
                    aLoadedNetwork.showInterstitial();
                _resetFormLayout();
            }

        });
        adb.create().show();
    }


    /**
     * Backs up the battery stats when rooted and finishes the calibration
     */
    private void _calibrate() {
        if(_progressDialog != null)
            _progressDialog.dismiss();

        // The no-root path, including the alternative stage, ends here without running any root
        // command.
        if(!_isRoot){
            _showVoteUs();
            return;
        }
        try {
            // A missing stats file gets its own warning instead of running the move.
            if (new File("/data/system/batterystats.bin").exists()) {

                // Backing up battery stats from /data/system. The name of old file is batterystats.OLD
                CommandCapture command = new CommandCapture(0,
                        "mv /data/system/batterystats.bin /data/system/batterystats.OLD");
                // getShell(true) opens a root shell. The move then runs in it, and commandWait
                // blocks until the command reports it has finished.
                Command c = RootTools.getShell(true).add(command);
                commandWait(c);
                if (c.getExitCode() == 0) {
                    _showVoteUs();
                } else {
                    _showNoRootMessageDialog();
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.batterystats_not_found)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                _resetFormLayout();
                            }
                        })
                        .create().show();
            }
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.calibration_failed_unknown)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            _resetFormLayout();
                        }
                    })
                    .create().show();
        }

    }

    /**
     * Blocks until the command reports it has finished. It waits on the command's monitor for at
     * most 2000 ms per round, so even without a notify the flag is checked again every two
     * seconds. The check inside the synchronized block skips waiting when the command finished
     * between checks. An interrupt is printed and the loop keeps going.
     */
    private void commandWait(final Command cmd) throws Exception {
        while (!cmd.isFinished()) {

            synchronized (cmd) {
                try {
                    if (!cmd.isFinished()) {
                        cmd.wait(2000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Shows only the button panel and enables it again. The other panels keep their last
     * translation, which does no harm because every slide sets its own start and end values.
     */
    private void _resetFormLayout(){
        _progressContainer.setVisibility(View.INVISIBLE);
        _informationContainer.setVisibility(View.INVISIBLE);
        _buttonContainer.setVisibility(View.VISIBLE);
        _buttonContainer.setTranslationX(0);
        _startCalibrating.setEnabled(true);
    }

    /**
     * Puts the progress panel into its calibrating state with the gear icon and an empty bar, and
     * hides the button panel.
     */
    private void _configureCalibratingAndSavingLayout(){
        findViewById(R.id.progressPanel).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonLayout).setVisibility(View.INVISIBLE);
        _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(BatteryCalibrator.this, R.drawable.gear));
        _progressPanelTextView.setText(R.string.calibrating_and_backingup);
        _progressPanelProgressBar.setPercent(0);
    }

    /**
     * The only button quits the activity, and onDestroy then ends the whole process.
     */
    public void showNoInetDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setCancelable(false);
        adb.setTitle(R.string.information);
        adb.setMessage(R.string.no_inet_no_app);
        adb.setCancelable(false);
        adb.setInverseBackgroundForced(true);
        adb.setPositiveButton(R.string.quit_app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();

            }
        });
        adb.create().show();
    }

    @Override
    public void onBackPressed()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.are_you_sure_exit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which) {
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                })
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cdTimer != null) {
            Log.e("AAAAAAAA", "Starting timer...");
            cdTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cdTimer != null) {
            Log.e("AAAAAAAA", "Pausing timer...");
            cdTimer.pause();
        }
    }


    // This method controls the puppet identifying loading and changes when it ends...
    void _identifyingStage(){
        cdTimer = new PausableCountDownTimer(kTimeForIdentifying, kProgressBarRefreshTime) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The fraction is the elapsed share of the total. For example, with 4500 ms left
                // the bar is at (9000 - 4500) / 9000 = 0.5.
                _progressPanelProgressBar.setPercent( (kTimeForIdentifying - millisUntilFinished) / (kTimeForIdentifying * 1.0f));
            }

            @Override
            public void onFinish() {
                cdTimer = null;
                _convertStageIconInto(true, 2000, new IDoAction() {
                    @Override
                    public void doAction() {
                        _doFromIdentifyingDeviceToShowDeviceInformation();
                    }
                });

            }
        };
        cdTimer.start();
    }

    /**
     * Fills the bar over 11000 ms and only then asks RootTools whether root access is given. Root
     * leads through an OK icon to the middle ad; no root leads through a cancel icon to the
     * no-root information panel.
     */
    void _tryingRootStage(){
        cdTimer = new PausableCountDownTimer(kTimeForDetectRoot, kProgressBarRefreshTime) {

            @Override
            public void onTick(long millisUntilFinished) {
                _progressPanelProgressBar.setPercent( (kTimeForDetectRoot - millisUntilFinished) / (kTimeForDetectRoot * 1.0f));
            }

            @Override
            public void onFinish() {
                cdTimer = null;
                // The result is stored before branching, because _calibrate and the finish dialog
                // read _isRoot much later.
                _isRoot = RootTools.isAccessGiven();
                if (_isRoot)
                    _convertStageIconInto(true, 2000, new IDoAction() {
                        @Override
                        public void doAction() {
                            _showInMiddleAd(_isRoot);
                        }
                    });
                else
                    _convertStageIconInto(false, 2000, new IDoAction() {
                        @Override
                        public void doAction() {
                            _doFromTryingRootToShowNoRootInformation();
                        }
                    });

            }
        };
        cdTimer.start();
    }

    /**
     * Fallback stage after no root was found. It runs the same 11000 ms bar and always shows the
     * OK icon before the middle ad, while _isRoot stays false.
     */
    void _tryingRootStageAlternativeMethodBasedOnDetectedDevice(){
            cdTimer = new PausableCountDownTimer(kTimeForDetectRoot,kProgressBarRefreshTime){

            @Override
            public void onTick(long millisUntilFinished) {
                // For example, with 2750 ms left the bar is at (11000 - 2750) / 11000 = 0.75.
                _progressPanelProgressBar.setPercent((kTimeForDetectRoot-millisUntilFinished) / (kTimeForDetectRoot * 1.0f));
            }

            @Override
            public void onFinish() {
                cdTimer = null;
                _convertStageIconInto(true, 2000, new IDoAction() {
                    @Override
                    public void doAction() {
                        _showInMiddleAd(_isRoot);
                    }
                });
            }
        };
        cdTimer.start();
    }

    /**
     * Fills the bar over 30000 ms and then calls _calibrate, which does the only file work of the
     * run. For example, with 6000 ms left the bar is at 24000 / 30000 = 0.8.
     */
    void _calibratingPhase1(){
            cdTimer = new PausableCountDownTimer(kTimeForFirstPhaseCalibration,kProgressBarRefreshTime){

            @Override
            public void onTick(long millisUntilFinished) {
                _progressPanelProgressBar.setPercent((kTimeForFirstPhaseCalibration-millisUntilFinished) / (kTimeForFirstPhaseCalibration * 1.0f));
            }

            @Override
            public void onFinish() {
                cdTimer = null;
                _calibrate();
            }
        };
        cdTimer.start();
    }

    /**
     * Turns the icon edge-on over 100 ms, swaps in the OK or cancel image at the midpoint, and
     * turns it back from -90 to 0 over another 100 ms. It then waits waitTimeToEnd before running
     * finishedAction. With the 2000 ms used here, the next stage begins about 2200 ms after the
     * call.
     */
    private void _convertStageIconInto(final boolean isOkIcon, final int waitTimeToEnd, final IDoAction finishedAction){
        ObjectAnimator animIcon = ObjectAnimator.ofFloat(_progressPanelIconImageView,"rotationY",0,90);
        animIcon.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (isOkIcon)
                    _progressPanelIconImageView.setImageResource(R.drawable.ok_100);
                else
                    _progressPanelIconImageView.setImageResource(R.drawable.cancel);

                ObjectAnimator animIconIn = ObjectAnimator.ofFloat(_progressPanelIconImageView, "rotationY", -90, 0);
                animIconIn.setInterpolator(new LinearInterpolator());
                animIconIn.setDuration(100);
                animIconIn.start();
                // Adding the listener after start still works, because the end event arrives 100
                // ms later on this same thread.
                animIconIn.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator biAnimatorIn) {
                        // The Handler is created on the UI thread, so the delayed action runs
                        // there too.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishedAction.doAction();
                            }
                        },waitTimeToEnd);
                    }
                });
            }
        });
        animIcon.setDuration(100);
        animIcon.setInterpolator(new LinearInterpolator());
        animIcon.start();
        // The information icon is set at once and shows for the first half of the flip, until the
        // end listener replaces it.
        _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.information));
    }

    /**
     * Prepares the progress panel for identification, then over 500 ms slides it in from the right
     * while the button panel slides out to the left. The identifying timer starts when the
     * progress panel lands. For example, with a 1080 px container and a 900 px panel it starts at
     * 540 + 900 = 1440 px.
     */
    private void _doFromButtonPanelToIdentifyingDevicePanel(){
        _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.information));
        _progressPanelTextView.setText(R.string.identifying_phone);
        _progressPanelProgressBar.setPercent(0);

        // Kept invisible until the slide begins, so the panel is never seen at rest before it
        // moves in.
        _progressContainer.setVisibility(View.INVISIBLE);

        ObjectAnimator animationIn = ObjectAnimator.ofFloat(_progressContainer,"translationX",(_superContainer.getWidth()/2.0f) + _progressContainer.getWidth(),0);
        animationIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _progressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _identifyingStage();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationIn.setDuration(500);
        animationIn.setInterpolator(new AccelerateInterpolator());
        animationIn.start();

        ObjectAnimator animation = ObjectAnimator.ofFloat(_buttonContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_buttonContainer.getWidth());
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {


            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Slides the progress panel out to the left and the information panel in from the right, both
     * over 500 ms. When the information panel lands, it waits kTimeForShowingInfo (5000 ms) before
     * going on to root detection.
     */
    void _doFromIdentifyingDeviceToShowDeviceInformation(){

        ObjectAnimator animation = ObjectAnimator.ofFloat(_progressContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_progressContainer.getWidth());
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text comes from the phone_identified resource, with "#" passed to
                // StringTools.fillParams as the marker and the capitalized brand, model and
                // manufacturer from Build as the value.
                String displayInfo = StringTools.fillParams(BatteryCalibrator.this.getString(R.string.phone_identified), "#",
                        StringTools.capitalize(Build.BRAND) + " " + StringTools.capitalize(Build.MODEL) + " Manufactured by "
                                + StringTools.capitalize(Build.MANUFACTURER));
                ((TextView) findViewById(R.id.informationTextView)).setText(displayInfo);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.start();


        ObjectAnimator informationAnimation = ObjectAnimator.ofFloat(_informationContainer,"translationX",(_superContainer.getWidth()/2.0f)+_informationContainer.getWidth(),0);
        informationAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _informationContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doFromDeviceInfoToTryingRoot();
                    }
                }, kTimeForShowingInfo);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        informationAnimation.setDuration(500);
        informationAnimation.setInterpolator(new LinearInterpolator());
        informationAnimation.start();


    }

    /**
     * Slides the information panel out to the left and the progress panel in from the right, with
     * the user icon, the root-detection text and an empty bar. The root timer starts when the
     * slide ends.
     */
    void _doFromDeviceInfoToTryingRoot(){
        ObjectAnimator animationOut = ObjectAnimator.ofFloat(_informationContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_informationContainer.getWidth());
        animationOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationOut.setDuration(500);
        animationOut.setInterpolator(new AccelerateInterpolator());
        animationOut.start();


        ObjectAnimator animationIn = ObjectAnimator.ofFloat(_progressContainer,"translationX",(_superContainer.getWidth()/2.0f)+_progressContainer.getWidth(),0);
        animationIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _informationContainer.setVisibility(View.VISIBLE);
                _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(BatteryCalibrator.this, R.drawable.user));
                _progressPanelTextView.setText(R.string.detecting_root);
                _progressPanelProgressBar.setPercent(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _tryingRootStage();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationIn.setDuration(500);
        animationIn.setInterpolator(new LinearInterpolator());
        animationIn.start();


    }

    /**
     * Shown when root was not found. The progress panel leaves to the left and the information
     * panel arrives with the no_root_but_hack text. After 8000 ms it moves on to the alternative
     * stage.
     */
    void _doFromTryingRootToShowNoRootInformation(){
        ObjectAnimator animation = ObjectAnimator.ofFloat(_progressContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_progressContainer.getWidth());
        animation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
            }

            @Override public void onAnimationEnd(Animator animation) {
            }

            @Override public void onAnimationCancel(Animator animation) {
            }

            @Override public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.start();


        ObjectAnimator informationAnimation = ObjectAnimator.ofFloat(_informationContainer,"translationX",(_superContainer.getWidth()/2.0f)+_informationContainer.getWidth(),0);
        informationAnimation.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                _informationContainer.setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.informationTextView)).setText(R.string.no_root_but_hack);
            }

            @Override public void onAnimationEnd(Animator animation) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _doFromNoRootToDetectingHackForDevice();
                    }
                }, 8000);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        informationAnimation.setDuration(500);
        informationAnimation.setInterpolator(new LinearInterpolator());
        informationAnimation.start();


    }

    /**
     * Slides the information panel out and the progress panel in with the gear icon and the
     * alternative-method text. It then runs the fallback timer, whose end leads to the middle ad
     * with _isRoot still false.
     */
    void _doFromNoRootToDetectingHackForDevice(){
        ObjectAnimator animationOut = ObjectAnimator.ofFloat(_informationContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_informationContainer.getWidth());
        animationOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationOut.setDuration(500);
        animationOut.setInterpolator(new AccelerateInterpolator());
        animationOut.start();


        ObjectAnimator animationIn = ObjectAnimator.ofFloat(_progressContainer,"translationX",(_superContainer.getWidth()/2.0f)+_progressContainer.getWidth(),0);
        animationIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _informationContainer.setVisibility(View.VISIBLE);
                _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(BatteryCalibrator.this, R.drawable.gear));
                _progressPanelTextView.setText(R.string.detecting_calibrating_alternative_method);
                _progressPanelProgressBar.setPercent(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _tryingRootStageAlternativeMethodBasedOnDetectedDevice();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationIn.setDuration(500);
        animationIn.setInterpolator(new LinearInterpolator());
        animationIn.start();
    }

    /**
     * Final transition before calibration. The information panel moves to the left offset and the
     * progress panel slides in from the right with the gear icon and the calibrating text. Phase 1
     * starts when it lands.
     */
    void _doFromAdToCalibratePhase1(){
        ObjectAnimator animationOut = ObjectAnimator.ofFloat(_informationContainer,"translationX",0,(-_superContainer.getWidth()/2.0f)-_informationContainer.getWidth());
        animationOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationOut.setDuration(500);
        animationOut.setInterpolator(new AccelerateInterpolator());
        animationOut.start();


        ObjectAnimator animationIn = ObjectAnimator.ofFloat(_progressContainer,"translationX",(_superContainer.getWidth()/2.0f)+_progressContainer.getWidth(),0);
        animationIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                _informationContainer.setVisibility(View.VISIBLE);
                _progressPanelIconImageView.setImageDrawable(ContextCompat.getDrawable(BatteryCalibrator.this, R.drawable.gear));
                _progressPanelTextView.setText(R.string.calibrating_and_backingup);
                _progressPanelProgressBar.setPercent(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _calibratingPhase1();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animationIn.setDuration(500);
        animationIn.setInterpolator(new LinearInterpolator());
        animationIn.start();
    }

    void _playStartCalibrationAnimation(){

    }


    void _resetCalibrationProcess(){

    }

    /**
     * Opens CrossPromotionActivity and passes the layout id and both addresses as extras under
     * "layout_id", "market_url" and "web_url".
     */
    public void showCrossPromotion(int apromotionLayoutId, String amarketURL, String awebURL) {
        Intent intent = new Intent(this, CrossPromotionActivity.class);
        intent.putExtra("layout_id", apromotionLayoutId);
        intent.putExtra("market_url", amarketURL);
        intent.putExtra("web_url", awebURL);
        startActivity(intent);
    }

    /**
     * Only promotes packages that are not installed on the device yet.
     */
    private void _showCrossPromotion(String promotionPackage, String crossPromotionURL) {
        if (!ActivityTools.isPackageInstalled(this, promotionPackage)) {
            // The market URL is the package's market:// page, and the web URL is _crossPromotionURL
            // with the package name appended.
            showCrossPromotion(R.layout.activity_banner, "market://details?id=" + promotionPackage, _crossPromotionURL + promotionPackage);
        }
    }
}
