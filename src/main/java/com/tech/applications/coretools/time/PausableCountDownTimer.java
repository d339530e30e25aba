package com.tech.applications.coretools.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count down, like android.os.CountDownTimer, that can be paused and resumed. onTick and
 * onFinish run on the main thread.
 */
public abstract class PausableCountDownTimer {
    final long _countDownInterval;
    long _millisLeft;
    long _stopTime;
    boolean _running = false;
    boolean _finished = false;
    final Handler _handler = new Handler(Looper.getMainLooper());

    final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            long left = _stopTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                _running = false;
                _finished = true;
                onFinish();
                return;
            }
            onTick(left);
            _handler.postDelayed(this, Math.min(left, _countDownInterval));
        }
    };

    public PausableCountDownTimer(long millisInFuture, long countDownInterval) {
        _millisLeft = millisInFuture;
        _countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    /**
     * Starts the count down, or resumes it after pause with the time that was left. Does nothing
     * while it runs or once it has finished.
     */
    public void start() {
        if (_running || _finished)
            return;
        _running = true;
        _stopTime = SystemClock.elapsedRealtime() + _millisLeft;
        _handler.post(_tick);
    }

    /**
     * Stops the count down and keeps the time left for the next start.
     */
    public void pause() {
        if (!_running)
            return;
        _handler.removeCallbacks(_tick);
        _millisLeft = _stopTime - SystemClock.elapsedRealtime();
        _running = false;
    }
}
