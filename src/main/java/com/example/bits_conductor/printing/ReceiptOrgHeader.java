/*
 * Builds the organisation header as centered lines. The name line is always added, and the
 * receipt-specific org name is used when the main name is empty. The address line is added only if
 * present. Phone and email are joined with " / " when both exist, otherwise whichever one exists
 * is shown alone.
 */
package com.example.bits_conductor.printing;

import android.content.Context;

import com.example.bits_conductor.util.BrandingStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Organisation header block (name, address, contact) shown under the receipt type.
 */
public final class ReceiptOrgHeader {

    private ReceiptOrgHeader() {
    }

    public static List<ReceiptLine> build(Context context) {
        List<ReceiptLine> lines = new ArrayList<>();

        String orgName = BrandingStore.getOrgName(context);
        // Every value read here has isEmpty() called on it, so BrandingStore must return empty
        // strings rather than null.
        if (orgName.isEmpty()) {
            orgName = BrandingStore.getReceiptOrgName(context);
        }
        // When both names are empty, this still adds a blank centered line.
        lines.add(ReceiptLine.center(orgName));

        String address = BrandingStore.getAddress(context);
        if (!address.isEmpty()) {
            lines.add(ReceiptLine.center(address));
        }

        String phone = BrandingStore.getContactNumber(context);
        String email = BrandingStore.getEmail(context);
        // Example: a phone and an email print as "phone / email" on one line. If only one of them
        // is set, it appears alone, and if neither is set no contact line is added.
        if (!phone.isEmpty() && !email.isEmpty()) {
            lines.add(ReceiptLine.center(phone + " / " + email));
        } else if (!phone.isEmpty()) {
            lines.add(ReceiptLine.center(phone));
        } else if (!email.isEmpty()) {
            lines.add(ReceiptLine.center(email));
        }

        return lines;
    }
}
