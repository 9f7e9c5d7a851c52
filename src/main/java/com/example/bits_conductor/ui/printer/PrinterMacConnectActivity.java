package com.example.bits_conductor.ui.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Connect to a thermal printer by its Bluetooth MAC address.
 *
 * <p>The conductor types the address or scans it from the printer's QR code.
 * The app calls {@code ThermalPrinter.connect(device)} directly and uses the
 * real outcome (connected / timed out) as the result.
 *
 * <p>On a successful connect the activity finishes, returning to wherever the
 * conductor came from ({@code ThermalPrinter} holds the now-connected state).
 * On failure it stays put with a clear reason, so the conductor can fix the
 * address and retry.
 */
public class PrinterMacConnectActivity extends BaseActivity {

    /**
     * Optional intent extra: when {@code true} the activity opens the printer's
     * QR scanner immediately instead of waiting for the conductor to type.
     */
    public static final String EXTRA_START_SCAN = "start_scan";

    /**
     * After this long without a CONNECTED event, onTimeout abandons the attempt and disconnects
     * the printer.
     */
    private static final long CONNECT_TIMEOUT_MS = 20_000;

    private TextInputLayout macField;
    private TextInputEditText macInput;
    private View statusRow;
    private View statusProgress;
    private ImageView statusIcon;
    private TextView statusText;
    private MaterialButton connectButton;

    private ThermalPrinter printer;
    private ThermalPrinter.Listener printerListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** True from "connect tapped" until the printer connects / fails / times out. */
    private boolean connecting = false;
    /**
     * Read in onCreate. If the scan is cancelled and the field is still empty, the screen closes
     * instead of waiting for typing.
     */
    private boolean launchedForScan = false;

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // Granting re-enters connect(), which repeats every check, including the
                // permission check.
                if (granted) connect();
                else showFailure("Bluetooth permission is needed to connect. "
                        + "Allow Nearby devices for this app in Android Settings.");
            });

    /**
     * Launches the embedded QR scanner. The result's contents are the raw QR
     * payload; if it holds a valid address we fill the field and connect
     * straight away, otherwise we explain and leave the scanner available.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                String contents = result.getContents();
                if (contents == null) {
                    // Cancelled or scan failed — if the screen was opened just to scan
                    // and nothing has been entered, leave it.
                    if (launchedForScan && address().isEmpty()) finish();
                    return;
                }
                String addr = MacAddressFormatter.extractMac(contents);
                if (addr == null) {
                    showFailure("That QR code doesn't contain a printer MAC address. "
                            + "Scan the printer's QR again, or type the address.");
                    return;
                }
                // extractMac already returns the canonical form, so the formatter leaves the text
                // unchanged.
                macInput.setText(addr);     // fires the formatter + validation
                // connect() still returns early if the address is invalid or a connect is already
                // running.
                connect();                  // an exact, scanned address — connect now
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_mac_connect);

        macField = findViewById(R.id.macField);
        macInput = findViewById(R.id.macInput);
        statusRow = findViewById(R.id.statusRow);
        statusProgress = findViewById(R.id.statusProgress);
        statusIcon = findViewById(R.id.statusIcon);
        statusText = findViewById(R.id.statusText);
        connectButton = findViewById(R.id.connectButton);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        connectButton.setOnClickListener(v -> connect());

        macInput.addTextChangedListener(new MacAddressFormatter(macInput));
        macInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Editing the address after a failed attempt clears the old error state.
                if (!connecting) statusRow.setVisibility(View.GONE);
                renderValidation();
            }
        });
        macInput.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false when the address is invalid leaves the Done key to its default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE && isValid()) {
                connect();
                return true;
            }
            return false;
        });

        printer = ThermalPrinter.getInstance(this);
        printerListener = new ThermalPrinter.Listener() {
            @Override public void onStatusChanged(ThermalPrinter.State state, String deviceName) {
                // Only CONNECTED during this screen's own attempt counts. Failure states are not
                // handled here; the timeout reports them instead.
                if (connecting && state == ThermalPrinter.State.CONNECTED) onConnected(deviceName);
            }
            @Override public void onLog(String message, String detail) { }
        };
        printer.addListener(printerListener);

        findViewById(R.id.scanQrButton).setOnClickListener(v -> startScan());

        renderValidation();     // start disabled — the field is empty

        // Opened to scan: skip the typing and scan right away.
        launchedForScan = getIntent().getBooleanExtra(EXTRA_START_SCAN, false);
        // On recreation the scanner has already been launched once, so it is not opened a second
        // time.
        if (launchedForScan && savedInstanceState == null) {
            startScan();
        } else {
            macInput.requestFocus();
        }
    }

    /** Opens the embedded QR scanner (no-op while a connect is in flight). */
    private void startScan() {
        // Scanning during a connect could start a second attempt from the scan result.
        if (connecting) return;
        scanLauncher.launch(new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Point the camera at the printer's QR code")
                .setBeepEnabled(true)
                .setOrientationLocked(false));
    }

    private String address() {
        // getText() can be null, so an empty string stands in for it.
        return macInput.getText() == null ? "" : macInput.getText().toString().trim().toUpperCase();
    }

    private boolean isValid() {
        return MacAddressFormatter.MAC_ADDRESS_PATTERN.matcher(address()).matches();
    }

    private void renderValidation() {
        String typed = address();
        boolean valid = isValid();
        // An error only shows at full length (12 digits plus 5 colons). Shorter input counts as
        // still being typed and only gets the helper text.
        if (typed.length() == 17 && !valid) {
            macField.setError("That isn't a valid MAC address.");
        } else {
            macField.setError(null);
            macField.setHelperText(valid
                    ? "Looks good — tap Connect."
                    : "12 characters (0–9, A–F). Colons are added for you.");
        }
        // Connect stays disabled during an attempt, so only one attempt can run at a time.
        connectButton.setEnabled(valid && !connecting);
    }

    private void connect() {
        // Guards every entry point: the button, IME Done, a scan result and the permission result.
        if (connecting || !isValid()) return;

        // Android 12+ needs the BLUETOOTH_CONNECT runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }

        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            showFailure("This device doesn't support Bluetooth.");
            return;
        }
        if (!adapter.isEnabled()) {
            showFailure("Bluetooth is off. Turn it on, then tap Connect again.");
            return;
        }

        final BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for an address it rejects.
            device = adapter.getRemoteDevice(address());
        } catch (IllegalArgumentException e) {
            macField.setError("That isn't a valid MAC address.");
            return;
        }

        // This is set before printer.connect, so a CONNECTED event fired during that call still
        // reaches onConnected.
        setConnecting(true);
        showStatus(true, 0, 0, "Connecting to " + address() + "…");
        // The timeout is posted before connecting, so even an attempt that never reports back
        // ends.
        handler.postDelayed(this::onTimeout, CONNECT_TIMEOUT_MS);
        try {
            printer.connect(device);     // shared singleton
        } catch (SecurityException e) {
            // This clears the timeout just posted; nothing else is pending on this handler at that
            // point.
            handler.removeCallbacksAndMessages(null);
            setConnecting(false);
            showFailure("Bluetooth permission is needed to connect. "
                    + "Allow Nearby devices for this app in Android Settings.");
        }
    }

    /** The printer reported CONNECTED — confirm and close the screen. */
    private void onConnected(String deviceName) {
        // Cancels the timeout so it cannot disconnect the fresh connection.
        handler.removeCallbacksAndMessages(null);
        setConnecting(false);
        showStatus(false, R.drawable.ic_check_circle, R.color.bits_success,
                "Connected" + (deviceName != null ? " to " + deviceName : "") + ".");
        StatusBanner.makeText(this, "Printer connected.", Toast.LENGTH_SHORT).show();
        // Give the conductor a beat to read the confirmation, then return.
        handler.postDelayed(() -> {
            // The conductor may already have left with Back during the delay.
            if (!isFinishing()) finish();
        }, 900);
    }

    /** No connection within the timeout. */
    private void onTimeout() {
        // The attempt may already have succeeded or been cancelled.
        if (!connecting) return;
        // This drops the half-open attempt so a retry starts clean.
        printer.disconnect();
        setConnecting(false);
        showFailure("Couldn't connect. Check that the printer is switched on, charged "
                + "and close to this phone, and that the address is right — then try again.");
    }

    private void setConnecting(boolean connecting) {
        this.connecting = connecting;
        macInput.setEnabled(!connecting);
        connectButton.setText(connecting ? "Connecting…" : "Connect");
        renderValidation();     // re-derives enabled-ness from !connecting
    }

    private void showFailure(String message) {
        showStatus(false, R.drawable.ic_alert_circle, R.color.bits_danger, message);
    }

    private void showStatus(boolean spinning, int iconRes, int tintRes, String message) {
        statusRow.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(spinning ? View.VISIBLE : View.GONE);
        statusIcon.setVisibility(spinning ? View.GONE : View.VISIBLE);
        // Spinning callers pass 0 for both resources, so those values are only read when the icon
        // is shown.
        if (!spinning) {
            statusIcon.setImageResource(iconRes);
            statusIcon.setImageTintList(ColorStateList.valueOf(getColor(tintRes)));
        }
        statusText.setText(message);
        statusText.setTextColor(getColor(spinning ? R.color.bits_text : tintRes));
    }

    @Override
    protected void onDestroy() {
        // Drops both the pending timeout and the delayed finish after a success.
        handler.removeCallbacksAndMessages(null);
        // Don't tear down an established connection on leaving the screen — but if it
        // hasn't come up yet, don't leave a stray socket dangling.
        if (connecting && printer != null && !printer.isConnected()) printer.disconnect();
        // The printer is a shared singleton, so its listener must not keep holding this activity.
        if (printer != null && printerListener != null) printer.removeListener(printerListener);
        super.onDestroy();
    }
}
