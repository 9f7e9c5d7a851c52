package com.example.bits_conductor.ui.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.ConnectionQuality;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;

import java.util.Locale;

/**
 * Drives a header {@link ImageView} as a live signal-strength chip keyed to
 * {@link ConnectionQuality}, with a latency label beside it (e.g. {@code 36 ms}).
 *
 * <p>Behaviour shared by every host Activity:</p>
 * <ul>
 *   <li><b>Color + bars</b> follow {@link ConnectionQuality#tier()}.</li>
 *   <li><b>A light periodic ping</b> runs every 5 s, only while the Activity is
 *       started and offline mode is off.</li>
 *   <li><b>A reachability or offline-mode change retests immediately</b>.</li>
 *   <li><b>Tap</b> shows a banner with a plain-words explanation and the
 *       live latency, including the offline note that tickets save and sync.</li>
 * </ul>
 */
public final class ConnectionChip {

    private static final long PING_INTERVAL_MS = 5000L;

    private ConnectionChip() {
    }

    /** Binds the chip, listener and ping loop to {@code activity}. */
    public static <A extends Activity & LifecycleOwner> void bind(final A activity, final ImageView chipView) {
        final TextView latencyView = activity.findViewById(R.id.connectionMs);

        final ConnectionQuality.Listener qualityListener = level -> apply(chipView, latencyView, level);
        final Handler ui = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambdas change the flag. It stops pings from overlapping,
        // and the ping callback clears it.
        final boolean[] pingInFlight = {false};
        final Runnable pingLoop = new Runnable() {
            @Override
            public void run() {
                // Removes any queued copy before re-posting. Without this, the immediate posts
                // from the listeners would stack into several parallel loops.
                ui.removeCallbacks(this);
                // Re-arm at a fixed interval; the ping itself is skipped in offline mode.
                ui.postDelayed(this, PING_INTERVAL_MS);
                if (!OfflineModeManager.isOfflineMode() && !pingInFlight[0]) {
                    pingInFlight[0] = true;
                    ApiClient.ping(activity, result -> pingInFlight[0] = false);
                }
            }
        };

        // Immediate re-test on any reachability change.
        final NetworkMonitor.Listener networkListener = online -> ui.post(pingLoop);
        // Same immediate re-test on an offline-mode flip.
        final OfflineModeManager.Listener offlineListener = online -> ui.post(pingLoop);

        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                // Repaints from the current level first, so the chip never shows a state left over
                // from before the last stop.
                apply(chipView, latencyView, ConnectionQuality.level());
                ConnectionQuality.addListener(qualityListener);
                NetworkMonitor.addListener(networkListener);
                OfflineModeManager.addListener(offlineListener);
                ui.post(pingLoop);
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                ConnectionQuality.removeListener(qualityListener);
                NetworkMonitor.removeListener(networkListener);
                OfflineModeManager.removeListener(offlineListener);
                // Pending loop runs are dropped. A ping already in flight still clears the flag
                // when its callback runs.
                ui.removeCallbacks(pingLoop);
            }
        });

        View.OnClickListener showDetails = v -> {
            final int tier = ConnectionQuality.tier();
            final long latencyMs = ConnectionQuality.latencyMs();
            final String status;
            // A tier of 0 reads differently depending on whether offline mode is on. A tier of -1
            // means no measurement yet.
            if (tier == ConnectionQuality.TIER_OFFLINE && !OfflineModeManager.isOfflineMode()) {
                status = "No internet. Check that Wi-Fi or mobile data is on and has load / internet.";
            } else if (tier == ConnectionQuality.TIER_OFFLINE) {
                status = "Tickets are saved on this phone and sync when the connection is back.";
            } else if (tier == ConnectionQuality.TIER_UNKNOWN) {
                status = "Measuring your internet speed…";
            } else if (tier <= ConnectionQuality.TIER_POOR) {
                status = "Your internet is slow right now. Tickets still work — a slow one is saved and synced later.";
            } else {
                status = "Connected to the internet.";
            }
            // No figure is shown when offline or while the latency is still negative (unmeasured).
            final String measured = (tier == ConnectionQuality.TIER_OFFLINE || latencyMs < 0)
                    ? "" : " Internet responds in about " + latencyMs + " ms.";
            final String linkWord = (tier == ConnectionQuality.TIER_OFFLINE
                    || tier == ConnectionQuality.TIER_UNKNOWN)
                    ? ConnectionQuality.tierLabel(tier)
                    : ConnectionQuality.tierLabel(tier) + " connection";
            StatusBanner.makeText(activity, linkWord + ". " + status + measured, Toast.LENGTH_LONG).show();
        };
        chipView.setOnClickListener(showDetails);
        if (latencyView != null) {
            latencyView.setOnClickListener(showDetails);
        }
    }

    private static void apply(ImageView chipView, TextView latencyView, int level) {
        // Colour, bars and description all follow the current tier.
        final int grade = ConnectionQuality.tier();
        final int color = chipView.getContext().getColor(tierColor(grade));
        // One SignalBarsDrawable is reused across states; only its data and colour change.
        SignalBarsDrawable bars;
        if (chipView.getDrawable() instanceof SignalBarsDrawable) {
            bars = (SignalBarsDrawable) chipView.getDrawable();
        } else {
            bars = new SignalBarsDrawable(chipView.getResources().getDisplayMetrics().density);
        }
        // The measuring tier (-1) is drawn with zero bars. The last argument is true only for tier
        // 0.
        bars.set(Math.max(0, grade), color, grade == ConnectionQuality.TIER_OFFLINE);
        // The drawable is replaced only when a new one was created. A reused one is just updated.
        if (chipView.getDrawable() != bars) {
            chipView.setImageDrawable(bars);
        }

        final long latencyMs = ConnectionQuality.latencyMs();
        // Unmeasured (-1) and offline show no number — a blank beside the chip.
        final boolean showLatency = grade != ConnectionQuality.TIER_OFFLINE && latencyMs >= 0;

        chipView.setContentDescription(ConnectionQuality.tierLabel(grade)
                + (showLatency ? ", " + latencyMs + " ms" : "") + " — tap for details");

        // The connectionMs view may be missing from the layout. The content description is still
        // updated in that case.
        if (latencyView == null) {
            return;
        }
        if (!showLatency) {
            latencyView.setVisibility(View.GONE);
            return;
        }
        latencyView.setText(String.format(Locale.US, "%d ms", latencyMs));
        latencyView.setTextColor(color);
        latencyView.setVisibility(View.VISIBLE);
    }

    /** Status colour from the five-tier vocabulary ({@code -1}/{@code 0} share offline). */
    private static int tierColor(int tier) {
        // Tiers 5 down to 1 map to their own colours. Every other value, including -1 and 0, uses
        // the offline colour.
        switch (tier) {
            case ConnectionQuality.TIER_EXCELLENT:
                return R.color.conn_excellent;
            case ConnectionQuality.TIER_GOOD:
                return R.color.conn_good;
            case ConnectionQuality.TIER_FAIR:
                return R.color.conn_fair;
            case ConnectionQuality.TIER_POOR:
                return R.color.conn_poor;
            case ConnectionQuality.TIER_VERY_POOR:
                return R.color.conn_very_poor;
            case ConnectionQuality.TIER_OFFLINE:
            default:
                return R.color.conn_offline;
        }
    }
}
