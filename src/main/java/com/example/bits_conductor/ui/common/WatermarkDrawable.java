/*
 * Paints a solid theme background and, over it, a grid of two-line text stamps rotated by a fixed
 * angle, with alternate rows shifted by half a tile. The constructor resolves the colours, the
 * text paints and the tile spacing once, from the context's night mode and display metrics. Each
 * draw call then reuses them to cover the full diagonal of the rotated bounds. A colour filter
 * reaches only the two text paints, and the drawable always reports itself as opaque.
 */
package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.example.bits_conductor.R;

/**
 * Opaque background that fills with the theme background colour and tiles a
 * rotated two-line wordmark over it.
 */
public final class WatermarkDrawable extends Drawable {

    private static final String TITLE = "NORTHWIND";
    private static final String TAGLINE = "TRANSPORT COOPERATIVE";
    /**
     * Degrees for canvas.rotate about the bounds centre; a negative value turns the grid
     * counter-clockwise.
     */
    private static final float ANGLE = -24f;
    // Alpha of the wordmark text per theme.
    private static final int ALPHA_LIGHT = 28;
    /**
     * Alpha on the 0–255 scale, so 28 is roughly 11% opacity; the dark theme uses the gold without
     * darkening and a lower alpha.
     */
    private static final int ALPHA_DARK = 20;

    private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float stepX;
    private final float lineGap;
    private final float stepY;
    private final int background;

    public WatermarkDrawable(Context context) {
        background = ContextCompat.getColor(context, R.color.bits_bg);
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        // Light theme darkens the gold so it stays visible on a light background.
        int gold = ContextCompat.getColor(context, R.color.heritage_cooperative_gold);
        // Mixes 35% black into the gold, so a channel value of 200 becomes 200 × 0.65 = 130.
        int tone = dark ? gold : ColorUtils.blendARGB(gold, 0xFF000000, 0.35f);
        int textColor = ColorUtils.setAlphaComponent(tone, dark ? ALPHA_DARK : ALPHA_LIGHT);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        title.setColor(textColor);
        title.setTextAlign(Paint.Align.CENTER);
        title.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, dm));
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        title.setLetterSpacing(0.30f);

        tagline.setColor(textColor);
        tagline.setTextAlign(Paint.Align.CENTER);
        tagline.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, dm));
        tagline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tagline.setLetterSpacing(0.20f);

        // Baseline offset from title to tagline: 4 dp plus the tagline size, e.g. density 2 with
        // 10 sp at font scale 1 gives 8 + 20 = 28 px.
        lineGap = 4f * dm.density + tagline.getTextSize();
        float gapX = 48f * dm.density;
        // Horizontal pitch is the wider of the two measured strings plus 48 dp, so neighbouring
        // stamps in a row never overlap.
        stepX = Math.max(title.measureText(TITLE), tagline.measureText(TAGLINE)) + gapX;
        // Vertical pitch spans the tagline offset, the title height and a 44 dp gap between rows.
        stepY = lineGap + title.getTextSize() + 44f * dm.density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Fills the whole canvas before rotating, which is what makes the OPAQUE result from
        // getOpacity hold.
        canvas.drawColor(background);
        canvas.save();
        canvas.rotate(ANGLE, bounds.exactCenterX(), bounds.exactCenterY());

        // Rotating hides the corners, so the grid must cover the diagonal to fill the view.
        float diagonal = (float) Math.hypot(bounds.width(), bounds.height());
        float left = bounds.exactCenterX() - diagonal / 2f;
        float right = left + diagonal;
        float top = bounds.exactCenterY() - diagonal / 2f;
        float bottom = top + diagonal;

        int row = 0;
        for (float y = top; y < bottom; y += stepY, row++) {
            // Stagger alternate rows one half tile so the wordmarks interlock.
            float offset = (row % 2 == 0) ? 0f : stepX / 2f;
            // Odd rows start half a tile further left, and every row runs one step past the right
            // edge so the shifted rows still reach the far side.
            for (float x = left - offset; x < right + stepX; x += stepX) {
                canvas.drawText(TITLE, x, y, title);
                canvas.drawText(TAGLINE, x, y + lineGap, tagline);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        title.setColorFilter(colorFilter);
        tagline.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
