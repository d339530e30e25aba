package com.norritix.batcalibra;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would, with Robolectric as the host: the battery broadcast, the app's
 * process, then its launcher screen. Prints what the screen shows and saves a picture of it to
 * target/battery_calibrator.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BatteryCalibratorStart {

    @Test
    public void start() throws Exception {
        BatteryCalibratorApplication app = (BatteryCalibratorApplication) RuntimeEnvironment.getApplication();
        // The launcher is tapped a moment after the process starts, while the ads config comes in.
        for (int i = 0; i < 30 && app.getAdsConfig().getBannerAdNetwork() == null; i++) {
            Thread.sleep(100);
            Phone.idle(100);
        }
        BatteryCalibrator activity = Phone.launch().get();
        Phone.idle(1000);
        View screen = activity.getWindow().getDecorView();
        System.out.println("== Battery Calibrator shows:");
        _print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/battery_calibrator.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Picture of the screen: " + file.getAbsolutePath());
    }

    static void _print(View view) {
        if (!view.isShown())
            return;
        if (view instanceof WaveView)
            System.out.println("  battery level: " + ((WaveView) view).getText1());
        if (view instanceof TextView)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                _print(((ViewGroup) view).getChildAt(i));
    }
}
