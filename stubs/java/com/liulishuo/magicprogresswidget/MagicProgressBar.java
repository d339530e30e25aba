/*
 * Stand-in for MagicProgressWidget's MagicProgressBar (com.liulishuo.magicprogresswidget), which no
 * registry serves: a flat bar filled from the left to the percent it is given (0 to 1).
 */
package com.liulishuo.magicprogresswidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a full-width rounded track, then a fill from the left spanning the percent, clamped to
 * 0..1, of the width; setPercent redraws.
 */
public class MagicProgressBar extends View {
    float _percent = 0f;
    final Paint _backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MagicProgressBar(Context context) {
        this(context, null);
    }

    public MagicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _backPaint.setColor(0xFF546E7A);
        _fillPaint.setColor(0xFF66BB6A);
    }

    public float getPercent() {
        return _percent;
    }

    public void setPercent(float percent) {
        _percent = Math.max(0f, Math.min(1f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, _backPaint);
        canvas.drawRoundRect(0, 0, getWidth() * _percent, getHeight(), radius, radius, _fillPaint);
    }
}
