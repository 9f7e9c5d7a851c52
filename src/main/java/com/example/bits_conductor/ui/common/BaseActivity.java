package com.example.bits_conductor.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.example.bits_conductor.R;
import com.example.bits_conductor.api.BrandingRepository;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.ThemeSettingsStore;

/**
 * Base for every Conductor screen. It pins the font scale and display density so the app looks
 * the same regardless of the phone's display settings, switches the status + navigation bars
 * light/dark to follow the current theme, draws a watermark behind each opaque screen, shows the
 * organization logo in the standard page header, shows an offline-mode banner on screens that
 * include one, and shows a toast whenever offline mode is switched on or off.
 *
 * <p>Any screen can additionally render modally: return {@code true} from
 * {@link #presentAsSheet()} and {@link #setContentView} puts the child into a bottom sheet
 * over a darkened, tappable scrim (tap outside to dismiss).
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The pinned configuration has to reach super before any resources are built from this
        // context. Applying it later would leave the system font scale and density in effect.
        super.attachBaseContext(lockToAppDesign(base));
    }

    /**
     * Pins the font scale to 1 and, when the current density differs from the stable device
     * density, resets {@code densityDpi} to the stable density and rescales the screen dp sizes
     * to match. Returns {@code base} unchanged when neither differs.
     */
    public static Context lockToAppDesign(Context base) {
        Configuration current = base.getResources().getConfiguration();
        int stableDensity = DisplayMetrics.DENSITY_DEVICE_STABLE;

        boolean fontChanged = current.fontScale != 1.0f;
        // A stable density of 0 or less is treated as unknown and leaves density untouched. This
        // also keeps the ratio below from dividing by zero.
        boolean densityChanged = stableDensity > 0 && current.densityDpi != stableDensity;

        if (!fontChanged && !densityChanged) {
            // Returning base itself avoids building a configuration context when nothing needs
            // pinning.
            return base;
        }
        Configuration target = new Configuration(current);
        target.fontScale = 1.0f;
        if (densityChanged) {
            // Example: 480 dpi current against 420 stable gives a ratio of about 1.143, so a
            // 360dp-wide screen becomes about 411dp once 420 dpi is forced.
            float ratio = (float) current.densityDpi / stableDensity;
            target.densityDpi = stableDensity;
            // Keep the dp sizes consistent with the forced density.
            target.screenWidthDp = Math.round(current.screenWidthDp * ratio);
            target.screenHeightDp = Math.round(current.screenHeightDp * ratio);
            target.smallestScreenWidthDp = Math.round(current.smallestScreenWidthDp * ratio);
        }
        return base.createConfigurationContext(target);
    }

    private boolean sheetClosing; // guards repeat tap-dismiss while the animate-out runs
    private View sheetPanel;      // the card, animated open/closed; non-null == sheet mode
    private View sheetScrim;      // fades with the panel

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opt this screen into edge-to-edge so the status/navigation bars follow the phone Theme
        // instead of staying force-light. Align them with the current mode.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        applySystemBarAppearance();
        applyWatermark();
        // Start the shared network and offline-mode monitors.
        NetworkMonitor.start(this);
        OfflineModeManager.start(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBarAppearance(); // if the user switched Theme in place, re-align the bars
    }

    private void applySystemBarAppearance() {
        // uiMode also carries the UI mode type bits, so only the night bits are compared.
        int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean dark = mode == Configuration.UI_MODE_NIGHT_YES;
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(!dark); // dark icons on a light bar, light icons on a dark bar
        controller.setAppearanceLightNavigationBars(!dark);
    }

    /**
     * Paints the brand watermark as the window background. Skipped on translucent windows,
     * where painting an opaque background would hide what is behind them.
     */
    private void applyWatermark() {
        TypedArray a = obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        if (translucent) {
            return;
        }
        getWindow().setBackgroundDrawable(new WatermarkDrawable(this));
    }

    @Override
    public void setContentView(int layoutResID) {
        if (presentAsSheet()) {
            // Inflate without a parent so the child can be wrapped into the sheet.
            setContentView(getLayoutInflater().inflate(layoutResID, null));
            // The View overload already applies insets, logo, banner and toast, so returning here
            // keeps them from running twice.
            return;
        }
        super.setContentView(layoutResID);
        applySystemBarInsets();
        applyHeaderLogo();
        applyOfflineBanner();
        applyOfflineToast();
    }

    @Override
    public void setContentView(View view) {
        // In sheet mode the wrapper becomes the content root, and the apply steps below find the
        // child's views through it.
        super.setContentView(presentAsSheet() ? wrapAsSheet(view) : view);
        applySystemBarInsets();
        applyHeaderLogo();
        applyOfflineBanner();
        applyOfflineToast();
    }

    // Keeps the offline-mode banner of this screen in sync with OfflineModeManager.
    private OfflineModeManager.Listener offlineBannerListener;
    // Shows a toast on this screen whenever offline mode is switched on or off.
    private OfflineModeManager.Listener offlineToastListener;

    /**
     * Shows the offline-mode banner on any screen that includes {@code offlineBanner} and keeps
     * it in sync with {@link OfflineModeManager}. No-op on screens without the include.
     *
     * <p>Renderer hooks: override {@link #offlineBannerText()} to change the copy and
     * {@link #onOfflineBannerChanged(boolean)} to react when offline mode flips.
     */
    private void applyOfflineBanner() {
        View banner = findViewById(R.id.offlineBanner);
        if (banner == null) {
            return;
        }
        TextView bannerLabel = findViewById(R.id.offlineBannerLabel);
        // The banner and the hook are set to the current mode here, before any change arrives.
        banner.setVisibility(OfflineModeManager.isOnline() ? View.GONE : View.VISIBLE);
        if (bannerLabel != null) {
            bannerLabel.setText(offlineBannerText());
        }
        onOfflineBannerChanged(OfflineModeManager.isOnline());
        // Re-bind the listener for this screen's banner (re-entered screens replace the old one).
        if (offlineBannerListener != null) {
            OfflineModeManager.removeListener(offlineBannerListener);
        }
        // The listener holds this screen's banner and label views. onDestroy removes it so the
        // manager stops calling into a destroyed screen.
        offlineBannerListener = online -> {
            banner.setVisibility(online ? View.GONE : View.VISIBLE);
            if (bannerLabel != null) {
                bannerLabel.setText(offlineBannerText());
            }
            onOfflineBannerChanged(online);
        };
        OfflineModeManager.addListener(offlineBannerListener);
    }

    private void applyOfflineToast() {
        if (offlineToastListener != null) {
            OfflineModeManager.removeListener(offlineToastListener);
        }
        offlineToastListener = online -> {
            // Only show the status toast while this screen is in front.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                StatusBanner.makeText(this,
                        online
                                ? "Offline Mode turned off — syncing your offline tickets now."
                                : offlineToastText(),
                        Toast.LENGTH_LONG).show();
            }
        };
        OfflineModeManager.addListener(offlineToastListener);
    }

    /**
     * Copy shown in the offline-mode banner while offline mode is on. Subclasses may override
     * to tailor the wording to their screen.
     */
    protected String offlineBannerText() {
        return "Offline Mode on (Settings) — tickets save on this phone and sync when you turn it off.";
    }

    /**
     * Copy shown in the toast when offline mode is switched on. Subclasses may override to
     * tailor the wording to their screen.
     */
    protected String offlineToastText() {
        return "Offline Mode is on — tickets will save locally until you turn it off in Settings.";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply the stored theme settings each time the screen comes to the front.
        ThemeSettingsStore.apply(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners reference this activity. Removing them keeps OfflineModeManager from
        // holding it after destruction.
        if (offlineBannerListener != null) {
            OfflineModeManager.removeListener(offlineBannerListener);
            offlineBannerListener = null;
        }
        if (offlineToastListener != null) {
            OfflineModeManager.removeListener(offlineToastListener);
            offlineToastListener = null;
        }
    }

    private void applySystemBarInsets() {
        final View content = findViewById(android.R.id.content);
        // Setting a listener replaces the previous one, so calling setContentView again does not
        // stack listeners on the content frame.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int bottom = bars.bottom;
            if (liftAboveKeyboard()) {
                // Keyboard open → lift the content by the taller inset; keyboard closed → no-op.
                bottom = Math.max(bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            }
            // sheetPanel is non-null only after wrapAsSheet has built the sheet.
            if (sheetPanel != null) {
                // Sheet mode: the card pins to the bottom; left/right insets keep the side
                // margins clear, and the card's bottom padding keeps its content above the
                // navigation bar while its fill runs behind it.
                view.setPadding(bars.left, 0, bars.right, 0);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) sheetPanel.getLayoutParams();
                // Keep a scrim band below the status bar as a tappable dismiss target.
                lp.topMargin = bars.top + Math.round(getResources().getDisplayMetrics().density * 48);
                sheetPanel.setLayoutParams(lp);
                sheetPanel.setPadding(0, 0, 0, bottom);
                // The insets are returned unconsumed, so child views can still read them.
                return insets;
            }
            // Normal mode pads the content by the bars, and by the keyboard too when lifting is
            // on.
            view.setPadding(bars.left, bars.top, bars.right, bottom);
            return insets;
        });
    }

    /**
     * Builds the sheet chrome around {@code child}: a full-screen tappable scrim with the card
     * pinned to the bottom edge. Tapping the scrim dispatches a back press, which routes through
     * the screen's existing close logic.
     */
    private View wrapAsSheet(View child) {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);

        sheetScrim = new View(this);
        sheetScrim.setBackgroundColor(0x80000000); // ~50% dim
        sheetScrim.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // The scrim is only a tap-to-dismiss region; keep it out of accessibility.
        sheetScrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(sheetScrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(getColor(R.color.bits_bg));
        // The scrim sits underneath; swallow taps on the card so they never reach it.
        card.setClickable(true);
        // Round only the top corners: the outline extends past the bottom edge by the radius,
        // so the bottom corners stay square.
        float radius = 20 * density;
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight() + Math.round(radius), radius);
            }
        });
        card.setClipToOutline(true);
        card.addView(child, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // This margin only holds until the insets listener replaces it with the status bar height
        // plus 48dp.
        cardLp.topMargin = Math.round(density * 48); // visible scrim band = tap-to-dismiss
        root.addView(card, cardLp);

        sheetPanel = card;
        // The scrim starts transparent so it can fade in with the card.
        sheetScrim.setAlpha(0f);
        // The pre-draw hook fires only after layout (panel height known) and before the first
        // frame paints, so the card starts fully off-screen, then animates up with a decelerate
        // ease while the scrim dims in behind it.
        card.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so the entrance runs once, not on every later
                // draw.
                card.getViewTreeObserver().removeOnPreDrawListener(this);
                card.setTranslationY(card.getHeight());
                card.animate().translationY(0f)
                        .setDuration(250L)
                        .setInterpolator(new DecelerateInterpolator())
                        .start();
                sheetScrim.animate().alpha(1f)
                        .setDuration(250L)
                        .start();
                // Returning true lets this first frame draw, already offset by the card's height.
                return true;
            }
        });
        return root;
    }

    /**
     * In sheet mode, closing animates the card down (and fades the scrim) before the real
     * {@code finish()} runs. {@link #sheetClosing} absorbs repeat calls while that runs.
     */
    @Override
    public void finish() {
        // super.finish() runs at once when there is no sheet, when a close is already under way,
        // or before the card is laid out and has no height to slide by.
        if (sheetPanel == null || sheetClosing || !sheetPanel.isLaidOut()) {
            super.finish();
            return;
        }
        // The flag is set before the animation starts, so a finish() call during the slide takes
        // the branch above.
        sheetClosing = true;
        sheetScrim.animate().alpha(0f)
                .setDuration(200L)
                .start();
        // The end action calls the platform finish directly, because calling finish() would
        // re-enter this override.
        sheetPanel.animate().translationY(sheetPanel.getHeight())
                .setDuration(200L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> BaseActivity.super.finish())
                .start();
    }

    /**
     * Paints the organization logo into any screen that includes {@code orgLogo}. It renders
     * the logo URL stored in {@link BrandingStore}, then refreshes the branding in the background
     * and re-renders when that completes.
     */
    private void applyHeaderLogo() {
        ImageView orgLogo = findViewById(R.id.orgLogo);
        if (orgLogo == null) {
            return;
        }
        renderHeaderLogo(orgLogo);
        // The stored URL renders first, so a known logo shows without waiting for the refresh.
        BrandingRepository.refresh(this, () -> renderHeaderLogo(orgLogo));
    }

    private void renderHeaderLogo(ImageView orgLogo) {
        String logoUrl = BrandingStore.getLogoUrl(this);
        // An empty URL leaves the logo view's visibility as the layout set it.
        if (!logoUrl.isEmpty()) {
            orgLogo.setVisibility(View.VISIBLE);
            // Glide.with(this) ties the load to this activity's lifecycle.
            Glide.with(this).load(logoUrl).circleCrop().into(orgLogo);
        }
    }

    /** True when the screen's body must move up while the soft keyboard is open. */
    protected boolean liftAboveKeyboard() {
        return false;
    }

    /**
     * Whether this screen presents as a modal bottom sheet: the child layout is wrapped in a
     * darkened, dismiss-on-tap-outside container and rises from the bottom edge. Opt-in — the
     * default is false.
     */
    protected boolean presentAsSheet() {
        return false;
    }

    /**
     * This screen's reaction to offline-mode changes (initial apply when the banner is laid
     * out, then every toggle). Default: nothing.
     */
    protected void onOfflineBannerChanged(boolean online) {
    }
}
