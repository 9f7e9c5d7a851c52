/*
 * Feeds TripQrPayload.parse strings that must be refused and checks the message each one gets. A
 * lowercase older prefix gets the old-QR message; every other failure gets the invalid message.
 */
package com.example.bits_conductor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TripQrPayloadTest {

    @Test
    public void refusesBadPrefixPartCountAndSignature() {
        assertEquals(TripQrPayload.MSG_INVALID, TripQrPayload.parse("HELLO").error);
        assertEquals(TripQrPayload.MSG_OLD_QR, TripQrPayload.parse("bitstrip:eyJpIjoxfQ").error);
        assertEquals(TripQrPayload.MSG_INVALID, TripQrPayload.parse("BITSTRIP2:abc").error);
        assertEquals(TripQrPayload.MSG_INVALID, TripQrPayload.parse("BITSTRIP2:a.b.c").error);
        // A two-part payload with a well-formed shape still yields no trip when its signature does
        // not verify.
        TripQrPayload.Result forged = TripQrPayload.parse(
                "BITSTRIP2:eyJ2IjoyLCJpIjoxODB9.MEUCIQDkZm9yZ2VkIHNpZ25hdHVyZSBieXRlcyBoZXJl");
        assertNull(forged.trip);
        assertEquals(TripQrPayload.MSG_INVALID, forged.error);
    }
}
