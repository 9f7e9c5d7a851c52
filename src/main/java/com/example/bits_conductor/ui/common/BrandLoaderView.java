/*
 * Draws a circular loading mark: a gray track ring, an accent arc whose length and position come
 * from arcT, a pulsing halo and a slightly breathing white disc holding a shared logo bitmap, with
 * an optional upper-case label below. Two infinite linear animators write arcT and pulseT and
 * invalidate on each frame, and onDraw derives every shape from those two values. The animators
 * run only while the view is visible and never start when the system animator scale is 0. In
 * overlay form, setLoading records the wanted state and posts fadeIn or fadeOut, with a show delay
 * and a minimum on-screen time. The logo bitmap is decoded once and shared between instances
 * through a static weak reference.
 */
package com.example.bits_conductor.ui.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.graphics.ColorUtils;

import com.example.bits_conductor.R;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Objects;

/**
 * Brand loader: a white disc holding the logo inside a gray ring with a traveling accent-colored
 * arc, over an optional upper-case label. The arc sweeps a draw-in/draw-out indeterminate loop;
 * a soft pulsing halo and a ~5% breathing scale keep the logo alive.
 *
 * <p>Inline form ({@code <BrandLoaderView .../>}): centers the mark in its bounds. Overlay form
 * ({@link #overlay}): a full-screen translucent scrim around the mark, driven through
 * {@link #setLoading}.
 *
 * <p>Animations do not run when the system animator scale is 0.
 */
public class BrandLoaderView extends View {

    /**
     * Measured from shownAt, which fadeIn sets; a shown loader stays at least this long before
     * fading out.
     */
    private static final long MIN_VISIBLE_MS = 350;
    /**
     * Grace delay before a requested show happens; a load that ends within it never shows
     * anything.
     */
    private static final long SHOW_AFTER_MS = 120;
    /**
     * One full arc cycle and one halo/breathing cycle; with different periods the two motions
     * drift in and out of phase.
     */
    private static final long ARC_PERIOD_MS = 1400;
    private static final long PULSE_PERIOD_MS = 1800;
    /**
     * Alpha animation length for both fadeIn and fadeOut.
     */
    private static final long FADE_MS = 180;
    /**
     * arcDash returns lengths in these units; onDraw converts them to degrees as units / 289 *
     * 360, so a 150-unit dash is about 186.9 degrees.
     */
    private static final float SVG_CIRCUMFERENCE = 289f; // 2 * pi * 46 (viewBox units)

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Matrix logoMatrix = new Matrix();
    private final Path discClip = new Path();

    /**
     * Every instance reuses one decoded bitmap while any holds it strongly; once none does it may
     * be collected, and the next loadLogo decodes it again.
     */
    private static WeakReference<Bitmap> logoCache = new WeakReference<>(null);

    private final float sizePx;
    private final float gapPx;
    private final int accent;
    private final int overlayColor;
    private final boolean overlay;
    /**
     * Null when decoding fails; onDraw then skips the logo.
     */
    private final Bitmap logo;
    private String label;

    /**
     * Before any animator frame, or with animations off, arcT 0.5 gives a 150-unit arc, and pulseT
     * 1 gives no halo and a full-size disc.
     */
    private float arcT = 0.5f; // animated 0..1
    private float pulseT = 1f;
    private ValueAnimator arcAnimator;
    private ValueAnimator pulseAnimator;
    /**
     * Latest state passed to setLoading; fadeIn, fadeOut and the fade-out end action recheck it,
     * so work that fires after the request flipped does nothing.
     */
    private boolean wantLoading;
    private long shownAt;
    /**
     * Kept as fields so removeCallbacks can cancel the exact instances posted earlier.
     */
    private final Runnable showRunnable = this::fadeIn;
    private final Runnable hideRunnable = this::fadeOut;

    public BrandLoaderView(Context context) {
        this(context, null);
    }

    public BrandLoaderView(Context context, AttributeSet attrs) {
        this(context, attrs, false, null);
    }

    /**
     * When attrs is present, its loaderLabel and loaderOverlay values replace the label and
     * overlay arguments, including with null or false; overlay() passes null attrs so its
     * arguments stand.
     */
    private BrandLoaderView(Context context, AttributeSet attrs, boolean overlay, String label) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int sizeClass = 1;
        String labelText = label;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BrandLoaderView);
            // Only 0 and 2 are special; any other value gets the 88dp default size.
            sizeClass = a.getInt(R.styleable.BrandLoaderView_loaderSize, 1);
            labelText = a.getString(R.styleable.BrandLoaderView_loaderLabel);
            overlay = a.getBoolean(R.styleable.BrandLoaderView_loaderOverlay, false);
            a.recycle();
        }
        // Size classes: 0 = small (46dp), 1 = default (88dp), 2 = large (120dp).
        int sizeDp = sizeClass == 0 ? 46 : sizeClass == 2 ? 120 : 88;
        this.sizePx = sizeDp * density;
        // Space between the disc's box and the label.
        this.gapPx = (sizeClass == 0 ? 8 : 14) * density;
        this.overlay = overlay;
        // Null and empty labels both become null, which onMeasure and onDraw treat as having no
        // label.
        this.label = labelText == null || labelText.isEmpty() ? null : labelText.toUpperCase(Locale.ROOT);
        this.accent = context.getColor(R.color.bits_accent);
        // Overlay dims translucently so the calling screen stays visible underneath.
        this.overlayColor = ColorUtils.setAlphaComponent(context.getColor(R.color.bits_bg), 140);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(sizePx * 0.04f); // 3.5 of 88dp
        trackPaint.setColor(context.getColor(R.color.bits_border));

        arcPaint.setStyle(Paint.Style.STROKE);
        // Same width as the track so the arc covers it exactly; round caps soften both ends.
        arcPaint.setStrokeWidth(sizePx * 0.04f);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(accent);

        // The shadow blur below works out to 7 * sizePx / 88: 7dp at the default size, about 3.7dp
        // at 46dp and about 9.5dp at 120dp.
        discPaint.setColor(0xFFFFFFFF);
        // Soft shadow scaled to this size: blur 7dp at 88dp, +2dp y-offset, low alpha.
        discPaint.setShadowLayer(7f * density * sizePx / (88f * density), 0, 2f * density,
                Color.argb(36, 20, 33, 59));

        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Label size in sp: 11 for the small class, 12 otherwise.
        labelPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sizeClass == 0 ? 11f : 12f, getResources().getDisplayMetrics()));
        labelPaint.setLetterSpacing(0.08f);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(context.getColor(R.color.bits_muted));

        logo = loadLogo(context);

        // The overlay starts GONE, except in the layout editor preview, so that only setLoading
        // brings it up.
        if (overlay) {
            setElevation(16 * density); // draw above the screen content
            if (!isInEditMode()) {
                // Invisible until setLoading(true).
                super.setVisibility(GONE);
            }
        }
    }

    /**
     * Adds a loading overlay to {@code activity}'s content area, below the given header view
     * (its top edge follows the header's bottom edge).
     */
    public static BrandLoaderView attach(Activity activity, View header, String label) {
        // The overlay fills the activity's content frame; with a header, its top margin tracks
        // header.getBottom() so the scrim starts below the header.
        ViewGroup root = activity.findViewById(android.R.id.content);
        BrandLoaderView overlay = overlay(activity, label);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.addView(overlay, params);
        if (header != null) {
            // Parameters are re-set only when the bottom changed, since each setLayoutParams
            // requests a layout; the posted run catches the header's first laid-out position.
            final Runnable sync = () -> {
                if (params.topMargin != header.getBottom()) {
                    params.topMargin = header.getBottom();
                    overlay.setLayoutParams(params);
                }
            };
            header.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> sync.run());
            header.post(sync);
        }
        return overlay;
    }

    /** A full-screen translucent scrim with the loader mark, hidden until {@link #setLoading}. */
    public static BrandLoaderView overlay(Context context, String label) {
        return new BrandLoaderView(context, null, true, label);
    }

    /**
     * Normalizes like the constructor and returns when nothing changed; otherwise remeasures,
     * because width and height depend on the label.
     */
    public void setLabel(String label) {
        String upper = label == null || label.isEmpty() ? null : label.toUpperCase(Locale.ROOT);
        if (Objects.equals(upper, this.label)) {
            return;
        }
        this.label = upper;
        requestLayout();
        invalidate();
    }

    /**
     * Shows the loader after a short grace delay and, once shown, keeps it visible for a
     * minimum time, so fast responses never flash it.
     */
    public void setLoading(boolean loading) {
        // Same-value calls are ignored so the grace and minimum timers are not restarted; any
        // pending show or hide is cancelled before rescheduling.
        if (loading == wantLoading) {
            return;
        }
        wantLoading = loading;
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        if (loading) {
            // A view still visible, possibly mid fade-out, is snapped back to full alpha instead
            // of waiting out the grace delay again.
            if (getVisibility() == VISIBLE) {
                // Still visible (e.g. fading out): snap back to fully shown.
                animate().cancel();
                setAlpha(1f);
            } else {
                postDelayed(showRunnable, SHOW_AFTER_MS);
            }
        } else if (getVisibility() == VISIBLE) {
            // Only a loader that actually showed stays for the minimum duration.
            long remaining = MIN_VISIBLE_MS - (System.currentTimeMillis() - shownAt);
            // Example: shown at 120 ms and cleared at 200 ms gives remaining = 350 − 80 = 270, so
            // fadeOut runs at 470 ms; a negative remaining is clamped to 0. If the view never
            // became visible, cancelling the show runnable above was enough.
            postDelayed(hideRunnable, Math.max(0, remaining));
        }
    }

    /**
     * Starts from alpha 0 so the fade begins at transparent; the end action is set to null, and
     * fadeOut's end action rechecks wantLoading, so a fade-out finishing after loading resumed
     * leaves the view visible.
     */
    private void fadeIn() {
        if (!wantLoading) {
            return;
        }
        shownAt = System.currentTimeMillis();
        setAlpha(0f);
        super.setVisibility(VISIBLE);
        // The overlay intercepts taps so the screen beneath cannot be used while loading.
        setClickable(overlay);
        animate().alpha(1f).setDuration(FADE_MS).withEndAction(null).start();
    }

    /**
     * Hides and stops taking taps only after the fade, and only if loading was not requested again
     * meanwhile.
     */
    private void fadeOut() {
        if (wantLoading) {
            return;
        }
        animate().alpha(0f).setDuration(FADE_MS).withEndAction(() -> {
            if (!wantLoading) {
                super.setVisibility(GONE);
                setClickable(false);
            }
        }).start();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (isVisible) {
            startAnimators();
        } else {
            stopAnimators();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending show or hide work is dropped along with the animators once the view leaves the
        // window.
        removeCallbacks(showRunnable);
        removeCallbacks(hideRunnable);
        stopAnimators();
    }

    private void startAnimators() {
        // A non-null arcAnimator means both loops already run, so repeated visible callbacks
        // create no duplicates; with animations off the fields stay null and onDraw keeps the
        // current arcT and pulseT.
        if (arcAnimator != null || animationsOff()) {
            return;
        }
        arcAnimator = loop(ARC_PERIOD_MS, v -> arcT = v);
        pulseAnimator = loop(PULSE_PERIOD_MS, v -> pulseT = v);
    }

    private ValueAnimator loop(long duration, FrameSink sink) {
        // Runs 0 to 1 linearly, forever; each frame writes the value through the sink, then
        // redraws.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            sink.accept((float) a.getAnimatedValue());
            invalidate();
        });
        animator.start();
        return animator;
    }

    private void stopAnimators() {
        if (arcAnimator != null) {
            arcAnimator.cancel();
        }
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        }
        // Cleared so the next startAnimators builds fresh animators.
        arcAnimator = null;
        pulseAnimator = null;
    }

    private boolean animationsOff() {
        // Reads the global animator duration scale, defaulting to 1 when unset; only an exact 0
        // counts as off.
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the larger of the disc size and the label width, plus padding; resolveSize lets
        // the parent's constraints win.
        float labelWidth = label != null ? labelPaint.measureText(label) : 0f;
        int width = (int) Math.ceil(Math.max(sizePx, labelWidth)) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(contentHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Shared by onMeasure and onDraw so the measured height matches the centered drawing: disc,
     * then gap, then one label line (descent − ascent).
     */
    private float contentHeight() {
        if (label == null) {
            return sizePx;
        }
        Paint.FontMetrics metrics = labelPaint.getFontMetrics();
        return sizePx + gapPx + (metrics.descent - metrics.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The overlay paints its translucent scrim across the whole view before the mark.
        if (overlay) {
            canvas.drawColor(overlayColor);
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // Offsets the disc-plus-label block so the whole block, not just the disc, is centered
        // vertically.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - contentHeight()) / 2f;
        float cy = top + sizePx / 2f;

        // Halo: grows outward while fading, eased, drawn behind the ring.
        float eased = 1f - (1f - pulseT) * (1f - pulseT);
        // Example: at pulseT 0, eased is 0, the color alpha is round(0.9 * 35.7) = 32 and the
        // radius is 0.324 × size; at pulseT 1, eased is 1 and alpha 0, so the halo is skipped,
        // having grown toward 0.486 × size.
        float haloAlpha = (1f - eased) * 0.90f;
        if (haloAlpha > 0.01f) {
            pulsePaint.setColor(ColorUtils.setAlphaComponent(accent, Math.round(haloAlpha * 35.7f)));
            float haloRadius = sizePx * 0.36f * (eased * 0.45f + 0.90f);
            canvas.drawCircle(cx, cy, haloRadius, pulsePaint);
        }

        float arcRadius = sizePx * 0.46f;
        arcBounds.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
        // The full track circle is drawn first so the accent arc overlays it.
        canvas.drawCircle(cx, cy, arcRadius, trackPaint);
        float[] dash = arcDash(arcT);
        // −90 puts the start at 12 o'clock, arcT turns it once per period and the dash offset
        // pushes it further. Example at arcT 0.25: dash {75.5, 20}, start ≈ 24.9°, sweep ≈ 94.0°.
        float start = -90f + arcT * 360f + (dash[1] / SVG_CIRCUMFERENCE) * 360f;
        // At least one degree, so the arc never disappears completely.
        float sweep = Math.max(1f, (dash[0] / SVG_CIRCUMFERENCE) * 360f);
        canvas.drawArc(arcBounds, start, sweep, false, arcPaint);

        // Breathing: over each pulse the disc shrinks by up to 5% and returns to full size.
        float breath = 1f - 0.05f * (0.5f - (float) Math.cos(pulseT * 2 * Math.PI) * 0.5f);
        // Breath is 1 at pulseT 0 and 1 and 0.95 at 0.5; at 88dp the disc radius swings between
        // about 32.6dp and 30.9dp.
        float discRadius = sizePx * 0.37f * breath;
        canvas.drawCircle(cx, cy, discRadius, discPaint);
        // Logo scaled to the disc and clipped to it.
        if (logo != null) {
            // Scales the logo's longer side to 1.7 × discRadius, 85% of the disc diameter, then
            // centers it on the disc.
            float scale = 1.7f * discRadius / Math.max(logo.getWidth(), logo.getHeight());
            logoMatrix.setScale(scale, scale);
            logoMatrix.postTranslate(
                    cx - logo.getWidth() * scale / 2f,
                    cy - logo.getHeight() * scale / 2f);
            discClip.rewind();
            discClip.addCircle(cx, cy, discRadius, Path.Direction.CW);
            // Saving and restoring limits the circular clip to the bitmap, so the label below is
            // not clipped.
            int saved = canvas.save();
            canvas.clipPath(discClip);
            canvas.drawBitmap(logo, logoMatrix, logoPaint);
            canvas.restoreToCount(saved);
        }

        if (label != null) {
            Paint.FontMetrics metrics = labelPaint.getFontMetrics();
            // The ascent is negative, so subtracting it puts the text's top exactly gapPx below
            // the disc.
            canvas.drawText(label, cx, top + sizePx + gapPx - metrics.ascent, labelPaint);
        }
    }

    /** {dash, offset} of the 289-unit arc: draw-in over the first half, out the second. */
    private static float[] arcDash(float t) {
        // First half: dash grows from 1 to 150 units and the offset from 0 to 40. Second half: the
        // length stays 150 while the offset runs from 40 to 288, pushing the arc's start forward.
        if (t < 0.5f) {
            float e = easeInOut(t / 0.5f);
            return new float[]{1 + 149 * e, 0 + 40 * e};
        }
        float e = easeInOut((t - 0.5f) / 0.5f);
        return new float[]{150, 40 + 248 * e};
    }

    /**
     * Cosine ease from 0 to 1, flat at both ends; easeInOut(0.5) is 0.5.
     */
    private static float easeInOut(float t) {
        return (float) (0.5 - 0.5 * Math.cos(Math.PI * t));
    }

    private static Bitmap loadLogo(Context context) {
        Bitmap cached = logoCache.get();
        if (cached != null) {
            return cached;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels.
        options.inSampleSize = 2; // the disc only needs a handful of pixels
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.perjoda_logo, options);
        // A null decode result is cached too, so the next call finds nothing and tries to decode
        // again.
        logoCache = new WeakReference<>(bitmap);
        return bitmap;
    }

    /**
     * Float callback that loop uses to write arcT or pulseT; java.util.function has no float
     * consumer.
     */
    private interface FrameSink {
        void accept(float value);
    }
}
