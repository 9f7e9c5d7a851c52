/*
 * Checks a scanned Trip QR string offline and turns it into a trip JSON object. The text must
 * start with the version 2 prefix, in any letter case, followed by a base64url payload and a
 * signature separated by a single dot. The signature is checked with SHA256withECDSA against the
 * embedded EC public key before the payload is decoded. The payload JSON must then carry v=2, a
 * 32-character hex token and a positive id. Its short keys are mapped to trip fields.
 */
package com.example.bits_conductor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Offline verifier and parser for signed Trip QR v2 payloads. */
public final class TripQrPayload {

    public static final String PREFIX_V2 = "BITSTRIP2:";
    public static final String MSG_INVALID = "Invalid Trip QR Code. Please scan a valid trip QR code.";
    /**
     * Returned for text with the older prefix, which carries no signature this code can check.
     */
    public static final String MSG_OLD_QR = "This Trip QR can't be read offline. Ask the conductor to update the app, or connect to the server.";

    // Public key (X.509, EC) that Trip QR signatures are verified against.
    private static final String PUBLIC_KEY_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAELnRhb3sFlKbULqUiUDcTrelJb9v+hAv/FeM3SfHP7o3QQkMowtcLBQDZ6JEifiTbr0ckTrjTJVOqzOcn/jB+nA==";

    /**
     * Exactly one of trip or error is non-null in every Result that parse builds.
     */
    public static final class Result {
        public final JSONObject trip;
        public final String error;
        Result(JSONObject trip, String error) { this.trip = trip; this.error = error; }
    }

    public static Result parse(String raw) {
        String text = raw == null ? "" : raw.trim();
        if (!text.regionMatches(true, 0, PREFIX_V2, 0, PREFIX_V2.length())) {
            // The upper-case check also catches a lower-case old prefix. Version 2 text has
            // already matched above, so it never reaches this branch.
            return new Result(null, text.toUpperCase(Locale.US).startsWith("BITSTRIP:") ? MSG_OLD_QR : MSG_INVALID);
        }
        String encoded = text.substring(PREFIX_V2.length());
        // A limit of -1 keeps empty trailing parts, so "abc." gives two parts and is rejected by
        // the empty check. "a.b.c" gives three parts and is also rejected.
        String[] parts = encoded.split("\\.", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return new Result(null, MSG_INVALID);
        }
        try {
            // The signature covers the payload's base64url text as scanned, not the decoded JSON
            // bytes.
            if (!verify(parts[0], decode(parts[1]))) return new Result(null, MSG_INVALID);
            JSONObject p = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
            String t = p.optString("t", "");
            // optInt gives 0 for a missing or non-numeric field, so a missing v or i fails here.
            if (p.optInt("v") != 2 || !t.matches("[a-fA-F0-9]{32}") || p.optInt("i") <= 0) {
                return new Result(null, MSG_INVALID);
            }
            // The token is stored in lower case, an empty driver becomes JSON null, and status is
            // always "Departure".
            JSONObject trip = new JSONObject()
                    .put("id", p.optInt("i"))
                    .put("trip_token", t.toLowerCase(Locale.US))
                    .put("origin", p.optString("o", ""))
                    .put("coverage_origin", p.optString("co", ""))
                    .put("coverage_destination", p.optString("cd", ""))
                    .put("bus_number", p.optString("b", ""))
                    .put("driver_name", p.optString("d", "").isEmpty() ? JSONObject.NULL : p.optString("d", ""))
                    .put("conductor_name", p.optString("c", ""))
                    .put("status", "Departure")
                    .put("started_at", p.optString("s", ""));
            return new Result(trip, null);
        } catch (IllegalArgumentException | JSONException ignored) {
            // Bad base64 throws IllegalArgumentException and bad JSON throws JSONException; both
            // become MSG_INVALID.
            return new Result(null, MSG_INVALID);
        }
    }

    /**
     * Parses the key on each call. Any exception, such as a malformed signature or a missing
     * algorithm, counts as a failed check.
     */
    private static boolean verify(String payload, byte[] sig) {
        try {
            byte[] key = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pk);
            // US_ASCII fits because the base64url payload text is pure ASCII.
            verifier.update(payload.getBytes(StandardCharsets.US_ASCII));
            return verifier.verify(sig);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * URL-safe alphabet, without padding or line wrapping.
     */
    private static byte[] decode(String s) {
        return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
