/*
 * Points the app's preferences at a StandInServer on a free local port, brings up a validated
 * Wi-Fi network, and opens the launcher intent. The run loop alternates a 16 ms step of the main
 * looper with 16 ms of real sleep, so work finishing on network threads gets posted and run. Each
 * activity the app starts is passed to open, which keeps the controllers in a list that acts as
 * the back stack. The loop ends once a screen that is not finishing has started nothing for
 * SETTLED_MS, or after LIMIT_MS. save then draws the front screen's decor view into a PNG.
 */
package com.example.bits_conductor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Runs the app under Robolectric, its host here, against the stand-in server: a fresh install on a
 * phone with a working network opens its launcher activity, the main looper advances in step with
 * real time, and every screen the app starts is brought up the way the system would. When the app
 * has settled on a screen, the host prints which one and saves a picture of it as
 * target/app-host.png.
 *
 * <p>Started with {@code mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false};
 * the name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class AppHost {

    /** A screen that starts nothing else for this long (app time) is where the start ends. */
    private static final long SETTLED_MS = 10_000;
    /**
     * One frame at 60 Hz, rounded to whole milliseconds.
     */
    private static final long FRAME_MS = 16;
    /**
     * Upper bound on app time: 120000 ms is 7500 frames, after which the loop stops even if
     * screens keep opening.
     */
    private static final long LIMIT_MS = 120_000;

    /**
     * Controllers of the screens not yet destroyed, oldest first; the last entry is the screen in
     * front.
     */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Port 0 lets the server pick a free port, which port() reads back below.
        StandInServer server = StandInServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Uses commit rather than apply, so the server address is written before the first
            // activity is created.
            app.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                    .putString("resolved_server_base_url", "http://127.0.0.1:" + server.port() + "/")
                    .commit();
            connectNetwork(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = open(launch);
            // App time at which the latest screen opened; starting at 0 counts the launcher screen
            // from the start of the loop.
            long quietSince = 0;
            for (long elapsed = 0; elapsed < LIMIT_MS; elapsed += FRAME_MS) {
                // One frame of app time, then the same in real time for the network and other threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
                Thread.sleep(FRAME_MS);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    screen = open(next);
                    quietSince = elapsed;
                } else if (elapsed - quietSince >= SETTLED_MS && !screen.isFinishing()) {
                    break;
                }
            }
            System.out.println("AppHost: reached " + screen.getClass().getName());
            File picture = new File("target/app-host.png");
            save(screen, picture);
            System.out.println("AppHost: picture saved as " + picture.getPath());
        } finally {
            // The server is stopped even when opening or saving a screen throws.
            server.stop();
        }
    }

    /** The default network is a validated Wi-Fi network, as on a phone that is online. */
    private static void connectNetwork(Application app) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        // Capabilities are set before the callbacks run, so a callback that queries the
        // ConnectivityManager sees a validated Wi-Fi network.
        shadowOf(cm).setNetworkCapabilities(network, caps);
        // The app registered its network callbacks when it was created; the network comes up now.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Each callback first hears that the network is available and then gets its
            // capabilities, the order the system uses.
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, caps);
        }
    }

    /**
     * Brings up the activity an intent names, as the system would: the screen in front pauses,
     * the new one is created and resumed, the old one stops, and finished screens (or the whole
     * task, for CLEAR_TASK) are destroyed.
     */
    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> previous = task.isEmpty() ? null : task.get(task.size() - 1);
        // The front screen is paused before the new one is created, as the system does.
        if (previous != null) previous.pause();
        // setup takes the new screen through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) previous.stop();
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        // Iterates over a copy, because matching controllers are removed from task inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(task)) {
            if (clearTask || c.get().isFinishing()) {
                // The previous screen was already paused and stopped above, so it is only
                // destroyed; any other screen is paused and stopped first.
                if (c != previous) c.pause().stop();
                c.destroy();
                task.remove(c);
            }
        }
        // The new screen is added after the sweep, so a CLEAR_TASK intent leaves it as the only
        // entry.
        task.add(next);
        System.out.println("AppHost: opened " + type.getName());
        return next.get();
    }

    private static void save(Activity screen, File file) throws IOException {
        DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
        View root = screen.getWindow().getDecorView();
        // Measured and laid out at the display size before drawing: w360dp-h740dp at xxhdpi (3×)
        // gives 1080 × 2220 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
