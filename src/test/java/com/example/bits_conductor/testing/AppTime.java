package com.example.bits_conductor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets the app's clock run: the main looper advances 50 ms of app time per step (timed posts such
 * as the splash hold, the sign-in check labels and the prefetch pauses run), while real time passes
 * for the server replies. Fails after 60 s of app time.
 */
public final class AppTime {

    private AppTime() {
    }

    public static void runUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Condition not met within 60 s of app time");
    }
}
