package com.example.bits_conductor.printing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.example.bits_conductor.util.PrinterStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one link to the 58 mm ESC/POS thermal printer: a Bluetooth serial (SPP) socket to the
 * printer the operator picked, or to the remembered one ({@link PrinterStore}). Bytes are sent as
 * {@link ReceiptFormatter} made them.
 *
 * <p>Call it from the main thread. Connecting and writing run on one background thread, in call
 * order; listeners and print callbacks run on the main thread.
 */
public final class ThermalPrinter {

    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    public interface Listener {
        /** {@code deviceName} is the printer's label while connecting or connected, else null. */
        void onStatusChanged(State state, String deviceName);

        /** {@code message} is text for the operator; {@code detail} is technical and may be null. */
        void onLog(String message, String detail);
    }

    /** Called once per {@link #print}; on failure {@code message} is a full sentence. */
    public interface PrintCallback {
        void onResult(boolean ok, String message);
    }

    /** Serial Port Profile, the RFCOMM service Bluetooth receipt printers offer. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Pause between attempts to reach the remembered printer while the app is in front. */
    private static final long RETRY_DELAY_MS = 5_000;

    private static final String NOT_CONNECTED =
            "The printer isn't connected. Connect it in Printer Setup, then try again.";
    private static final String WRITE_FAILED =
            "The printer stopped responding. Make sure it is on, has paper and is close by.";

    private static ThermalPrinter instance;

    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** A single thread, so a print queued behind a connect waits for it and jobs keep their order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "thermal-printer");
        t.setDaemon(true);
        return t;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable retry = this::ensureConnected;

    private State state = State.DISCONNECTED;
    private String deviceName;
    /** Bumped by every connect and disconnect, so the late result of an older attempt is dropped. */
    private int attempt;
    private boolean autoReconnecting;
    /** The open link. */
    private volatile BluetoothSocket socket;
    /** The socket of the attempt under way, so a disconnect can break off a blocking connect. */
    private volatile BluetoothSocket opening;

    private ThermalPrinter(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized ThermalPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new ThermalPrinter(context);
        }
        return instance;
    }

    public State getState() {
        return state;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /** Label of the printer connected or being connected to; null when disconnected. */
    public String getConnectedDeviceName() {
        return deviceName;
    }

    public boolean hasRememberedPrinter() {
        return PrinterStore.getLastAddress(appContext) != null;
    }

    /** True while the remembered printer is being reached again, between attempts included. */
    public boolean isAutoReconnecting() {
        return autoReconnecting;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops any current link and connects to {@code device}. Without BLUETOOTH_CONNECT reading the
     * device's name throws SecurityException here, before anything changes.
     */
    public void connect(BluetoothDevice device) {
        String label = labelOf(device);
        stopRetrying();
        open(device, label, false);
    }

    /**
     * Starts reconnecting to the remembered printer unless a link is up or being made. Does
     * nothing without a remembered printer, Bluetooth or the permission.
     *
     * @return true when connected or an attempt is under way
     */
    public boolean ensureConnected() {
        if (state != State.DISCONNECTED) {
            return true;
        }
        String address = PrinterStore.getLastAddress(appContext);
        BluetoothManager manager = appContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (address == null || adapter == null || !hasConnectPermission()) {
            return false;
        }
        try {
            if (!adapter.isEnabled()) {
                return false;
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            String label = labelOf(device);
            main.removeCallbacks(retry);
            autoReconnecting = true;
            open(device, label, true);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Closes the link and stops reconnecting. The printer stays remembered. */
    public void disconnect() {
        stopRetrying();
        attempt++;
        closeLink();
        setState(State.DISCONNECTED, null);
    }

    /** Sends ESC/POS bytes as they are. */
    public void print(byte[] escPos, PrintCallback cb) {
        BluetoothSocket s = socket;
        if (state != State.CONNECTED || s == null) {
            main.post(() -> cb.onResult(false, NOT_CONNECTED));
            return;
        }
        io.execute(() -> {
            try {
                OutputStream out = s.getOutputStream();
                out.write(escPos);
                out.flush();
                main.post(() -> cb.onResult(true, "Printed."));
            } catch (IOException e) {
                main.post(() -> {
                    onLinkLost(s, e);
                    cb.onResult(false, WRITE_FAILED);
                });
            }
        });
    }

    /** Prints a short sample slip; the outcome is reported through {@link Listener#onLog}. */
    public void testPrint() {
        if (!isConnected()) {
            log("Connect a printer first, then run the test print.", null);
            return;
        }
        String label = deviceName;
        List<ReceiptLine> lines = Arrays.asList(
                ReceiptLine.title("PRINTER TEST"),
                ReceiptLine.center(label),
                ReceiptLine.hr(),
                ReceiptLine.row("Paper", "58 mm"),
                ReceiptLine.row("Characters per line", "32"),
                ReceiptLine.hr(),
                ReceiptLine.footer("This printer is ready for receipts."));
        print(ReceiptFormatter.toEscPos(lines), (ok, message) ->
                log(ok ? "Test print sent to " + label + "." : message, null));
    }

    /** The app came to the front: reach the remembered printer again. */
    public void onAppForeground() {
        ensureConnected();
    }

    /** The app went to the background: no more reconnect attempts until it returns. */
    public void onAppBackground() {
        stopRetrying();
    }

    private void open(BluetoothDevice device, String label, boolean auto) {
        closeLink();
        int id = ++attempt;
        setState(State.CONNECTING, label);
        io.execute(() -> {
            BluetoothSocket s = null;
            try {
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                opening = s;
                s.connect();
                BluetoothSocket opened = s;
                main.post(() -> onOpened(id, opened, device.getAddress(), label));
            } catch (IOException | SecurityException e) {
                closeQuietly(s);
                main.post(() -> onOpenFailed(id, label, auto, e));
            } finally {
                opening = null;
            }
        });
    }

    private void onOpened(int id, BluetoothSocket s, String address, String label) {
        if (id != attempt) {
            // A disconnect or another connect came first.
            closeQuietly(s);
            return;
        }
        socket = s;
        autoReconnecting = false;
        PrinterStore.save(appContext, address, label);
        setState(State.CONNECTED, label);
        log("Connected to " + label + ".", address);
    }

    private void onOpenFailed(int id, String label, boolean auto, Exception e) {
        if (id != attempt) {
            return;
        }
        setState(State.DISCONNECTED, null);
        if (!auto) {
            log("Couldn't connect to " + label + ". Check that the printer is on and close by, "
                    + "then try again.", e.getMessage());
        } else if (autoReconnecting) {
            main.postDelayed(retry, RETRY_DELAY_MS);
        }
    }

    private void onLinkLost(BluetoothSocket s, IOException e) {
        if (socket != s) {
            return;
        }
        attempt++;
        closeLink();
        setState(State.DISCONNECTED, null);
        log("Lost the printer connection. Reconnecting…", e.getMessage());
        ensureConnected();
    }

    private void stopRetrying() {
        autoReconnecting = false;
        main.removeCallbacks(retry);
    }

    private void closeLink() {
        BluetoothSocket s = socket;
        socket = null;
        closeQuietly(s);
        closeQuietly(opening);
    }

    private static void closeQuietly(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    /** The device name; else the remembered name for the remembered address; else the address. */
    private String labelOf(BluetoothDevice device) {
        String name = device.getName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String lastName = PrinterStore.getLastName(appContext);
        if (lastName != null && device.getAddress().equals(PrinterStore.getLastAddress(appContext))) {
            return lastName;
        }
        return device.getAddress();
    }

    private boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void setState(State newState, String name) {
        state = newState;
        deviceName = name;
        for (Listener listener : listeners) {
            listener.onStatusChanged(newState, name);
        }
    }

    private void log(String message, String detail) {
        for (Listener listener : listeners) {
            listener.onLog(message, detail);
        }
    }
}
