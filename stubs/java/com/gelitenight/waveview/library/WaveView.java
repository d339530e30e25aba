/*
 * Stand-in for the WaveView library (com.gelitenight.waveview), which no registry serves: a round
 * gauge filled with water up to a level, two waves on its surface, a border and a line of text.
 */
package com.gelitenight.waveview.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveView extends View {
    float _waterLevelRatio = 0.5f;
    float _shift = 0f;
    boolean _showWave = false;
    int _borderWidth = 0;
    String _text1 = "";
    int[] _waveColors = {0x8000FF00, 0x8000FF00, 0xFF00FF00, 0xFF00FF00};
    final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    ValueAnimator _animator;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _textPaint.setTextAlign(Paint.Align.CENTER);
        _textPaint.setTextSize(24 * context.getResources().getDisplayMetrics().density);
    }

    public float getWaterLevelRatio() {
        return _waterLevelRatio;
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        _waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setBorder(int width, int color) {
        _borderWidth = width;
        _borderPaint.setStrokeWidth(width);
        _borderPaint.setColor(color);
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        _showWave = showWave;
        invalidate();
    }

    /**
     * The back wave fades from backTop to back at the bottom, the front wave from frontTop to front.
     */
    public void setWaveColor(int backTop, int back, int frontTop, int front) {
        _waveColors = new int[]{backTop, back, frontTop, front};
        invalidate();
    }

    public String getText1() {
        return _text1;
    }

    public void setText1(String text) {
        _text1 = text;
        invalidate();
    }

    public void setText1Color(int color) {
        _textPaint.setColor(color);
        invalidate();
    }

    /**
     * Moves the waves sideways, one wave length every duration milliseconds, until detached.
     */
    public void startAnimation(int duration) {
        if (_animator != null)
            _animator.cancel();
        _animator = ValueAnimator.ofFloat(0f, 1f);
        _animator.setDuration(duration);
        _animator.setRepeatCount(ValueAnimator.INFINITE);
        _animator.setInterpolator(new LinearInterpolator());
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _shift = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (_animator != null)
            _animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float radius = size / 2f - _borderWidth;
        if (radius <= 0)
            return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        Path circle = new Path();
        circle.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        float surface = cy + radius - 2 * radius * _waterLevelRatio;
        float amplitude = _showWave ? radius * 0.08f : 0f;
        _drawWave(canvas, cx - radius, 2 * radius, surface, amplitude, _shift + 0.5f, _waveColors[0], _waveColors[1]);
        _drawWave(canvas, cx - radius, 2 * radius, surface, amplitude, _shift, _waveColors[2], _waveColors[3]);
        canvas.restore();
        if (_borderWidth > 0)
            canvas.drawCircle(cx, cy, radius + _borderWidth / 2f, _borderPaint);
        canvas.drawText(_text1, cx, cy - (_textPaint.descent() + _textPaint.ascent()) / 2, _textPaint);
    }

    void _drawWave(Canvas canvas, float left, float width, float surface, float amplitude, float phase, int topColor, int bottomColor) {
        Path wave = new Path();
        wave.moveTo(left, getHeight());
        for (int x = 0; x <= width; x += 4) {
            double angle = 2 * Math.PI * (x / width + phase);
            wave.lineTo(left + x, surface + (float) (amplitude * Math.sin(angle)));
        }
        wave.lineTo(left + width, getHeight());
        wave.close();
        _paint.setShader(new LinearGradient(0, surface - amplitude, 0, getHeight(), topColor, bottomColor, Shader.TileMode.CLAMP));
        canvas.drawPath(wave, _paint);
    }
}
