package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.example.bits_conductor.R;

/**
 * The splash screen's route: a curve from a start stop to an end stop, drawn in up to a fraction
 * ({@link #setDrawProgress}), with a bus marker travelling along it ({@link #setTravelProgress}).
 */
public class RouteLineView extends View {

    /** Alpha of the full route shown faintly before it is drawn in. */
    private static final int TRACK_ALPHA = 40;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stop = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path route = new Path();
    private final Path drawn = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final float[] point = new float[2];
    private final float density;

    private float drawProgress;
    private float travelProgress;

    public RouteLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int white = context.getColor(R.color.white);
        int gold = context.getColor(R.color.heritage_cooperative_gold);

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3 * density);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(ColorUtils.setAlphaComponent(white, 200));
        track.set(line);
        track.setColor(ColorUtils.setAlphaComponent(white, TRACK_ALPHA));
        stop.setColor(white);
        marker.setColor(gold);
        markerRing.setColor(white);
    }

    /** Where the marker's run ends, as a fraction of the route (the end stop). */
    public static float travelEnd() {
        return 1f;
    }

    /** Shows the route drawn in from the start up to fraction {@code p} (0-1). */
    public void setDrawProgress(float p) {
        drawProgress = Math.max(0f, Math.min(1f, p));
        invalidate();
    }

    /** Puts the marker at fraction {@code t} of the route (0 to {@link #travelEnd()}). */
    public void setTravelProgress(float t) {
        travelProgress = Math.max(0f, Math.min(1f, t));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // From low left to high right, bending like a road.
        float pad = 12 * density;
        route.reset();
        route.moveTo(pad, h - pad);
        route.cubicTo(w * 0.45f, h - pad, w * 0.55f, pad, w - pad, pad);
        measure.setPath(route, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float length = measure.getLength();
        if (length <= 0) {
            return;
        }
        canvas.drawPath(route, track);
        if (drawProgress > 0f) {
            drawn.reset();
            measure.getSegment(0, length * drawProgress, drawn, true);
            canvas.drawPath(drawn, line);
            measure.getPosTan(0, point, null);
            canvas.drawCircle(point[0], point[1], 4 * density, stop);
        }
        if (drawProgress >= 1f) {
            measure.getPosTan(length, point, null);
            canvas.drawCircle(point[0], point[1], 4 * density, stop);
        }
        if (travelProgress > 0f) {
            measure.getPosTan(length * travelProgress, point, null);
            canvas.drawCircle(point[0], point[1], 7 * density, markerRing);
            canvas.drawCircle(point[0], point[1], 5 * density, marker);
        }
    }
}
