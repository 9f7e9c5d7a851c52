package com.example.bits_conductor.ui.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.ColorUtils;

/**
 * Five rising signal bars: the first {@code bars} filled with the tier colour, the rest dimmed,
 * and a slash across them when offline. One instance is reused; {@link #set} redraws it.
 */
public final class SignalBarsDrawable extends Drawable {

    private static final int BAR_COUNT = 5;
    /** Alpha of the unfilled bars. */
    private static final int DIM_ALPHA = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final int width;
    private final int height;
    private final float radius;
    private final float stroke;

    private int bars;
    private int color;
    private boolean offline;

    public SignalBarsDrawable(float density) {
        width = Math.round(20 * density);
        height = Math.round(16 * density);
        radius = density;
        stroke = 2 * density;
    }

    /** @param bars filled bars, 0-5; {@code offline} adds the slash. */
    public void set(int bars, int color, boolean offline) {
        this.bars = Math.max(0, Math.min(BAR_COUNT, bars));
        this.color = color;
        this.offline = offline;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Bars and gaps share the width 3:1, so five bars leave four gaps of a third of a bar.
        float slot = b.width() / (BAR_COUNT + (BAR_COUNT - 1) / 3f);
        float gap = slot / 3f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < BAR_COUNT; i++) {
            float left = b.left + i * (slot + gap);
            // The shortest bar is a fifth of the height, the tallest the full height.
            float top = b.bottom - b.height() * (i + 1) / (float) BAR_COUNT;
            bar.set(left, top, left + slot, b.bottom);
            paint.setColor(i < bars ? color : ColorUtils.setAlphaComponent(color, DIM_ALPHA));
            canvas.drawRoundRect(bar, radius, radius, paint);
        }
        if (offline) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(b.left + stroke, b.top + stroke, b.right - stroke, b.bottom - stroke, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
