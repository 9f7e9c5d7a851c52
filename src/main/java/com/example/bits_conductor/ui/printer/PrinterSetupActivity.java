package com.example.bits_conductor.ui.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.PrinterStore;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Printer pairing screen.
 *
 * Lists the already-paired Bluetooth devices and lets the operator pick one
 * to connect, run a test print, or disconnect. The connection itself lives
 * in the shared {@link ThermalPrinter} instance; this screen only adds and
 * removes its listener.
 *
 * "Pair New" opens the system Bluetooth settings; after pairing there,
 * returning to this screen will list the new device.
 */
public class PrinterSetupActivity extends BaseActivity {

    /**
     * Strings to show in the device list's empty state — one per failure
     * mode, so the operator sees the actual reason instead of always being
     * told "no paired devices yet".
     */
    private static final String BLUETOOTH_OFF_TEXT =
            "This app can't detect Bluetooth as on. Toggle Bluetooth off and back "
                    + "on, then tap Refresh.";
    private static final String PERMISSION_DENIED_TEXT =
            "Bluetooth permission was denied. Tap here to open this app's Settings, then "
                    + "allow Nearby devices (Bluetooth).";
    private static final String NO_DEVICES_TEXT =
            "No paired Bluetooth devices yet. Tap Pair New to open Bluetooth settings.";
    private static final String READ_FAILED_TEXT =
            "Couldn't read paired devices. Toggle Bluetooth off and back on, "
                    + "then tap Refresh.";
    private static final String UNSUPPORTED_TEXT =
            "This device doesn't support Bluetooth.";

    private TextView statusLabel;
    private View connectionStatusPill;
    private View connectionStatusDot;
    private TextView connectionStatusText;
    private TextView statusDetail;
    private MaterialButton testPrintButton;
    private MaterialButton disconnectButton;
    private ListView deviceListView;
    private TextView emptyDevicesText;

    private ThermalPrinter printer;
    private ThermalPrinter.Listener printerListener;

    private final List<BluetoothDevice> devices = new ArrayList<>();
    private BaseAdapter deviceAdapter;

    /**
     * When true, this screen closes itself shortly after a printer becomes
     * connected. Defaults to false, which keeps the normal stay-on-page
     * behavior.
     */
    public static final String EXTRA_RETURN_WHEN_CONNECTED = "return_when_connected";

    private boolean returnWhenConnected;
    private boolean returning = false;

    /**
     * registerForActivityResult must be called before the activity is started, so the launcher is
     * created as a field initializer rather than on demand.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    // The list is loaded before the reconnect attempt, so the paired devices
                    // appear even if the attempt is slow.
                    loadPairedDevices();
                    // Give the remembered printer a connection attempt now that permission exists.
                    printer.ensureConnected();
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.BLUETOOTH_CONNECT)) {
                    // User denied but can still be asked again.
                    StatusBanner.makeText(this,
                            "Bluetooth permission is required to see paired printers.",
                            Toast.LENGTH_LONG).show();
                    // The rationale case can still show the system dialog, so the hint is not
                    // tappable here. Tapping Refresh asks again.
                    setEmptyState(NO_DEVICES_TEXT, false);
                } else {
                    // "Don't ask again" is in effect — the system dialog will not
                    // appear again, so the user must visit Settings.
                    setEmptyState(PERMISSION_DENIED_TEXT, true);
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_setup);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        statusLabel = findViewById(R.id.printerStatusLabel);
        statusDetail = findViewById(R.id.printerStatusDetail);
        connectionStatusPill = findViewById(R.id.connectionStatusPill);
        connectionStatusDot = findViewById(R.id.connectionStatusDot);
        connectionStatusText = findViewById(R.id.connectionStatusText);
        testPrintButton = findViewById(R.id.testPrintButton);
        disconnectButton = findViewById(R.id.disconnectButton);
        deviceListView = findViewById(R.id.deviceListView);
        emptyDevicesText = findViewById(R.id.emptyDevicesText);

        deviceAdapter = new DeviceListAdapter();
        deviceListView.setAdapter(deviceAdapter);

        printer = ThermalPrinter.getInstance(this);
        printerListener = new ThermalPrinter.Listener() {
            @Override
            public void onStatusChanged(ThermalPrinter.State state, String deviceName) {
                updateStatusUi(state, deviceName);
                returnIfConnected(state);
            }

            @Override
            public void onLog(String message, String detail) {
                StatusBanner.makeText(PrinterSetupActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        };
        // This is read before the listener is registered, so a CONNECTED callback that arrives
        // right after registration already sees the right flag.
        returnWhenConnected = getIntent().getBooleanExtra(EXTRA_RETURN_WHEN_CONNECTED, false);
        printer.addListener(printerListener);

        findViewById(R.id.refreshButton).setOnClickListener(v -> ensurePermissionThenLoad());

        findViewById(R.id.openBluetoothSettingsButton)
                .setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)));

        // The manual connect screen opens without the scan extra. The QR button below opens the
        // same screen with "start_scan" set.
        findViewById(R.id.manualConnectButton)
                .setOnClickListener(v -> startActivity(new Intent(this, PrinterMacConnectActivity.class)));

        // QR scan entry point: opens the MAC connect screen and asks it to start scanning.
        findViewById(R.id.scanQrConnectButton)
                .setOnClickListener(v -> startActivity(
                        new Intent(this, PrinterMacConnectActivity.class)
                                .putExtra("start_scan", true)));

        testPrintButton.setOnClickListener(v -> printer.testPrint());

        deviceListView.setOnItemClickListener((parent, view, position, id) -> connectToDevice(position));

        // Render whatever state the printer is already in, then load the
        // paired-device list (requesting permission first if needed).
        updateStatusUi(printer.getState(), printer.getConnectedDeviceName());
        // This covers a printer that is already connected when the screen opens. No state change
        // may follow, so the listener alone would never trigger the close.
        returnIfConnected(printer.getState());
        ensurePermissionThenLoad();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This reloads the list after returning from the system Bluetooth or app settings pages.
        // On first start it repeats the load from onCreate, which is harmless because the load
        // clears the list first.
        if (hasBluetoothPermission()) {
            loadPairedDevices();
            // Make sure a remembered printer attempts to reconnect.
            if (!printer.isConnected() && printer.hasRememberedPrinter()) {
                printer.ensureConnected();
            }
        }
        updateStatusUi(printer.getState(), printer.getConnectedDeviceName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is null only if onCreate stopped before assigning it. In that case there is
        // nothing to remove.
        if (printerListener != null) {
            printer.removeListener(printerListener);
        }
    }

    private boolean hasBluetoothPermission() {
        // Below Android 12 (API 31) BLUETOOTH_CONNECT is not a runtime permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void ensurePermissionThenLoad() {
        if (hasBluetoothPermission()) {
            loadPairedDevices();
        } else {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }

    private void loadPairedDevices() {
        // Clearing and notifying first means every early return below leaves an empty list under
        // the hint, never the devices from a previous load.
        devices.clear();
        deviceAdapter.notifyDataSetChanged();

        BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
        // getSystemService can return null, so the adapter lookup is guarded before the legacy
        // fallback.
        BluetoothAdapter adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        if (adapter == null) {
            // Fall back to the legacy accessor before reporting "no Bluetooth".
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (adapter == null) {
            setEmptyState(UNSUPPORTED_TEXT, false);
            return;
        }
        // isEnabled() can throw SecurityException under a Bluetooth runtime
        // permission model; guard it alongside the getter.
        boolean enabled;
        try {
            enabled = adapter.isEnabled();
        } catch (SecurityException e) {
            setEmptyState(PERMISSION_DENIED_TEXT, true);
            return;
        }
        if (!enabled) {
            setEmptyState(BLUETOOTH_OFF_TEXT, false);
            return;
        }

        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            setEmptyState(PERMISSION_DENIED_TEXT, true);
            return;
        }
        // A null set is treated as a read failure, not as "no devices", so the operator gets the
        // toggle-and-refresh advice.
        if (bonded == null) {
            setEmptyState(READ_FAILED_TEXT, false);
            return;
        }
        // If the name check below fails, the devices are taken out of this list again, so it
        // still matches what the adapter was last told.
        devices.addAll(bonded);
        // Touch getName() once so a revoked permission surfaces here too,
        // rather than inside the list adapter's getView().
        try {
            // getName() is called only for its SecurityException; the returned name is thrown away
            // here.
            for (BluetoothDevice device : devices) {
                device.getName();
            }
        } catch (SecurityException e) {
            devices.clear();
            setEmptyState(PERMISSION_DENIED_TEXT, true);
            return;
        }

        deviceAdapter.notifyDataSetChanged();
        if (devices.isEmpty()) {
            setEmptyState(NO_DEVICES_TEXT, false);
        } else {
            emptyDevicesText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the empty-state hint and controls whether tapping it opens this
     * app's settings page.
     */
    private void setEmptyState(String message, boolean openAppSettingsOnTap) {
        emptyDevicesText.setText(message);
        emptyDevicesText.setVisibility(View.VISIBLE);
        if (openAppSettingsOnTap) {
            emptyDevicesText.setOnClickListener(v -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            });
        } else {
            // Clearing the listener matters because the same view is reused. Without it, a later
            // non-permission message would still open app settings when tapped.
            emptyDevicesText.setOnClickListener(null);
        }
    }

    private void connectToDevice(int position) {
        // Positions come from the list view. The guard ignores a tap on a row that a reload has
        // since removed.
        if (position < 0 || position >= devices.size()) {
            return;
        }
        // Permission can be revoked while this screen stays open, so it is checked again before
        // each connect.
        if (!hasBluetoothPermission()) {
            permissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        printer.connect(devices.get(position));
    }

    /**
     * When asked to return once connected, confirms the connection and closes
     * this screen after a short delay so the message can be read. The
     * {@link #returning} guard keeps repeated CONNECTED updates from
     * scheduling the close twice.
     */
    private void returnIfConnected(ThermalPrinter.State state) {
        if (!returnWhenConnected || returning || state != ThermalPrinter.State.CONNECTED) {
            return;
        }
        // The flag is never reset, so one instance of this screen schedules at most one close.
        returning = true;
        StatusBanner.makeText(this, "Printer connected — you can continue.", Toast.LENGTH_SHORT).show();
        // The close runs on the main looper 800 ms later. If the operator has already left with
        // Back, the isFinishing() check skips a second finish().
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isFinishing()) finish();
        }, 800);
    }

    private void updateStatusUi(ThermalPrinter.State state, String deviceName) {
        boolean connected = state == ThermalPrinter.State.CONNECTED;
        // Connecting, or a remembered printer being restored in the background —
        // distinct from "never connected".
        boolean reconnecting = state == ThermalPrinter.State.CONNECTING
                || (state == ThermalPrinter.State.DISCONNECTED
                        && printer.isAutoReconnecting());
        // Fall back to the remembered printer's name.
        String displayName = deviceName != null ? deviceName : PrinterStore.getLastName(this);

        if (connected) {
            statusLabel.setText(displayName != null ? displayName : "Bluetooth Printer");
            statusDetail.setText("Ready to print receipts");
        } else if (reconnecting) {
            statusLabel.setText(displayName != null ? displayName : "Bluetooth Printer");
            statusDetail.setText(state == ThermalPrinter.State.CONNECTING
                    ? "Connecting…" : "Reconnecting…");
        } else {
            statusLabel.setText("No Printer Connected");
            statusDetail.setText("Connect a paired printer below");
        }
        // Test print is enabled only in the CONNECTED state.
        testPrintButton.setEnabled(connected);

        // The second button has four roles: Disconnect when connected, a disabled "Reconnecting…"
        // label, "Reconnect Printer" when idle with a remembered printer, and disabled otherwise.
        if (connected) {
            // Actively connected → a real disconnect is possible and useful.
            disconnectButton.setEnabled(true);
            disconnectButton.setText("Disconnect");
            disconnectButton.setStrokeColorResource(R.color.bits_danger);
            disconnectButton.setTextColor(ContextCompat.getColor(this, R.color.bits_danger));
            // The click handler is replaced on every status update, so it always matches the label
            // being shown.
            disconnectButton.setOnClickListener(v -> printer.disconnect());
        } else if (reconnecting) {
            // Already reconnecting — nothing for the operator to do.
            disconnectButton.setEnabled(false);
            disconnectButton.setText("Reconnecting…");
            disconnectButton.setStrokeColorResource(R.color.bits_accent);
            disconnectButton.setTextColor(ContextCompat.getColor(this, R.color.bits_accent_text));
            disconnectButton.setOnClickListener(null);
        } else if (printer.hasRememberedPrinter()) {
            // Idle but a remembered printer exists — repurpose the slot as an
            // explicit "Reconnect Printer" prompt.
            disconnectButton.setEnabled(true);
            disconnectButton.setText("Reconnect Printer");
            disconnectButton.setStrokeColorResource(R.color.bits_accent);
            disconnectButton.setTextColor(ContextCompat.getColor(this, R.color.bits_accent_text));
            disconnectButton.setOnClickListener(v -> printer.ensureConnected());
        } else {
            // Nothing connected and nothing to reconnect to — greyed out.
            disconnectButton.setEnabled(false);
            disconnectButton.setText("Disconnect");
            disconnectButton.setOnClickListener(null);
        }

        // Connection status pill shows the three-state status.
        String pillText = connected ? "CONNECTED" : (reconnecting ? "CONNECTING" : "DISCONNECTED");
        connectionStatusText.setText(pillText);
        int tone = connected ? R.color.bits_success
                : (reconnecting ? R.color.bits_warning_text : R.color.bits_muted);
        int toneColor = ContextCompat.getColor(this, tone);
        connectionStatusPill.setBackgroundTintList(ColorStateList.valueOf(toneColor));
        connectionStatusDot.setBackgroundTintList(ColorStateList.valueOf(toneColor));
    }

    /** Resolves a device name, falling back if it is empty or the permission is missing. */
    private String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            // An empty name falls back the same way as a null name, so a row is never left blank.
            return (name != null && !name.isEmpty()) ? name : "Unknown device";
        } catch (SecurityException e) {
            return "Unknown device";
        }
    }

    private final class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ids are positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Both text fields are set on every call, so a reused row never
            // shows the previous device.
            if (convertView == null) {
                convertView = getLayoutInflater()
                        .inflate(R.layout.list_item_printer_device, parent, false);
            }
            // This read is not guarded. If a revoked permission hits the name check here, safeName
            // absorbs it.
            BluetoothDevice device = devices.get(position);
            ((TextView) convertView.findViewById(R.id.deviceRowName)).setText(safeName(device));
            ((TextView) convertView.findViewById(R.id.deviceRowAddress)).setText(device.getAddress());
            return convertView;
        }
    }
}
