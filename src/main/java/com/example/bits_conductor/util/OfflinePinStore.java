/*
 * Keeps, per user, a random 16-byte salt and a PBKDF2-HMAC-SHA256 hash of the PIN in a private
 * preference file, and checks entered PINs against them. Every key is a fixed prefix plus the user
 * id, so each user's entries stay apart. remember replaces the salt and hash and wipes that user's
 * failure count and lockout. check reads the stored salt and hash, asks lockedSeconds first, and
 * then either clears the counters on a match or counts the miss, turning the fifth miss into a
 * lockout time stamp. remember and check lock the class, so their counter updates do not
 * interleave.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Lets a PIN be checked on the phone when the server can't be reached. Only a slow salted hash of
 * each user's last accepted PIN is kept, never the PIN. Wrong tries are counted per user; after
 * {@link #MAX_TRIES} of them the user waits 5 minutes, as the server makes them.
 */
public final class OfflinePinStore {

    /** Kept apart from the session prefs, so a saved PIN survives sign-out. */
    private static final String PREFS_NAME = "bits_conductor_offline_pins";
    /**
     * Key prefixes with the user id appended: user "7" gets "hash_7". knownConductorIds finds
     * users by the KEY_HASH prefix.
     */
    private static final String KEY_SALT = "salt_";
    private static final String KEY_HASH = "hash_";
    private static final String KEY_FAILS = "fails_";
    private static final String KEY_LOCKED_UNTIL = "locked_until_";

    private static final int MAX_TRIES = 5;
    /**
     * 5 × 60 × 1000 = 300000 ms, which check reports as 300 seconds.
     */
    private static final long LOCK_MS = 5 * 60 * 1000L;
    /**
     * Every remember and check pays for this many HMAC rounds, which is why check must run off the
     * main thread.
     */
    private static final int ITERATIONS = 20000;

    public enum Status { OK, WRONG, LOCKED, NONE }

    /** value: tries left for WRONG, seconds of lockout for LOCKED, 0 otherwise. */
    public static final class Result {
        public final Status status;
        public final int value;

        Result(Status status, int value) {
            this.status = status;
            this.value = value;
        }
    }

    private OfflinePinStore() {
    }

    /** Keeps the hash of a PIN the server has just accepted for this user. */
    public static synchronized void remember(Context context, String userId, String pin) {
        // Missing or empty input leaves whatever hash was stored before.
        if (userId == null || pin == null || pin.isEmpty()) return;
        // A fresh salt on every remember means the same PIN saved twice gives two different stored
        // hashes.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs(context).edit()
                .putString(KEY_SALT + userId, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_HASH + userId, Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
                .remove(KEY_FAILS + userId)
                .remove(KEY_LOCKED_UNTIL + userId)
                .apply();
    }

    /** Slow on purpose: call it off the main thread. */
    public static synchronized Result check(Context context, String userId, String pin) {
        SharedPreferences prefs = prefs(context);
        String salt = prefs.getString(KEY_SALT + userId, null);
        String stored = prefs.getString(KEY_HASH + userId, null);
        // NONE when this user has no saved PIN; lockout is not consulted then.
        if (salt == null || stored == null) return new Result(Status.NONE, 0);
        int locked = lockedSeconds(context, userId);
        if (locked > 0) return new Result(Status.LOCKED, locked);

        // A null PIN is hashed as the empty string, so it counts as a wrong try and does not
        // throw.
        byte[] entered = hash(pin == null ? "" : pin, Base64.decode(salt, Base64.NO_WRAP));
        // Compares the two 32-byte hashes in constant time.
        if (MessageDigest.isEqual(entered, Base64.decode(stored, Base64.NO_WRAP))) {
            prefs.edit().remove(KEY_FAILS + userId).remove(KEY_LOCKED_UNTIL + userId).apply();
            return new Result(Status.OK, 0);
        }
        // Example: 3 stored failures plus this one makes 4, below MAX_TRIES, so the result is
        // WRONG with 1 try left; the next miss reaches 5 and locks.
        int fails = prefs.getInt(KEY_FAILS + userId, 0) + 1;
        if (fails >= MAX_TRIES) {
            // The counter is removed when the lock is set, so once the 5 minutes pass the user has
            // all 5 tries again.
            prefs.edit()
                    .remove(KEY_FAILS + userId)
                    .putLong(KEY_LOCKED_UNTIL + userId, System.currentTimeMillis() + LOCK_MS)
                    .apply();
            return new Result(Status.LOCKED, (int) (LOCK_MS / 1000));
        }
        prefs.edit().putInt(KEY_FAILS + userId, fails).apply();
        return new Result(Status.WRONG, MAX_TRIES - fails);
    }

    public static boolean hasPin(Context context, String userId) {
        return prefs(context).contains(KEY_HASH + userId);
    }

    /** Seconds left of this user's lockout; 0 when not locked. */
    public static int lockedSeconds(Context context, String userId) {
        long left = prefs(context).getLong(KEY_LOCKED_UNTIL + userId, 0) - System.currentTimeMillis();
        // Rounds up, so 1 ms left reports 1 second and 300000 ms reports 300; a user who is still
        // locked never sees 0.
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** Ids of the users whose PIN is kept on this phone. */
    public static Iterable<String> knownConductorIds(Context context) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            // Only hash keys are matched, so the salt, failure and lockout entries of the same
            // user do not add the id again.
            if (entry.getKey().startsWith(KEY_HASH)) ids.add(entry.getKey().substring(KEY_HASH.length()));
        }
        return ids;
    }

    private static byte[] hash(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
            // A 256-bit key length, so the encoded result is 32 bytes.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // A platform without PBKDF2 support surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
