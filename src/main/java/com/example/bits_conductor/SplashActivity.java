package com.example.bits_conductor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bumptech.glide.Glide;
import com.example.bits_conductor.api.BrandingRepository;
import com.example.bits_conductor.api.UpdateRepository;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.RouteLineView;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;
import com.example.bits_conductor.ui.update.UpdateActivity;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.TokenStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Branded gate: plays the animated intro, checks for an app update (no login), then either
 * opens the update screen or the app (login / dashboard). The minimum brand hold (~4s) runs inside the
 * animated intro rather than on a static screen before it starts.
 */
public class SplashActivity extends BaseActivity {

    private static final long HANDOFF_DELAY_MS = 250L;
    private static final long MIN_SPLASH_MS = 4000L;
    private static final long INTRO_FAILSAFE_MS = 4500L;
    /**
     * Bound to the main looper so delayed navigation and the failsafe run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Animator> ambient = new ArrayList<>();
    private AnimatorSet intro;
    private long holdUntil = 0L;
    private boolean introDone = false;
    private boolean navigated = false;
    private Runnable afterIntro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to run before super.onCreate and setContentView, or the system
        // splash theme is not handed over correctly.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Let our own window draw in the brand colour so the system splash hands off to the animated intro
        // without a black flash between them.
        getWindow().getDecorView().setBackgroundColor(getColor(R.color.brand_navy));

        // Light system bar icons over the dark brand background.
        View root = getWindow().getDecorView();
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), root);
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // Fade out of the system splash once our intro takes over.
        splashScreen.setOnExitAnimationListener(provider -> provider.getView().animate()
                .alpha(0f).setDuration(220).withEndAction(provider::remove).start());

        // Reveal the branded intro only on a COLD start (no saved state), a rotation/configuration-change
        // restart skips it so the animation never repeats.
        boolean cold = (savedInstanceState == null);

        // Drop an expired session before anything decides "logged in".
        com.example.bits_conductor.util.SessionGuard.releaseIfExpired(this);

        // Read once after the expiry check. Every later branch and callback uses this snapshot.
        boolean loggedIn = TokenStore.isLoggedIn(this);

        // Org logo: show what’s cached immediately (drawn under the intro cover); then refresh in background.
        ImageView logo = findViewById(R.id.splashLogo);
        String cachedLogo = BrandingStore.getLogoUrl(this);
        // The cached logo only loads for a signed-in user. An empty cached URL leaves the layout's
        // default image.
        if (loggedIn && !cachedLogo.isEmpty()) {
            Glide.with(this).load(cachedLogo)
                    .placeholder(R.drawable.perjoda_logo)
                    .error(R.drawable.perjoda_logo)
                    .into(logo);
        }
        if (loggedIn) {
            BrandingRepository.refresh(this);
        }

        // Version + copyright with the current year.
        TextView versionText = findViewById(R.id.splashVersionText);
        versionText.setText("Version 1.1.9.4  \u00b7  \u00a9 "
                + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
                + " Example Transit Group");

        // Animate the intro on a cold start; rotations skip straight to the idle state.
        playIntro(cold);

        final TextView status = findViewById(R.id.splashStatus);
        status.setText("Checking for updates\u2026");

        // Offline: no update check. Skip straight through; the intro finishes ~4s in and the user is routed
        // to the app, which runs against its local data.
        if (!com.example.bits_conductor.offline.OfflineModeManager.isOnline()) {
            status.setText("Offline Mode — using data saved on this phone…");
            // Offline skips the update check entirely. proceedToApp still waits for the intro to
            // finish, so the brand hold is kept.
            proceedToApp(loggedIn);
            return;
        }

        UpdateRepository.check(this, result -> {
            // The check is asynchronous. If the activity is already finishing, neither the
            // UpdateActivity launch nor the proceedToApp route is started.
            if (isFinishing()) return; // user already moved on
            boolean updateAvailable = false;
            if (result.success && result.data != null) {
                org.json.JSONObject d = result.data;
                boolean hasApp = d.optBoolean("has_app", false);
                int latestVc = d.optInt("latest_version_code", 0);
                // An update only counts when the server reports an app and its version code is
                // above the installed one. A missing field defaults to false or 0, which means no update.
                updateAvailable = hasApp && latestVc > UpdateRepository.installedVersionCode(this);
                if (updateAvailable) {
                    startActivity(new Intent(this, UpdateActivity.class)
                            .putExtra("latest_version", d.optString("latest_version", ""))
                            .putExtra("download_url", d.optString("download_url", ""))
                            .putExtra("update_required", d.optBoolean("update_required", false))
                            .putExtra("release_notes", d.optString("release_notes", "")));
                    // The splash is finished so back from the update screen does not return to it.
                    finish();
                    return;
                }
            }
            // Up to date. If a session exists, continue to the dashboard, never re-show login on a normal tap.
            if (loggedIn) {
                status.setText("Opening your dashboard…");
                proceedToApp(true);
            } else {
                // Not logged in: prefetch the login screen's data, showing its progress, then open sign-in.
                com.example.bits_conductor.api.LoginPrefetch.run(this,
                        status::setText,
                        () -> {
                            if (isFinishing()) return;
                            status.setText("Opening sign-in…");
                            proceedToApp(false);
                        });
            }
        });
    }

    /** Sign-in when signed out, else the home screen of the role. */
    public static Class<?> destination(Context context, boolean loggedIn) {
        return !loggedIn ? LoginActivity.class
                : (TokenStore.isTerminalDispatcher(context) ? TerminalDispatcherActivity.class : DashboardActivity.class);
    }

    /** Routes to the app, but only once the intro has finished and the minimum brand hold has passed. */
    private void proceedToApp(boolean loggedIn) {
        if (!introDone) {
            // Only the latest pending route is kept. A second call before the intro ends replaces
            // the first instead of queuing a second navigation.
            afterIntro = () -> proceedToApp(loggedIn);
            return;
        }
        // Navigation waits for whichever is longer: the 250ms handoff or what is left of the 4s
        // hold. The longest intro step ends at 1250+2600 = 3850ms, so that leaves about 150ms, and
        // the 250ms floor wins. When the intro is skipped, holdUntil stays 0, the difference is
        // negative, and the wait is 250ms.
        long wait = Math.max(HANDOFF_DELAY_MS, holdUntil - SystemClock.uptimeMillis());
        handler.postDelayed(() -> {
            // Both the intro end listener and the failsafe can call finishIntro. This flag,
            // checked on the main thread, makes sure only one destination is ever started.
            if (navigated || isFinishing() || isDestroyed()) return; // navigate at most once
            navigated = true;
            // The terminal dispatcher role is only checked for a signed-in user. Everyone else
            // goes to login.
            startActivity(new Intent(this, destination(this, loggedIn)));
            finish();
            // Crossfade into the destination.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }, wait);
    }

    // =====================================================================
    // Intro animation
    // =====================================================================

    /**
     * Plays the opening reveal (cover fade → ambient glow → route line draw → logo halo →
     * logo focus → title/eyebrow/tricolor/subtitle reveal → route travel → footer → idle ambience), or,
     * for a rotation restart or with animations disabled, hides the cover and settles straight into the idle state.
     */
    private void playIntro(boolean cold) {
        View cover = findViewById(R.id.splashIntro);
        RouteLineView route = findViewById(R.id.splashRoute);

        // On this path finishIntro runs before any proceedToApp call, so routing later goes
        // straight to the 250ms handoff.
        if (!cold || animationsOff()) {
            // No replay on rotation, and respect the system "Remove animations" setting: hide the cover,
            // show the fully drawn route and go idle.
            cover.setVisibility(View.GONE);
            route.setDrawProgress(1f);
            // No ambient animators are started here, so a restarted or no-animation splash stays
            // still.
            finishIntro();
            return;
        }

        final float dp = getResources().getDisplayMetrics().density;
        final Interpolator brandCurve = new PathInterpolator(0.2f, 0f, 0f, 1f);
        final Interpolator standardCurve = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

        final List<Animator> anims = new ArrayList<>();

        // 0-450ms, cover dissolves, revealing the layer beneath.
        ObjectAnimator coverFade = ObjectAnimator.ofFloat(cover, View.ALPHA, 1f, 0f);
        // The cover is set GONE at the end so the fully transparent layer is no longer drawn over
        // the content.
        coverFade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { cover.setVisibility(View.GONE); }
        });
        anims.add(timed(coverFade, 0, 450, standardCurve));

        // 0-1000ms, top + bottom ambient glows grow from 90% to full size while fading in.
        int[] glowIds = {R.id.splashGlowTop, R.id.splashGlowBottom};
        for (int id : glowIds) {
            View glow = findViewById(id);
            glow.setAlpha(0f);
            glow.setScaleX(0.9f);
            glow.setScaleY(0.9f);
            anims.add(timed(ObjectAnimator.ofPropertyValuesHolder(glow,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f)), 0, 1000, brandCurve));
        }

        // 100-1100ms, route path draws itself (RouteLineView.setDrawProgress).
        ValueAnimator drawLine = ValueAnimator.ofFloat(0f, 1f);
        drawLine.addUpdateListener(a -> route.setDrawProgress((float) a.getAnimatedValue()));
        anims.add(timed(drawLine, 100, 1000, brandCurve));

        // 300-1500ms, logo halo grows into place while fading in.
        View halo = findViewById(R.id.splashLogoHalo);
        halo.setAlpha(0f);
        halo.setScaleX(0.5f);
        halo.setScaleY(0.5f);
        anims.add(timed(ObjectAnimator.ofPropertyValuesHolder(halo,
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f)), 300, 1200, brandCurve));

        // 400-1300ms, logo arrives: scale 0.86->1.0, rise 14dp, focus up from a blurred state (API 31+).
        View logo = findViewById(R.id.splashLogo);
        logo.setAlpha(0f);
        logo.setScaleX(0.86f);
        logo.setScaleY(0.86f);
        // 14dp is converted to pixels, e.g. 14 × 3.0 density = 42px.
        logo.setTranslationY(14f * dp);
        anims.add(timed(ObjectAnimator.ofFloat(logo, View.ALPHA, 1f), 400, 600, standardCurve));
        anims.add(timed(ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f)), 400, 900, new OvershootInterpolator(0.7f)));
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            ValueAnimator logoFocus = ValueAnimator.ofFloat(18f * dp, 0f);
            logoFocus.addUpdateListener(a -> {
                float radius = (float) a.getAnimatedValue();
                // The effect is cleared near zero radius instead of setting a tiny blur, so the
                // logo ends with no render effect at all.
                logo.setRenderEffect(radius < 0.5f ? null
                        : android.graphics.RenderEffect.createBlurEffect(radius, radius, android.graphics.Shader.TileMode.DECAL));
            });
            anims.add(timed(logoFocus, 400, 800, brandCurve));
        }

        // From 1000ms, title, eyebrow, tricolor dash, subtitle reveal at 90ms stagger, upward + fade.
        int[] revealIds = {R.id.splashTitle, R.id.splashEyebrow, R.id.splashTricolor, R.id.splashSubtitle};
        for (int i = 0; i < revealIds.length; i++) {
            View v = findViewById(revealIds[i]);
            v.setAlpha(0f);
            v.setTranslationY(14f * dp);
            if (revealIds[i] == R.id.splashTricolor) {
                v.setScaleX(0f); // grows as a dash, not rises
            }
            anims.add(timed(ObjectAnimator.ofPropertyValuesHolder(v,
                    PropertyValuesHolder.ofFloat(View.ALPHA, 1f),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f)), 1000 + i * 90L, 620, brandCurve));
        }
        TextView title = findViewById(R.id.splashTitle);
        float titleLetterSpacing = title.getLetterSpacing();
        // Title tracking starts 0.30em wider than the layout value and tightens back to exactly
        // that value.
        anims.add(timed(ObjectAnimator.ofFloat(title, "letterSpacing", titleLetterSpacing + 0.30f, titleLetterSpacing),
                1000, 1100, brandCurve));

        // 1250-3850ms, the travel marker runs along the route once, up to RouteLineView.travelEnd().
        ValueAnimator traveling = ValueAnimator.ofFloat(0f, RouteLineView.travelEnd());
        traveling.addUpdateListener(a -> route.setTravelProgress((float) a.getAnimatedValue()));
        anims.add(timed(traveling, 1250, 2600, standardCurve));

        // 1600-2100ms, footer fades in.
        View footer = findViewById(R.id.splashFooter);
        footer.setAlpha(0f);
        anims.add(timed(ObjectAnimator.ofFloat(footer, View.ALPHA, 1f), 1600, 500, standardCurve));

        // Hold, then settle into the ambient state only once the whole intro has finished.
        holdUntil = SystemClock.uptimeMillis() + MIN_SPLASH_MS;
        intro = new AnimatorSet();
        intro.playTogether(anims);
        intro.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                startAmbient(route, halo, dp);
                finishIntro();
            }
        });
        intro.start();
        // Failsafe: if the intro never reports its end, never strand the user on the splash.
        handler.postDelayed(this::finishIntro, INTRO_FAILSAFE_MS);
    }

    /** Idle ambience that keeps the screen alive at rest after the intro. */
    private void startAmbient(RouteLineView route, View halo, float dp) {
        ObjectAnimator breathe = ObjectAnimator.ofPropertyValuesHolder(halo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.75f));
        breathe.setDuration(2200);
        breathe.setRepeatCount(ValueAnimator.INFINITE);
        breathe.setRepeatMode(ValueAnimator.REVERSE);
        breathe.setInterpolator(new AccelerateDecelerateInterpolator());

        // A very slow top-glow drift, barely perceptible, just enough to keep the backdrop from feeling
        // frozen.
        ObjectAnimator drift = ObjectAnimator.ofPropertyValuesHolder(
                findViewById(R.id.splashGlowTop),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -14f * dp),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, 10f * dp));
        drift.setDuration(4200);
        drift.setRepeatCount(ValueAnimator.INFINITE);
        drift.setRepeatMode(ValueAnimator.REVERSE);
        drift.setInterpolator(new AccelerateDecelerateInterpolator());

        // Repeating travel pass along the route after a short delay.
        float traveled = RouteLineView.travelEnd();
        // The animator runs linearly from 0 to 1.5× travelEnd over 4200ms. The first two thirds
        // (2800ms) is the eased pass; the last 1400ms holds the marker at the end.
        ValueAnimator loopTravel = ValueAnimator.ofFloat(0f, traveled * 1.5f); // the range past travelEnd holds
                                                                               // the marker at the end between passes
        loopTravel.setStartDelay(500);
        loopTravel.setDuration(4200);
        loopTravel.setRepeatCount(ValueAnimator.INFINITE);
        loopTravel.setInterpolator(new LinearInterpolator());
        final Interpolator comet = new PathInterpolator(0.4f, 0f, 0.2f, 1f);

        loopTravel.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            // p is rescaled to 0..1 over the pass so comet easing applies to the whole run, then
            // mapped back to 0..travelEnd.
            route.setTravelProgress(p < traveled ? traveled * comet.getInterpolation(p / traveled) : traveled);
        });

        // Kept in a list because these repeat forever and must be cancelled in onDestroy.
        for (Animator a : new Animator[] {breathe, drift, loopTravel}) {
            ambient.add(a);
            a.start();
        }
    }

    /** Sets a start delay + duration + interpolator, then returns the same animator for {@code playTogether}. */
    private static Animator timed(Animator a, long delay, long duration, Interpolator interp) {
        a.setStartDelay(delay);
        a.setDuration(duration);
        a.setInterpolator(interp);
        return a;
    }

    /** Marks the intro finished (idempotent) and runs any navigation that was waiting on it. */
    private void finishIntro() {
        if (introDone) return;
        introDone = true;
        if (afterIntro != null) {
            Runnable next = afterIntro;
            afterIntro = null;
            next.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending navigation post and the intro failsafe, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        // Listeners are removed before cancelling because cancel still delivers onAnimationEnd.
        // Otherwise that would start ambient animators and run navigation on a destroyed activity.
        if (intro != null) { intro.removeAllListeners(); intro.cancel(); }
        for (Animator a : ambient) a.cancel();
        ambient.clear();
        super.onDestroy();
    }

    /** True when the system "Remove animations" / animator-duration-scale is 0 (e.g. accessibility setting). */
    private boolean animationsOff() {
        // A missing setting reads as 1, meaning animations are on. Only an exact 0 skips the
        // intro.
        return Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }
}
