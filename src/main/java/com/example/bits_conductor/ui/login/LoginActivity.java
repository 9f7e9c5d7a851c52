package com.example.bits_conductor.ui.login;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.api.BrandingRepository;
import com.example.bits_conductor.api.LoginPrefetch;
import com.example.bits_conductor.offline.OfflineCacheWarmer;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.PickCardAdapter;
import com.example.bits_conductor.ui.common.PickItem;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.OfflineSession;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stepped login: conductor (searchable) → 4-digit app PIN → bus → driver, then {@code pinLogin}.
 * Every selection is re-verified before signing in.
 * <p>
 * Without a connection, {@link #verifyPinOffline()} checks the PIN against credentials saved on
 * this device ({@link OfflinePinStore}) and the bus/driver lists come from saved copies;
 * {@link #finishOfflineLogin()} then begins an {@link OfflineSession} and starts the dashboard
 * in Offline Mode with no server call at all.
 * <p>
 * A terminal-dispatcher mode picks a dispatcher account and PIN instead.
 */
public class LoginActivity extends BaseActivity {

    /** Intent extra: start directly in terminal-dispatcher mode. */
    public static final String EXTRA_DISPATCHER_MODE = "dispatcher_mode";

    /** Conductor-list size above which the search field is shown. */
    private static final int SEARCH_THRESHOLD = 8;
    // Conductor stepper positions.
    private static final int STEP_CONDUCTOR = 0;
    private static final int STEP_PIN = 1;
    private static final int STEP_BUS = 2;
    private static final int STEP_DRIVER = 3;
    private static final int STEP_COUNT = 4;
    /** A failed check that keeps the current step. */
    private static final int STAY = -1;

    /** How far the brand band extends below the card's top edge. */
    private static final int BRAND_BAND_OVERLAP_DP = 12;

    /** Minimum height of the pick-list card. */
    private static final int PICK_LIST_MIN_DP = 140;
    /** Minimum size of a fitted PIN key. */
    private static final int PIN_KEY_MIN_DP = 48;
    /** Key↔key gap as a fraction of key height. */
    private static final float PIN_GAP_RATIO = 0.1875f;
    /** Digit size as a fraction of key height. */
    private static final float PIN_TEXT_RATIO = 0.4375f;
    /**
     * Minimum time, in ms, that each verification label stays on the loader.
     */
    private static final long VERIFY_STEP_MS = 1000L;
    private View accountRow;               // "Signing in as …" chip (gone on step 0)
    private ImageButton backButton;
    private TextView stepIndicator;        // "STEP n OF m"
    private LinearProgressIndicator stepProgress;
    private TextView stepTitle, stepSubtitle;
    private View errorAlert;
    private TextView errorText;            // also carries the cooldown countdown
    private RecyclerView pickList;
    private TextView emptyText;
    private View pickListWrap;             // the list card — fit loop sizes its height to the screen
    private View pinSection;
    private BrandLoaderView loader;
    private PickCardAdapter pickAdapter;

    /** Conductor-only search input shown only when conductor cards exceed {@link #SEARCH_THRESHOLD}. */
    private TextInputLayout searchLayout;
    private TextInputEditText searchInput;

    private MaterialButton dispatcherSignInButton;
    private final List<PickItem> dispatcherItems = new ArrayList<>();
    private boolean dispatcherMode = false;
    private boolean dispatchersLoaded = false;
    private String selectedDispatcherId = "";
    private String selectedDispatcherName = "";

    /**
     * One dot per PIN digit; the 4-digit PIN length matches this array.
     */
    private final View[] pinDots = new View[4];

    /** Current stepper position — a conductor uses 0..3, a dispatcher only 0..1. */
    private int step = STEP_CONDUCTOR;
    private boolean busy = false;

    private final List<PickItem> conductorItems = new ArrayList<>();
    private final List<PickItem> busItems = new ArrayList<>();
    private final List<PickItem> driverItems = new ArrayList<>();
    private boolean conductorsLoaded = false;
    private boolean busesLoaded = false;
    private boolean driversLoaded = false;

    /** True when the PIN was checked on this phone and the flow uses saved lists (offline sign-in). */
    private boolean offlineSignIn = false;

    // Selections carried forward into the final pinLogin call.
    private String selectedConductorId = "";
    private String selectedConductorName = "";
    private String selectedBusId = "";
    private String selectedBusNumber = "";
    private String selectedDriverId = "";
    private String selectedDriverName = "";
    private final StringBuilder pin = new StringBuilder();
    private boolean pinVerified = false;

    /** verifyPin payload captured by the online PIN recheck during verification. */
    private JSONObject verifiedOnServer;

    /** Wrong-PIN cooldown state (ticked down once a second; drives the countdown text). */
    private int pinCooldownSeconds = 0;
    private final Handler pinCooldownHandler = new Handler(Looper.getMainLooper());
    private final Runnable pinCooldownTick = new Runnable() {
        @Override
        public void run() {
            // Decrements before checking, so a 60-second cooldown shows 59 after the first tick
            // and clears on the 60th. Clearing also restores the keypad alpha and the normal dot
            // tint.
            pinCooldownSeconds--;
            if (pinCooldownSeconds <= 0) {
                pinCooldownSeconds = 0;
                errorAlert.setVisibility(View.GONE);
                setWrongPinState(false);
                pinSection.setAlpha(1f);
                return;
            }
            showError(cooldownText(pinCooldownSeconds));
            pinCooldownHandler.postDelayed(this, 1000);
        }
    };
    private final Handler verifyHandler = new Handler(Looper.getMainLooper());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        backButton = findViewById(R.id.loginBackButton);
        stepIndicator = findViewById(R.id.loginStepIndicator);
        stepTitle = findViewById(R.id.loginStepTitle);
        stepSubtitle = findViewById(R.id.loginStepSubtitle);
        errorAlert = findViewById(R.id.errorAlert);
        errorText = findViewById(R.id.errorText);
        emptyText = findViewById(R.id.loginPickEmptyText);
        pickListWrap = findViewById(R.id.loginPickListWrap);
        pickList = findViewById(R.id.loginPickList);
        pinSection = findViewById(R.id.loginPinSection);
        loader = BrandLoaderView.attach(this, null, null);

        pinDots[0] = findViewById(R.id.pinDot1);
        pinDots[1] = findViewById(R.id.pinDot2);
        pinDots[2] = findViewById(R.id.pinDot3);
        pinDots[3] = findViewById(R.id.pinDot4);

        // The initials tile appears only when a step enables it (conductor cards).
        pickAdapter = new PickCardAdapter((item, position) -> onPick(item), true);

        // Search field: shown only when the conductor list exceeds the threshold.
        searchLayout = findViewById(R.id.loginSearchLayout);
        searchInput = findViewById(R.id.loginSearchInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (step == STEP_CONDUCTOR) applyConductorFilter();
            }
        });
        pickList.setLayoutManager(new LinearLayoutManager(this));
        pickList.setAdapter(pickAdapter);

        backButton.setOnClickListener(v -> goBack());

        wirePinKey(R.id.pinKey1, "1");
        wirePinKey(R.id.pinKey2, "2");
        wirePinKey(R.id.pinKey3, "3");
        wirePinKey(R.id.pinKey4, "4");
        wirePinKey(R.id.pinKey5, "5");
        wirePinKey(R.id.pinKey6, "6");
        wirePinKey(R.id.pinKey7, "7");
        wirePinKey(R.id.pinKey8, "8");
        wirePinKey(R.id.pinKey9, "9");
        wirePinKey(R.id.pinKey0, "0");
        findViewById(R.id.pinKeyBackspace).setOnClickListener(v -> onBackspace());

        dispatcherSignInButton = findViewById(R.id.dispatcherSignInButton);
        dispatcherSignInButton.setOnClickListener(v -> setDispatcherMode(!dispatcherMode));

        // Account chip — "Change" returns to the conductor picker.
        stepProgress = findViewById(R.id.loginStepProgress);
        accountRow = findViewById(R.id.loginAccountRow);
        findViewById(R.id.loginAccountChange).setOnClickListener(v -> { if (!busy) goToStep(STEP_CONDUCTOR); });

        // Brand identity: organization name, and the version in the footer.
        renderOrgName();
        BrandingRepository.refresh(this, this::renderOrgName);
        ((TextView) findViewById(R.id.loginFooterText))
                .setText("BITS Conductor · v1.1.9.4");

        // Fit the brand band, the conductor list and the PIN keypad to the available height
        // whenever the layout changes.
        findViewById(R.id.loginColumn).addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> {
                    fitBrandBand();
                    fitPickList();
                    fitPinPad();
                });
        findViewById(R.id.loginScroll).addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> {
                    // Reacts only when the scroll viewport changes size, such as when the keyboard
                    // opens; a pure move is ignored. The brand band isn't refitted from here.
                    if (b - t != ob - ot || r - l != or - ol) {
                        fitPickList();
                        fitPinPad();
                    }
                });

        // Dispatcher mode loads only its own list; the conductor list isn't fetched on this path.
        if (getIntent().getBooleanExtra(EXTRA_DISPATCHER_MODE, false)) {
            setDispatcherMode(true);
            return;
        }

        // Conductor flow: the conductor step shows right away and loads its list.
        goToStep(STEP_CONDUCTOR);
        loadConductors();
    }

    private void wirePinKey(int id, String digit) {
        findViewById(id).setOnClickListener(v -> onDigit(digit));
    }

    /**
     * Stretches the conductor-list card to fill the free height of the scroll viewport, never
     * below {@link #PICK_LIST_MIN_DP}. The new height is applied only when it differs by more
     * than a pixel, so repeated layout passes converge.
     */
    private void fitPickList() {
        if (pickListWrap == null || pickListWrap.getVisibility() != View.VISIBLE) return;
        View scroll = findViewById(R.id.loginScroll);
        View column = findViewById(R.id.loginColumn);
        int available = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        int listHeight = pickListWrap.getHeight();
        if (available <= 0 || listHeight <= 0) return;
        // Everything in the column except the list card. Example: an 800 px viewport, a 900 px
        // column and a 300 px card leave 600 px for the others, so the card is fitted to 200 px.
        // The 140 dp floor (280 px at density 2) raises that to 280 px.
        int othersHeight = column.getHeight() - listHeight;
        int fitted = Math.max(Math.round(getResources().getDisplayMetrics().density * PICK_LIST_MIN_DP),
                available - othersHeight);
        ViewGroup.LayoutParams lp = pickListWrap.getLayoutParams();
        if (Math.abs(lp.height - fitted) > 1) {
            lp.height = fitted;
            // Posted rather than applied now, so the new height lands after the current layout
            // pass.
            pickListWrap.post(() -> pickListWrap.setLayoutParams(lp));
        }
    }

    /** Sizes the brand band so it reaches {@link #BRAND_BAND_OVERLAP_DP} below the card's top,
     *  using the measured card position. */
    private void fitBrandBand() {
        View band = findViewById(R.id.loginBrandBand);
        View column = findViewById(R.id.loginColumn);
        View card = findViewById(R.id.loginCard);
        // A card top of 0 or less means the card hasn't been placed yet, so nothing is sized from
        // it.
        if (band == null || card.getTop() <= 0) return;
        // Column offset plus card offset, plus the overlap. Example: a column at 40 px, a card at
        // 200 px and 12 dp at density 2 give 40 + 200 + 24 = 264 px.
        int fitted = column.getTop() + card.getTop()
                + Math.round(getResources().getDisplayMetrics().density * BRAND_BAND_OVERLAP_DP);
        ViewGroup.LayoutParams lp = band.getLayoutParams();
        if (Math.abs(lp.height - fitted) > 1) {
            lp.height = fitted;
            band.post(() -> band.setLayoutParams(lp));
        }
    }

    /**
     * Sizes the PIN keypad keys to the free height and width, capped at {@code pin_key_height}
     * and floored at {@link #PIN_KEY_MIN_DP}. Keys stay square, and gaps and digit size scale
     * with the key size.
     */
    private void fitPinPad() {
        if (pinSection == null || pinSection.getVisibility() != View.VISIBLE) return;
        // Expects child 0 above the four key rows at children 1..4. A section with fewer children
        // keeps its layout as is.
        if (((ViewGroup) pinSection).getChildCount() < 5) return;
        View scroll = findViewById(R.id.loginScroll);
        View column = findViewById(R.id.loginColumn);
        View anyKey = findViewById(R.id.pinKey1);
        int available = scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom();
        int pinWidth = pinSection.getWidth();
        int key = anyKey.getHeight();
        if (available <= 0 || pinWidth <= 0 || key <= 0) return;
        // Keypad height in key units is 4 rows plus 3 gaps of PIN_GAP_RATIO: 4 + 3 × 0.1875 =
        // 4.5625. Taking the current keypad out of the column height leaves the height of
        // everything else.
        int othersHeight = column.getHeight() - Math.round(key * 4.5625f);    // keypad is 4.5625 keys high
        int defaultKey = getResources().getDimensionPixelSize(R.dimen.pin_key_height);
        // Width allows 3 keys, each with a start and an end gap: 3 + 6 × 0.1875 = 4.125. E.g.
        // pinWidth 330 px allows 80 px, and 600 px available with 380 px of others allows 220 /
        // 4.5625 = 48 px. The smallest of these and pin_key_height wins, then it is raised to at
        // least 48 dp.
        int fittedKey = Math.max(Math.round(getResources().getDisplayMetrics().density * PIN_KEY_MIN_DP),
                Math.min(defaultKey, Math.min((int) (pinWidth / 4.125f),
                        (int) ((available - othersHeight) / 4.5625f))));
        // Within a pixel of the current size nothing is changed. This ends the cycle of layout
        // change → resize → layout change.
        if (Math.abs(fittedKey - key) <= 1) return;
        // Gap and digit size follow the key: a 64 px key gets a 12 px gap and 28 px digits.
        int gap = Math.round(fittedKey * PIN_GAP_RATIO);
        // Applied on the next frame so this layout pass isn't changed mid-way.
        pinSection.post(() -> {
            ViewGroup grid = (ViewGroup) pinSection;
            for (int i = 1; i <= 4; i++) {                       // children 1..4 are the key rows
                ViewGroup row = (ViewGroup) grid.getChildAt(i);
                ViewGroup.MarginLayoutParams rowLp = (ViewGroup.MarginLayoutParams) row.getLayoutParams();
                rowLp.bottomMargin = i < 4 ? gap : 0;
                row.setLayoutParams(rowLp);
                for (int k = 0; k < row.getChildCount(); k++) {
                    View kv = row.getChildAt(k);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) kv.getLayoutParams();
                    lp.width = fittedKey;
                    // Only TextView keys are made square and get a new text size. Other children
                    // in a row take the width and gaps but keep their own height.
                    if (kv instanceof TextView) {
                        lp.height = fittedKey;                   // square digit keys
                        ((TextView) kv).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                fittedKey * PIN_TEXT_RATIO);
                    }
                    lp.setMarginStart(gap);
                    lp.setMarginEnd(gap);
                    kv.setLayoutParams(lp);
                }
            }
        });
    }

    /** Org name in the brand band; blank branding keeps the fallback product name. */
    private void renderOrgName() {
        String org = BrandingStore.getOrgName(this);
        ((TextView) findViewById(R.id.loginOrgName))
                .setText(org.isEmpty() ? "BITS Conductor" : org);
    }

    // =======================
    // Stepper chrome
    // =======================

    /** Renders "STEP n OF m", the progress rail, and (after step 1) the "Signing in as" chip. */
    private void renderStepChrome(int n, int m, String accountName, String accountLabel) {
        stepIndicator.setText("STEP " + n + " OF " + m);
        stepProgress.setMax(m);
        stepProgress.setProgressCompat(n, true);
        // n is 1-based here, so the chip appears from the PIN step onward, and only once a name is
        // chosen.
        boolean showChip = n > 1 && accountName != null && !accountName.isEmpty();
        accountRow.setVisibility(showChip ? View.VISIBLE : View.GONE);
        if (showChip) {
            ((TextView) findViewById(R.id.loginAccountLabel)).setText(accountLabel);
            ((TextView) findViewById(R.id.loginAccountName)).setText(accountName);
            ((TextView) findViewById(R.id.loginAccountAvatar)).setText(initialsOf(accountName));
        }
    }

    /** Up to two initials (first + last) out of the chosen person's display name. */
    private static String initialsOf(String name) {
        List<String> parts = new ArrayList<>();
        // Words not starting with a letter are skipped. "  ana  de la cruz" gives AC, "2 bo" gives
        // B, and a name with no letter-led word gives "?".
        for (String p : name.trim().split("\\s+")) {
            if (!p.isEmpty() && Character.isLetter(p.charAt(0))) parts.add(p);
        }
        if (parts.isEmpty()) return "?";
        String initials = parts.get(0).substring(0, 1)
                + (parts.size() > 1 ? parts.get(parts.size() - 1).substring(0, 1) : "");
        return initials.toUpperCase(Locale.getDefault());
    }

    /** Routes to the requested stepper position; dispatcher mode has its own steps. */
    private void goToStep(int n) {
        // Runs on every step change, so a running cooldown is stopped and its counter reset to 0.
        clearPinFeedback();
        pickAdapter.setShowAvatars(false);     // only the conductor step enables it below
        searchLayout.setVisibility(View.GONE); // re-enabled by applyConductorFilter for long lists

        if (dispatcherMode) {
            goToDispatcherStep(n);
            return;
        }

        step = n;
        errorAlert.setVisibility(View.GONE);
        backButton.setVisibility(n == STEP_CONDUCTOR ? View.INVISIBLE : View.VISIBLE);
        // Dispatcher opt-in exists ONLY on the conductor-picker screen.
        if (dispatcherSignInButton != null) {
            dispatcherSignInButton.setVisibility(n == STEP_CONDUCTOR ? View.VISIBLE : View.GONE);
        }

        boolean pinStep = n == STEP_PIN;
        renderStepChrome(n + 1, STEP_COUNT, selectedConductorName, "Signing in as");
        pickListWrap.setVisibility(pinStep ? View.GONE : View.VISIBLE);
        pinSection.setVisibility(pinStep ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(View.GONE);

        switch (n) {
            case STEP_CONDUCTOR:
                stepTitle.setText("Select Conductor");
                stepSubtitle.setText("Choose your conductor account.");
                applyConductorFilter();
                showEmptyIfNeeded(conductorsLoaded, conductorItems,
                        "No conductors available to sign in right now.");
                break;
            case STEP_PIN:
                stepTitle.setText("Enter PIN");
                stepSubtitle.setText(OfflineModeManager.isOnline()
                        ? "Enter your 4-digit App PIN to continue."
                        : "Offline Mode is on — your PIN is checked on this phone.");
                // Entering the PIN step always discards typed digits and any earlier verification,
                // offline included. Returning here therefore needs a fresh PIN.
                pin.setLength(0);
                pinVerified = false;
                offlineSignIn = false;
                updatePinDots();
                break;
            case STEP_BUS:
                stepTitle.setText("Select Bus");
                stepSubtitle.setText("Which bus are you conducting today?");
                pickAdapter.setItems(busItems);
                showEmptyIfNeeded(busesLoaded, busItems,
                        "No available buses assigned to your account right now.");
                // The bus list is reloaded on every visit to this step. Drivers load only while
                // driversLoaded is false.
                loadBuses();
                break;
            case STEP_DRIVER:
                stepTitle.setText("Select Driver");
                stepSubtitle.setText("Who's driving this bus?");
                pickAdapter.setItems(driverItems);
                showEmptyIfNeeded(driversLoaded, driverItems,
                        "No drivers available. Contact an administrator.");
                if (!driversLoaded) loadDrivers();
                break;
        }
    }

    /** Back steps one position. */
    private void goBack() {
        if (step == STEP_CONDUCTOR) return;
        goToStep(step - 1);
    }

    private void onPick(PickItem item) {
        if (busy) return;
        if (dispatcherMode) {
            if (step == STEP_CONDUCTOR) {
                selectedDispatcherId = item.key;
                selectedDispatcherName = item.title;
                goToStep(STEP_PIN);
            }
        } else if (step == STEP_CONDUCTOR) {
            // Picking the same conductor again keeps the bus selection and list.
            if (!item.key.equals(selectedConductorId)) {
                // New conductor picked → drop the bus selection so the bus list is rebuilt.
                selectedConductorId = item.key;
                selectedConductorName = item.title;
                busesLoaded = false;
                busItems.clear();
                selectedBusId = "";
                selectedBusNumber = "";
                // driverItems stay: the driver list doesn't depend on the conductor.
            }
            goToStep(STEP_PIN);
        } else if (step == STEP_BUS) {
            selectedBusId = item.key;
            // Takes the bus number back out of the label applyBuses builds: "12 — ABC 123" gives
            // "12".
            selectedBusNumber = item.title.split(" — ")[0];
            goToStep(STEP_DRIVER);
        } else if (step == STEP_DRIVER) {
            selectedDriverId = item.key;
            selectedDriverName = item.title;
            finishLogin();
        }
    }

    private void showEmptyIfNeeded(boolean loaded, List<PickItem> items, String message) {
        if (loaded && items.isEmpty()) {
            emptyText.setText(message);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty or non-numeric id becomes 0, e.g. a bus id that was never selected.
     */
    private static int intOrZero(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Renders the conductor list with initials cards. More than {@link #SEARCH_THRESHOLD}
     * conductors shows the search field and filters the cards by the live query.
     */
    private void applyConductorFilter() {
        pickAdapter.setShowAvatars(true);
        // Nine or more conductors show the search field. At eight or fewer it is hidden, and any
        // leftover query is ignored.
        boolean searchable = conductorItems.size() > SEARCH_THRESHOLD;
        searchLayout.setVisibility(searchable ? View.VISIBLE : View.GONE);

        String q = "";
        if (searchable && searchInput.getText() != null) {
            q = searchInput.getText().toString().trim().toLowerCase(Locale.getDefault());
        }
        if (q.isEmpty()) {
            pickAdapter.setItems(conductorItems);
            return;
        }
        List<PickItem> filtered = new ArrayList<>();
        for (PickItem it : conductorItems) {
            if (it.title != null && it.title.toLowerCase(Locale.getDefault()).contains(q)) {
                filtered.add(it);
            }
        }
        pickAdapter.setItems(filtered);
    }

    @Override
    protected boolean liftAboveKeyboard() {
        return true;
    }

    // =======================
    // Step 1 — conductors
    // =======================

    private void loadConductors() {
        if (!OfflineModeManager.isOnline()) {
            applyConductors(LoginPrefetch.storedOrMissing(this,
                    "api/auth/conductors.php", "conductor list"));
            return;
        }
        // Use a fresh prefetched copy when one exists.
        ApiResult warmed = LoginPrefetch.takeFresh(this, "api/auth/conductors.php");
        if (warmed != null) { applyConductors(warmed); return; }
        setLoading(true);
        ApiClient.get(this, "api/auth/conductors.php", null, result -> {
            setLoading(false);
            // A failed refresh falls back to the last saved list.
            result = LoginPrefetch.orStored(this, "api/auth/conductors.php", result);
            applyConductors(result);
        });
    }

    private void applyConductors(ApiResult result) {
        // Marked loaded even on failure, so the empty list shows the no-conductors notice along
        // with the error.
        conductorsLoaded = true;
        conductorItems.clear();
        if (result.success && result.data != null) {
            JSONArray arr = result.data.optJSONArray("conductors");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.optJSONObject(i);
                    if (c == null) continue;
                    boolean onDuty = c.optBoolean("on_duty", false);
                    conductorItems.add(new PickItem(
                            String.valueOf(c.optInt("id")),
                            c.optString("name"),
                            null,
                            onDuty ? "ON DUTY" : "OFF DUTY",
                            onDuty ? R.drawable.badge_pill_success_subtle : R.drawable.badge_pill_muted_subtle,
                            onDuty ? R.color.bits_success : R.color.bits_muted));
                }
            }
        } else if (!TextUtils.isEmpty(result.message)) {
            showError(result.message);
        }
        // Only render when still on the conductor step — a late fetch must not repaint another step.
        if (step == STEP_CONDUCTOR && !dispatcherMode) {
            applyConductorFilter();
            showEmptyIfNeeded(true, conductorItems, "No conductors available to sign in right now.");
        }
    }

    // =======================
    // Step 3 — buses
    // =======================

    private void loadBuses() {
        // Offline sign-in shows the bus list saved for this conductor.
        if (offlineSignIn || !OfflineModeManager.isOnline()) {
            applyBuses(storedBuses());
            return;
        }
        setLoading(true);
        Map<String, String> params = new HashMap<>();
        params.put("conductor_id", selectedConductorId);
        ApiClient.get(this, "api/auth/buses.php", params, result -> {
            setLoading(false);
            // Save the list per conductor and as the latest list, for offline sign-in.
            if (result.success && result.data != null) {
                // Saved twice: under this conductor's key for storedBuses, and under the plain
                // path as the fallback for any conductor.
                LoginPrefetch.save(this, LoginPrefetch.busesKey(selectedConductorId), result.data);
                LoginPrefetch.save(this, "api/auth/buses.php", result.data);
            }
            applyBuses(result);
        });
    }

    /** The exact conductor's saved bus list, falling back to the last saved bus list. */
    private ApiResult storedBuses() {
        ApiResult keyed = LoginPrefetch.stored(this, LoginPrefetch.busesKey(selectedConductorId));
        if (keyed != null) return keyed;
        return LoginPrefetch.storedOrMissing(this, "api/auth/buses.php", "bus list");
    }

    private void applyBuses(ApiResult result) {
        boolean success = result.success && result.data != null;
        if (success) {
            // Set only on success. A failed load leaves busesLoaded false, so no empty-list notice
            // is shown for a list that never arrived.
            busesLoaded = true;
            JSONArray arr = result.data.optJSONArray("buses");
            // A single bus carrying this conductor's ongoing trip or current assignment, with
            // its driver attached, skips the bus and driver picks.
            if (arr != null && arr.length() == 1 && step == STEP_BUS) {
                JSONObject single = arr.optJSONObject(0);
                boolean ongoing = single != null && single.optBoolean("ongoing_trip", false);
                boolean assigned = single != null && !ongoing
                        && single.optBoolean("current_assignment", false);
                if (ongoing || assigned) {
                    int busId = single.optInt("id", 0);
                    String busNumber = single.optString("bus_number", "");
                    int driverId = single.optInt(ongoing ? "ongoing_driver_id" : "current_driver_id", 0);
                    String driverName = single.optString(ongoing ? "ongoing_driver_name" : "current_driver_name", "");
                    // All four values must be present. A bus with a missing driver id or name is
                    // listed for a normal pick instead.
                    if (busId > 0 && !busNumber.isEmpty() && driverId > 0 && !driverName.isEmpty()) {
                        selectedBusId = String.valueOf(busId);
                        selectedBusNumber = busNumber;
                        selectedDriverId = String.valueOf(driverId);
                        selectedDriverName = driverName;
                        finishLogin("Syncing bus and driver…");
                        return;
                    }
                }
            }
            List<PickItem> items = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject b = arr.optJSONObject(i);
                    if (b == null) continue;
                    String label = b.optString("bus_number") + " — " + b.optString("plate_number");
                    String sub;
                    if (b.optBoolean("ongoing_trip", false)) {
                        sub = "You have an ongoing trip on this bus";
                    } else if (b.optBoolean("current_assignment", false)) {
                        sub = "You're currently using this bus";
                    } else {
                        sub = null;
                    }
                    items.add(new PickItem(String.valueOf(b.optInt("id")), label, sub));
                }
            }
            busItems.clear();
            busItems.addAll(items);
        } else if (!TextUtils.isEmpty(result.message)) {
            showError(result.message);
        }
        // A locked list with exactly one bus is picked automatically.
        boolean locked = success && result.data.optBoolean("locked", false);
        if (locked && busItems.size() == 1 && step == STEP_BUS) {
            onPick(busItems.get(0));
            return;
        }
        // Render only on the bus step (same late-fetch guard as applyConductors).
        if (step == STEP_BUS) {
            stepSubtitle.setText(locked
                    ? "You're assigned to this bus for today."
                    : "Which bus are you conducting today?");
            pickAdapter.setItems(busItems);
            emptyText.setVisibility(View.GONE);
            showEmptyIfNeeded(busesLoaded, busItems,
                    "No available buses assigned to your account right now.");
        }
    }

    // =======================
    // Step 4 — drivers
    // =======================

    private void loadDrivers() {
        if (!offlineSignIn && OfflineModeManager.isOnline()) {
            // Use a fresh prefetched copy when one exists.
            ApiResult warmed = LoginPrefetch.takeFresh(this, "api/auth/drivers.php");
            if (warmed != null) { applyDrivers(warmed); return; }
            setLoading(true);
            ApiClient.get(this, "api/auth/drivers.php", null,
                    r -> { setLoading(false); applyDrivers(LoginPrefetch.orStored(this,
                            "api/auth/drivers.php", r)); });
            return;
        }
        // Offline sign-in uses the driver list saved on this phone.
        applyDrivers(LoginPrefetch.storedOrMissing(this, "api/auth/drivers.php", "driver list"));
    }

    private void applyDrivers(ApiResult result) {
        driversLoaded = true;
        driverItems.clear();
        if (result.success && result.data != null) {
            JSONArray arr = result.data.optJSONArray("drivers");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject d = arr.optJSONObject(i);
                    if (d == null) continue;
                    driverItems.add(new PickItem(String.valueOf(d.optInt("id")), d.optString("name")));
                }
            }
        } else if (!TextUtils.isEmpty(result.message)) {
            showError(result.message);
        }
        // Render only on the driver step (same late-fetch guard as applyBuses).
        if (step == STEP_DRIVER) {
            pickAdapter.setItems(driverItems);
            showEmptyIfNeeded(true, driverItems, "No drivers available. Contact an administrator.");
        }
    }

    // =======================
    // Step 2 — PIN
    // =======================

    private void onDigit(String digit) {
        // The fourth digit starts verification at once. Further digits, and digits during a
        // cooldown or while busy, are dropped.
        if (busy || pin.length() >= 4 || pinCooldownSeconds > 0) return;
        errorAlert.setVisibility(View.GONE);
        setWrongPinState(false);
        pin.append(digit);
        updatePinDots();
        if (pin.length() == 4) {
            verifyPin();
        }
    }

    private void onBackspace() {
        if (busy || pin.length() == 0) return;
        pin.deleteCharAt(pin.length() - 1);
        updatePinDots();
    }

    /**
     * The server rejected the PIN. Picks the feedback from {@code data.code}: the incorrect-PIN
     * notice, the warning that the next attempt locks the account, a locked account, or a
     * cooldown countdown. {@code lockedFallback} is the banner used when no more specific
     * message applies.
     */
    private void onPinRejected(ApiResult result, String lockedFallback) {
        String code = result.data != null ? result.data.optString("code", "") : "";
        if (code.isEmpty() && result.httpStatus == 401 && result.message != null
                && result.message.startsWith("Incorrect PIN")) {
            // A 401 "Incorrect PIN" without a code is treated as an incorrect PIN.
            code = "incorrect_pin";
        }
        switch (code) {
            case "account_locked":
                showWrongPin();
                showError(lockedFallback);
                break;
            case "pin_cooldown":
                showWrongPin();
                // Reached only with non-null data, because a non-empty code comes from data or
                // else is set to incorrect_pin. A missing retry_after means 60 s, and zero or
                // below is raised to 1 s.
                startPinCooldown(Math.max(1, result.data.optInt("retry_after", 60)));
                break;
            case "pin_last_attempt":
                showWrongPin();
                showError(!TextUtils.isEmpty(result.message) ? result.message
                        : "Incorrect PIN. One more incorrect PIN will lock your account.");
                break;
            case "incorrect_pin":
                showWrongPin();
                break;
            default:
                // An empty or unrecognised code shows only lockedFallback, with no shake or danger
                // tint.
                showError(lockedFallback);
                break;
        }
    }

    /** Dims the keypad and shows the countdown; digits are ignored until it ends. */
    private void startPinCooldown(int seconds) {
        // Any pending tick is removed first. A second cooldown would otherwise tick twice a
        // second.
        pinCooldownHandler.removeCallbacks(pinCooldownTick);
        pinCooldownSeconds = seconds;
        pinSection.setAlpha(0.5f);
        showError(cooldownText(seconds));
        pinCooldownHandler.postDelayed(pinCooldownTick, 1000);
    }

    /** "Too many incorrect PINs. Try again in m:ss." */
    private static String cooldownText(int seconds) {
        // Locale.US keeps plain ASCII digits. 75 seconds reads 1:15 and 5 reads 0:05.
        return String.format(Locale.US,
                "Too many incorrect PINs. Try again in %d:%02d.", seconds / 60, seconds % 60);
    }

    /** Shake + danger tint (dots, prompt text) + haptic — the wrong-PIN state. */
    private void showWrongPin() {
        setWrongPinState(true);
        shake(stepSubtitle);
        shake(pinDots[0].getParent() instanceof View ? (View) pinDots[0].getParent() : pinDots[0]);
        // REJECT exists from API 30 onward; older devices get the long-press pattern.
        stepSubtitle.performHapticFeedback(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS);
    }

    private void setWrongPinState(boolean on) {
        stepSubtitle.setTextColor(getColor(on ? R.color.bits_danger : R.color.login_muted));
        ColorStateList tint = on
                ? ColorStateList.valueOf(getColor(R.color.bits_danger)) : null;
        for (View dot : pinDots) dot.setBackgroundTintList(tint);
    }

    /** Horizontal shake via translation keyframes — returns exactly to the start. */
    private void shake(View target) {
        float d = 10f * getResources().getDisplayMetrics().density;
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, View.TRANSLATION_X,
                0f, -d, d, -d * 0.8f, d * 0.8f, -d * 0.5f, d * 0.5f, 0f);
        anim.setDuration(420);
        anim.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending cooldown ticks and verification steps would otherwise run against a destroyed
        // activity.
        pinCooldownHandler.removeCallbacks(pinCooldownTick);
        verifyHandler.removeCallbacksAndMessages(null);
    }

    /** Clears the cooldown and wrong-PIN presentation on every step change. */
    private void clearPinFeedback() {
        pinCooldownHandler.removeCallbacks(pinCooldownTick);
        pinCooldownSeconds = 0;
        if (pinSection != null) pinSection.setAlpha(1f);
        if (stepSubtitle != null && pinDots[0] != null) setWrongPinState(false);
    }

    private void updatePinDots() {
        for (int i = 0; i < pinDots.length; i++) {
            pinDots[i].setBackgroundResource(i < pin.length()
                    ? R.drawable.pin_dot_filled : R.drawable.pin_dot_empty);
        }
    }

    /** Verifies the PIN as a gate before the bus step — the real pinLogin runs last. */
    private void verifyPin() {
        if (dispatcherMode) {
            dispatcherPinLogin();
            return;
        }
        if (!OfflineModeManager.isOnline()) {
            verifyPinOffline();
            return;
        }
        setLoading(true);
        Map<String, String> params = new HashMap<>();
        params.put("conductor_id", selectedConductorId);
        params.put("pin", pin.toString());
        ApiClient.post(this, "api/auth/verifyPin.php", params, result -> {
            setLoading(false);
            if (result.success) {
                pinVerified = true;
                // Store it for offline sign-in later.
                OfflinePinStore.remember(this, selectedConductorId, params.get("pin"));
                JSONObject ongoingTrip = result.data != null ? result.data.optJSONObject("ongoing_trip") : null;
                // An ongoing trip takes precedence; the current assignment is read only when there
                // is none.
                JSONObject currentAssignment = ongoingTrip == null && result.data != null
                        ? result.data.optJSONObject("current_assignment") : null;
                JSONObject activeTrip = ongoingTrip != null ? ongoingTrip : currentAssignment;
                if (activeTrip != null) {
                    // An ongoing trip or current assignment skips the picks only when its bus AND
                    // driver are complete; anything partial shows the sync-problem dialog.
                    int busId = activeTrip.optInt("bus_id", 0);
                    int driverId = activeTrip.optInt("driver_id", 0);
                    String busNumber = activeTrip.optString("bus_number", "");
                    String driverName = activeTrip.optString("driver_name", "");
                    if (busId > 0 && driverId > 0 && !busNumber.isEmpty() && !driverName.isEmpty()) {
                        selectedBusId = String.valueOf(busId);
                        selectedBusNumber = busNumber;
                        selectedDriverId = String.valueOf(driverId);
                        selectedDriverName = driverName;
                        finishLogin("Syncing bus and driver…");
                        return;
                    }
                    // A trip or assignment missing any of its four fields doesn't fall through to
                    // the bus pick. The dialog clears pinVerified instead.
                    showActiveTripSyncError();
                    return;
                }
                goToStep(STEP_BUS);
            } else if (result.httpStatus == 0) {
                // Server unreachable: check the PIN on this phone instead.
                StatusBanner.makeText(this, "Can't reach the server — signing in offline.", Toast.LENGTH_SHORT).show();
                // The same PIN is checked on this phone. If it matches, the rest of the flow runs
                // as an offline sign-in with saved lists.
                verifyPinOffline();
            } else {
                pin.setLength(0);
                pinVerified = false;
                updatePinDots();
                String fallback = result.httpStatus == 0
                        ? "Unable to verify your PIN. Please check your connection and try again."
                        : !TextUtils.isEmpty(result.message) ? result.message : "PIN check failed.";
                onPinRejected(result, fallback);
            }
        });
    }

    /**
     * No network: verify the PIN against this device's saved credentials on a background
     * thread ({@link OfflinePinStore}). On success the flow switches to offline sign-in with the
     * saved bus/driver lists and proceeds to the bus step.
     */
    private void verifyPinOffline() {
        // Copied before the thread starts, so the check uses the conductor and PIN as they stood
        // when the fourth digit was entered.
        String conductorId = selectedConductorId;
        String enteredPin = pin.toString();
        // The check runs off the main thread behind the loader.
        setLoading(true, "Checking your PIN on this phone…");
        new Thread(() -> {
            OfflinePinStore.Result r = OfflinePinStore.check(this, conductorId, enteredPin);
            runOnUiThread(() -> {
                // The activity may be gone by the time the background check returns; nothing is
                // touched then.
                if (isFinishing() || isDestroyed()) return;
                setLoading(false);
                switch (r.status) {
                    case OK:
                        pinVerified = true;
                        offlineSignIn = true;
                        goToStep(STEP_BUS);
                        break;
                    case LOCKED:
                        pin.setLength(0);
                        pinVerified = false;
                        updatePinDots();
                        showWrongPin();
                        startPinCooldown(r.value);
                        break;
                    case NONE:
                        pin.setLength(0);
                        pinVerified = false;
                        updatePinDots();
                        showError("Your PIN can't be checked offline yet — sign in once on this "
                                + "phone while online, then offline sign-in works next time.");
                        break;
                    default:
                        pin.setLength(0);
                        pinVerified = false;
                        updatePinDots();
                        showWrongPin();
                        // r.value is the number of tries left here, while in LOCKED it is the
                        // cooldown in seconds. A value of 1 reads "Incorrect PIN. 1 try left."
                        showError("Incorrect PIN. " + r.value
                                + (r.value == 1 ? " try" : " tries") + " left.");
                        break;
                }
            });
        }).start();
    }

    // =======================
    // Pre-sign-in verification of the conductor, PIN, bus and driver
    // =======================

    /** One labelled check in the sequence {@link #verifySelections} runs. */
    private static final class VerifyStep {
        final String label;
        final Check check;
        VerifyStep(String label, Check check) { this.label = label; this.check = check; }
    }

    /**
     * Each check calls done with null to go on, or with a Fail to stop the run.
     */
    private interface Check { void run(Consumer<Fail> done); }

    /** A failed check: its message, the step to return to (or {@link #STAY}), and an optional
     *  custom presentation that replaces the plain error banner. */
    private static final class Fail {
        final String message;
        final int backTo;                 // STEP_CONDUCTOR..STEP_DRIVER, or STAY
        final Runnable show;
        Fail(String message, int backTo) { this(message, backTo, null); }
        Fail(String message, int backTo, Runnable show) {
            this.message = message; this.backTo = backTo; this.show = show;
        }
    }

    private void finishLogin() {
        finishLogin(null);
    }

    /** Re-verifies every selection, then signs in — offline, or via pinLogin with
     *  {@code overrideMessage} (when given) as the loader label. */
    private void finishLogin(String overrideMessage) {
        // A final pick can't sign in without a verified PIN; the user is sent back to enter it.
        if (!pinVerified) {
            goToStep(STEP_PIN);
            return;
        }
        final boolean hasOverride = overrideMessage != null;
        verifySelections(hasOverride, () -> {
            // offlineSignIn may also have been set by the offline PIN recheck during verification,
            // not only at the PIN step.
            if (offlineSignIn) {
                setLoading(true, "Signing in offline…");
                finishOfflineLogin();
                return;
            }
            setLoading(true, hasOverride ? overrideMessage : "Signing in…");
            Map<String, String> params = new HashMap<>();
            params.put("conductor_id", selectedConductorId);
            params.put("pin", pin.toString());
            params.put("bus_id", selectedBusId);
            params.put("driver_id", selectedDriverId);
            ApiClient.post(this, "api/auth/pinLogin.php", params, this::onLoginResult);
        });
    }

    private void verifySelections(boolean hasOverride, Runnable onVerified) {
        // Cleared before every run so the bus and driver checks never read a payload from an
        // earlier attempt. Offline, it stays null.
        verifiedOnServer = null;
        // Decided once for the whole run, so a connection change mid-run can't mix live checks
        // with saved ones.
        boolean offline = offlineSignIn || !OfflineModeManager.isOnline();
        List<VerifyStep> steps = new ArrayList<>();
        // The order matters. checkBus and checkDriver read verifiedOnServer, which only the online
        // PIN recheck fills, so the PIN check must come before them. The unsynced-trip check runs
        // first and can block sign-in before any network call.
        steps.add(new VerifyStep("Checking this phone for unsynced trips…", this::checkUnsyncedOwner));
        steps.add(new VerifyStep("Verifying conductor account…", d -> checkConductor(offline, d)));
        steps.add(new VerifyStep("Verifying PIN…", offline ? this::checkPinOffline : this::checkPinOnServer));
        steps.add(new VerifyStep(hasOverride
                ? "Verifying bus " + selectedBusNumber + "…"
                : "Verifying bus availability…",
                d -> checkBus(hasOverride, offline, d)));
        steps.add(new VerifyStep(hasOverride
                ? "Verifying driver " + selectedDriverName + "…"
                : "Verifying driver availability…",
                d -> checkDriver(hasOverride, offline, d)));
        runVerification(steps, 0, onVerified);
    }

    /** Runs the checks in order, each shown on the loader for at least {@link #VERIFY_STEP_MS}.
     *  A failure lands on its step with the message; a clean run calls {@code onVerified}. */
    private void runVerification(List<VerifyStep> steps, int index, Runnable onVerified) {
        if (isFinishing() || isDestroyed()) return;
        if (index >= steps.size()) {
            onVerified.run();
            return;
        }
        VerifyStep step = steps.get(index);
        long startedAt = SystemClock.uptimeMillis();
        setLoading(true, step.label);
        step.check.run(fail -> {
            // Pads each check to VERIFY_STEP_MS so its label can be read. A check that answers in
            // 300 ms waits another 700 ms, and one that takes 1500 ms goes on at once. The delay
            // is posted on verifyHandler so onDestroy can drop it.
            long wait = Math.max(0, VERIFY_STEP_MS - (SystemClock.uptimeMillis() - startedAt));
            verifyHandler.postDelayed(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (fail == null) {
                    runVerification(steps, index + 1, onVerified);
                    return;
                }
                setLoading(false);
                if (fail.backTo != STAY) {
                    // Reload the lists at and after the step being returned to.
                    if (fail.backTo <= STEP_BUS) busesLoaded = false;
                    if (fail.backTo <= STEP_DRIVER) driversLoaded = false;
                    goToStep(fail.backTo);
                }
                if (fail.show != null) {
                    fail.show.run();
                } else {
                    showError(fail.message);
                }
            }, wait);
        });
    }

    /** First check: a different conductor's unsynced offline trip on this phone blocks sign-in. */
    private void checkUnsyncedOwner(Consumer<Fail> done) {
        JSONObject existing = PendingTripStore.readSyncHead(this);
        int ownerId = PendingTripStore.ownerUserId(existing);
        if (PendingTripStore.hasUnsyncedWork(existing)
                && ownerId > 0 && !String.valueOf(ownerId).equals(selectedConductorId)) {
            String ownerName = PendingTripStore.ownerName(existing);
            done.accept(new Fail("This phone has an offline trip that hasn't synced yet"
                    + (ownerName.isEmpty() ? "" : " (" + ownerName + ")")
                    + ". That conductor needs to sign in while online to sync it first.", STEP_CONDUCTOR));
            return;
        }
        done.accept(null);
    }

    private void checkConductor(boolean offline, Consumer<Fail> done) {
        fetchList(offline, "api/auth/conductors.php", null,
                "api/auth/conductors.php", "conductor list", done, result -> {
                    done.accept(find(result, "conductors", selectedConductorId) == null
                            ? new Fail(selectedConductorName + " is inactive or no longer a "
                                    + "conductor account. Contact the office.", STEP_CONDUCTOR)
                            : null);
                });
    }

    /** Online PIN recheck — same verifyPin contract as the PIN step; its payload is kept for
     *  the bus and driver checks. */
    private void checkPinOnServer(Consumer<Fail> done) {
        Map<String, String> params = new HashMap<>();
        params.put("conductor_id", selectedConductorId);
        params.put("pin", pin.toString());
        ApiClient.post(this, "api/auth/verifyPin.php", params, result -> {
            if (result.success) {
                verifiedOnServer = result.data != null ? result.data : new JSONObject();
                OfflinePinStore.remember(this, selectedConductorId, params.get("pin"));
                done.accept(null);
            } else if (result.httpStatus == 0) {
                // A dropped connection keeps the current step so the same selections can be
                // verified again.
                done.accept(lostConnection());
            } else {
                String message = !TextUtils.isEmpty(result.message) ? result.message
                        : "PIN check failed.";
                // show replaces the banner with the PIN step's own feedback, including the
                // cooldown and last-attempt notices.
                done.accept(new Fail(message, STEP_PIN,
                        () -> onPinRejected(result, message)));
            }
        });
    }

    /** Offline PIN recheck against the same store as the PIN step. */
    private void checkPinOffline(Consumer<Fail> done) {
        String conductorId = selectedConductorId;
        String enteredPin = pin.toString();
        new Thread(() -> {
            OfflinePinStore.Result r = OfflinePinStore.check(this, conductorId, enteredPin);
            runOnUiThread(() -> {
                switch (r.status) {
                    case OK:
                        offlineSignIn = true;
                        done.accept(null);
                        break;
                    case NONE:
                        done.accept(new Fail("Your PIN can't be checked offline — sign in once "
                                + "on this phone while online first.", STEP_PIN));
                        break;
                    case LOCKED:
                        // The cooldown starts fresh on the PIN step, after goToStep has cleared
                        // the previous one.
                        done.accept(new Fail(cooldownText(r.value), STEP_PIN, () -> {
                            showWrongPin();
                            startPinCooldown(r.value);
                        }));
                        break;
                    default:
                        String message = "Incorrect PIN. " + r.value
                                + (r.value == 1 ? " try" : " tries") + " left.";
                        done.accept(new Fail(message, STEP_PIN, () -> {
                            showWrongPin();
                            showError(message);
                        }));
                        break;
                }
            });
        }).start();
    }

    /** Online, an ongoing trip on another bus sends the conductor back to the PIN step, and an
     *  auto-selected bus must still match the server's trip or assignment. Otherwise the bus
     *  must still be in the (live or saved) bus list. */
    private void checkBus(boolean hasOverride, boolean offline, Consumer<Fail> done) {
        if (!offline) {
            JSONObject ongoingTrip = verifiedOnServer != null
                    ? verifiedOnServer.optJSONObject("ongoing_trip") : null;
            // An ongoing trip on a different bus goes back to the PIN step. There, a complete trip
            // makes verifyPin pick its bus and driver.
            if (ongoingTrip != null && !String.valueOf(ongoingTrip.optInt("bus_id")).equals(
                    selectedBusId)) {
                done.accept(new Fail("You already have a trip running on "
                        + ongoingTrip.optString("bus_number", "another bus")
                        + ". Enter your PIN again to resume it.", STEP_PIN));
                return;
            }
            if (hasOverride) {
                JSONObject assignment = serverAssignment();
                if (assignment == null || !String.valueOf(assignment.optInt("bus_id"))
                        .equals(selectedBusId)) {
                    done.accept(new Fail("Your trip or assignment on " + selectedBusNumber
                            + " has ended or changed on the server. Pick your bus again.",
                            STEP_BUS));
                } else {
                    done.accept(null);
                }
                return;
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("conductor_id", selectedConductorId);
        fetchList(offline, "api/auth/buses.php", offline ? null : params,
                LoginPrefetch.busesKey(selectedConductorId), "bus list", done, result -> {
                    done.accept(find(result, "buses", selectedBusId) == null
                            ? new Fail(selectedBusNumber + " was just taken or is no longer "
                                    + "available. Pick another bus.", STEP_BUS)
                            : null);
                });
    }

    /** An auto-selected driver must match the server's trip or assignment (online) or the
     *  selected bus's saved driver (offline). A freely picked driver must be in the driver list,
     *  unless it is the one bound to the server assignment without a {@code source}. */
    private void checkDriver(boolean hasOverride, boolean offline, Consumer<Fail> done) {
        String unknown = selectedDriverName + " is no longer available. Pick another driver.";
        if (!offline) {
            JSONObject bound = serverAssignment();
            boolean sameBinding = bound != null && String.valueOf(bound.optInt("driver_id"))
                    .equals(selectedDriverId);
            if (hasOverride) {
                done.accept(!sameBinding
                        ? new Fail("The driver on your trip or assignment has changed on the "
                                + "server. Pick your driver again.", STEP_DRIVER) : null);
                return;
            }
            // A driver equal to the server-bound one skips the list lookup only when the binding
            // has no source field. Otherwise the driver must still appear in the driver list.
            if (sameBinding && !bound.has("source")) {
                done.accept(null);
                return;
            }
        } else if (hasOverride) {
            // Compare against the driver saved on the selected bus's own record.
            JSONObject bus = find(storedBuses(), "buses", selectedBusId);
            // The driver field follows the saved bus record: ongoing_driver_id for an ongoing
            // trip, else current_driver_id. No saved bus gives an empty string, which matches no
            // selected driver.
            String boundDriver = bus == null ? "" : String.valueOf(bus.optInt(
                    bus.optBoolean("ongoing_trip", false)
                            ? "ongoing_driver_id" : "current_driver_id"));
            done.accept(!boundDriver.equals(selectedDriverId)
                    ? new Fail("Your driver couldn't be confirmed from the data saved on this "
                            + "phone. Pick your driver again.", STEP_DRIVER) : null);
            return;
        }
        fetchList(offline, "api/auth/drivers.php", null,
                "api/auth/drivers.php", "driver list", done, r -> {
                    done.accept(find(r, "drivers", selectedDriverId) == null
                            ? new Fail(unknown, STEP_DRIVER) : null);
                });
    }

    /** The ongoing trip, else the current assignment, from the online PIN recheck. */
    private JSONObject serverAssignment() {
        if (verifiedOnServer == null) return null;
        JSONObject trip = verifiedOnServer.optJSONObject("ongoing_trip");
        return trip != null ? trip : verifiedOnServer.optJSONObject("current_assignment");
    }

    /** Saved-list lookup (offline) or live refresh saved under {@code storeAs} (online); a lost
     *  connection or a missing saved list fails without leaving the current step. */
    private void fetchList(boolean offline, String path, Map<String, String> params,
                           String storeAs, String what, Consumer<Fail> done,
                           Consumer<ApiResult> onList) {
        if (offline) {
            // Bus lists go through storedBuses, so the copy saved for this conductor is preferred
            // over the plain one.
            ApiResult stored = storeAs.startsWith("api/auth/buses.php")
                    ? storedBuses() : LoginPrefetch.stored(this, storeAs);
            if (stored != null && stored.success && stored.data != null) {
                onList.accept(stored);
            } else {
                done.accept(new Fail("No saved " + what + " on this phone to verify against — "
                        + "connect to the internet once, then try again.", STAY));
            }
            return;
        }
        ApiClient.get(this, path, params, result -> {
            if (result.success && result.data != null) {
                // A live list is saved under storeAs so a later offline check verifies against the
                // same data.
                LoginPrefetch.save(this, storeAs, result.data);
                onList.accept(result);
            } else if (result.httpStatus == 0) {
                done.accept(lostConnection());
            } else {
                done.accept(new Fail(!TextUtils.isEmpty(result.message) ? result.message
                        : "Couldn't verify the " + what + ". Please try again.", STAY));
            }
        });
    }

    private static Fail lostConnection() {
        return new Fail("Lost connection to the server while verifying. Try again, or turn on "
                + "Offline Mode.", STAY);
    }

    private static JSONObject find(ApiResult result, String key, String id) {
        JSONArray arr = result != null && result.data != null ? result.data.optJSONArray(key) : null;
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Ids are compared as the text of optInt, so an entry with no numeric id reads as 0.
            if (item != null && String.valueOf(item.optInt("id")).equals(id)) return item;
        }
        return null;
    }

    /** Handles the pinLogin response: success saves the session and enters the app; 409 returns
     *  to the bus step with fresh lists; any other failure returns to the PIN step. */
    private void onLoginResult(ApiResult result) {
        setLoading(false);
        if (result.success && result.data != null) {
            try {
                String token = result.data.getString("token");
                JSONObject user = result.data.getJSONObject("user");
                completeSignIn(token, user.getInt("id"),
                        user.optString("name", ""), user.optString("email", ""));
            } catch (Exception e) {
                // A success without a token or user id is treated as unexpected. The PIN step then
                // discards the digits, so the PIN must be typed again.
                goToStep(STEP_PIN);
                showError("Unexpected response from the server.");
            }
            return;
        }
        String message = !TextUtils.isEmpty(result.message) ? result.message : "Login failed.";
        // Both flags are cleared so the bus and driver steps fetch fresh lists.
        if (result.httpStatus == 409) {
            // Bus/driver taken — force a fresh read of the lists so the taken item is gone.
            busesLoaded = false;
            driversLoaded = false;
            goToStep(STEP_BUS);
        } else {
            goToStep(STEP_PIN);
        }
        showError(message);
    }

    // =======================
    // Offline sign-in
    // =======================

    /**
     * Completes an offline sign-in with no server call: begins the offline session, switches
     * Offline Mode on and enters the dashboard. The PIN was checked against this device's
     * {@link OfflinePinStore} credentials.
     */
    private void finishOfflineLogin() {
        // If the offline session can't begin, the user returns to the PIN step and Offline Mode
        // and the session stores are left untouched.
        if (!OfflineSession.begin(this, pin.toString())) {
            setLoading(false);
            goToStep(STEP_PIN);
            showError("This phone couldn't secure an offline sign-in. Connect to the internet to sign in.");
            return;
        }

        OfflineModeManager.setManualOfflineMode(this, true);

        // "offline-session" is the token completeSignIn recognises in order to skip the branding
        // refresh and cache warming.
        completeSignIn("offline-session", intOrZero(selectedConductorId),
                selectedConductorName, "");
    }

    /** Persists session state and enters the dashboard — shared by online and offline sign-in. */
    private void completeSignIn(String token, int id, String name, String email) {
        boolean offline = "offline-session".equals(token);
        TokenStore.save(this, token, id, name, email);
        TokenStore.saveRole(this, "conductor");
        TokenStore.saveLoginDriver(this, intOrZero(selectedDriverId), selectedDriverName);
        TokenStore.saveLoginBus(this, intOrZero(selectedBusId), selectedBusNumber);
        TokenStore.markSessionStart(this);
        // Drop any cached active trip from an earlier session.
        OfflineMetaCache.clearActiveTrip(this);
        // Clear the pending-trip store only when it holds no unsynced work.
        if (!PendingTripStore.hasUnsyncedWork(PendingTripStore.read(this))) {
            PendingTripStore.clear(this);
        }

        if (!offline) {
            // Refresh the organization's branding and warm the offline caches.
            BrandingRepository.refresh(this);
            OfflineCacheWarmer.warm(this);
        }
        Intent intent = new Intent(this, DashboardActivity.class);
        // Clearing the task leaves the dashboard as the only activity, so Back can't return to
        // this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // =======================
    // Dispatcher mode
    // =======================

    /** Swaps in/out of terminal dispatcher mode and loads the matching account list. */
    private void setDispatcherMode(boolean enabled) {
        if (busy) return;
        dispatcherMode = enabled;
        pin.setLength(0);
        pinVerified = false;
        offlineSignIn = false;
        selectedDispatcherId = "";
        selectedDispatcherName = "";
        if (dispatcherSignInButton != null) {
            dispatcherSignInButton.setText(enabled ? "Sign in as Conductor" : "Sign in as Terminal Dispatcher");
        }
        goToStep(STEP_CONDUCTOR);
        if (enabled) {
            loadDispatchers();
        } else if (!conductorsLoaded) {
            loadConductors();
        }
    }

    /** Dispatcher positions: step 0 = account picker, step 1 = PIN. */
    private void goToDispatcherStep(int n) {
        step = n;
        errorAlert.setVisibility(View.GONE);
        backButton.setVisibility(n == STEP_CONDUCTOR ? View.INVISIBLE : View.VISIBLE);
        dispatcherSignInButton.setVisibility(n == STEP_CONDUCTOR ? View.VISIBLE : View.GONE);

        boolean pinStep = n == STEP_PIN;
        // The dispatcher flow has two steps, so the chip shows on its PIN step.
        renderStepChrome(n + 1, 2, selectedDispatcherName, "Signing in as Terminal Dispatcher");
        pickListWrap.setVisibility(pinStep ? View.GONE : View.VISIBLE);
        pinSection.setVisibility(pinStep ? View.VISIBLE : View.GONE);
        emptyText.setVisibility(View.GONE);
        if (pinStep) {
            stepTitle.setText("Enter App PIN");
            stepSubtitle.setText("Enter your 4-digit App PIN to continue.");
            pin.setLength(0);
            updatePinDots();
        } else {
            stepTitle.setText("Select Terminal Dispatcher");
            stepSubtitle.setText("Choose your terminal dispatcher account.");
            pickAdapter.setItems(dispatcherItems);
            showEmptyIfNeeded(dispatchersLoaded, dispatcherItems,
                    "No Terminal Dispatcher accounts are available for this company or terminal.");
        }
    }

    private void loadDispatchers() {
        ApiResult saved = LoginPrefetch.takeFresh(this, "api/auth/terminalDispatchers.php");
        if (saved != null) {
            applyDispatchers(saved);
            return;
        }
        setLoading(true);
        ApiClient.get(this, "api/auth/terminalDispatchers.php", null, result -> {
            setLoading(false);
            applyDispatchers(LoginPrefetch.orStored(this, "api/auth/terminalDispatchers.php",
                    result));
        });
    }

    private void applyDispatchers(ApiResult result) {
        if (!dispatcherMode) return;    // user switched to conductor mode mid-load
        if (result.success && result.data != null) {
            dispatchersLoaded = true;
            dispatcherItems.clear();
            JSONArray arr = result.data.optJSONArray("dispatchers");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject d = arr.optJSONObject(i);
                    if (d == null) continue;
                    // terminal_name may be a JSON null, which is treated as no terminal.
                    String terminalName = d.isNull("terminal_name") ? "" : d.optString("terminal_name", "");
                    dispatcherItems.add(new PickItem(
                            String.valueOf(d.optInt("id")),
                            d.optString("name"),
                            terminalName.isEmpty() ? "Any terminal" : "Terminal: " + terminalName));
                }
            }
        } else {
            showError(result.httpStatus == 0
                    ? "Unable to connect to the server. Please check your connection and try again."
                    : !TextUtils.isEmpty(result.message) ? result.message
                            : "Couldn't load Terminal Dispatcher accounts.");
        }
        if (step == STEP_CONDUCTOR) {
            pickAdapter.setItems(dispatcherItems);
            showEmptyIfNeeded(dispatchersLoaded, dispatcherItems,
                    "No Terminal Dispatcher accounts are available for this company or terminal.");
        }
    }

    /** POSTs the entered PIN + chosen dispatcher to {@code terminalPinLogin}; on success saves the
     *  dispatcher session and enters the terminal dispatcher screen. */
    private void dispatcherPinLogin() {
        setLoading(true, "Signing in…");
        Map<String, String> params = new HashMap<>();
        params.put("user_id", selectedDispatcherId);
        params.put("pin", pin.toString());
        ApiClient.post(this, "api/auth/terminalPinLogin.php", params, result -> {
            setLoading(false);
            JSONObject user = result.success && result.data != null
                    ? result.data.optJSONObject("user") : null;
            String token = result.success && result.data != null ? result.data.optString("token", "")
                    : "";
            // Sign-in counts only with both a user object and a non-empty token. Anything else
            // goes through the PIN rejection path.
            if (user == null || token.isEmpty()) {
                pin.setLength(0);
                updatePinDots();
                onPinRejected(result, result.httpStatus == 0
                        ? "Unable to connect to the server. Please check your connection and try again."
                        : !TextUtils.isEmpty(result.message) ? result.message
                                : "Incorrect PIN. Please try again.");
                return;
            }
            TokenStore.save(this, token, user.optInt("id"),
                    user.optString("name", selectedDispatcherName),
                    user.optString("email", ""));
            TokenStore.saveRole(this, "terminal_dispatcher");
            TokenStore.markSessionStart(this);
            BrandingRepository.refresh(this);
            // Remember the PIN for offline checks, as for a conductor.
            OfflinePinStore.remember(this, String.valueOf(user.optInt("id")), params.get("pin"));
            OfflineCacheWarmer.warm(this);
            Intent intent = new Intent(this, TerminalDispatcherActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Shows or hides the central loader and marks the screen busy. The loader shows
     * {@code stepLabel}, or the current step's default label when none is given.
     */
    private void setLoading(boolean isLoading, String stepLabel) {
        // busy blocks picks, digits, backspace, mode switching and the Change link until loading
        // ends.
        busy = isLoading;
        if (isLoading) {
            loader.setLabel(TextUtils.isEmpty(stepLabel) ? loadingLabel() : stepLabel);
            emptyText.setVisibility(View.GONE);
        }
        loader.setLoading(isLoading);
    }

    private void setLoading(boolean isLoading) {
        setLoading(isLoading, null);
    }

    /** The default loader label for the current step. */
    private String loadingLabel() {
        if (step == STEP_CONDUCTOR) {
            return dispatcherMode ? "Loading terminal dispatchers…" : "Loading conductors…";
        }
        if (step == STEP_PIN) return "Verifying PIN…";
        if (step == STEP_BUS) return "Checking available buses…";
        if (step == STEP_DRIVER) return "Checking available drivers…";
        return "Please wait…";
    }

    private void showError(String message) {
        errorText.setText(message);
        errorAlert.setVisibility(View.VISIBLE);
    }

    private void showActiveTripSyncError() {
        pinVerified = false;
        new AlertDialog.Builder(this)
                .setTitle("Sync Problem")
                .setMessage("Your active trip could not be fully synchronized. Please try again or contact the administrator.")
                .setPositiveButton("Retry Sync", (dialog, which) -> verifyPin())
                .setNegativeButton("Cancel", (dialog, which) -> {
                    pin.setLength(0);
                    updatePinDots();
                })
                .setCancelable(false)
                .show();
    }
}
