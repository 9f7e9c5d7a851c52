/*
 * Walks OfflinePinStore through one user's PIN history: no stored PIN, a match, wrong tries
 * counting down, and then a lock. Each result carries a status and a number whose meaning depends
 * on that status. Records are kept per user id.
 */
package com.example.bits_conductor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflinePinStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void noPinThenWrongTriesCountDownToALockThatRefusesEvenTheRightPin() {
        assertEquals(OfflinePinStore.Status.NONE, OfflinePinStore.check(context, "101", "1234").status);

        OfflinePinStore.remember(context, "101", "1234");
        assertEquals(OfflinePinStore.Status.OK, OfflinePinStore.check(context, "101", "1234").status);
        // After a good check, four wrong tries report 4, 3, 2 and 1 tries left, and the fifth
        // locks for 300 seconds.
        for (int left = 4; left >= 1; left--) {
            OfflinePinStore.Result wrong = OfflinePinStore.check(context, "101", "9999");
            assertEquals(OfflinePinStore.Status.WRONG, wrong.status);
            assertEquals(left, wrong.value);
        }
        OfflinePinStore.Result locked = OfflinePinStore.check(context, "101", "9999");
        assertEquals(OfflinePinStore.Status.LOCKED, locked.status);
        assertEquals(300, locked.value);
        // While the lock holds, the correct PIN is refused as well.
        assertEquals(OfflinePinStore.Status.LOCKED, OfflinePinStore.check(context, "101", "1234").status);
        assertTrue(OfflinePinStore.lockedSeconds(context, "101") > 290);

        // Another user is not affected, and a PIN the server accepts again lifts the lock.
        OfflinePinStore.remember(context, "102", "2345");
        assertEquals(OfflinePinStore.Status.OK, OfflinePinStore.check(context, "102", "2345").status);
        // Remembering user 101's PIN again, as after the server accepts it, clears that user's
        // lock.
        OfflinePinStore.remember(context, "101", "1234");
        assertEquals(OfflinePinStore.Status.OK, OfflinePinStore.check(context, "101", "1234").status);
    }
}
