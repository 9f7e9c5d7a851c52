/*
 * Binds each offline-trip JSON record to a card. Every field is read with an opt* default, so
 * missing keys fall back to empty text, zero or a dash instead of throwing. Binding sets the
 * status pill, the route and bus/driver lines, and detail rows for the recorded operations, added
 * only when their data is present. It also sets a summary of the sections recorded offline and a
 * footer, where failures outrank synced. A tap opens OfflineTripDetailActivity with the trip's
 * log_id.
 */
package com.example.bits_conductor.ui.offline;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.util.Formats;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Renders one recorded offline trip per card: header, route strip, the operations recorded while it was
 *  offline, and a status footer. Tapping a card opens its detail view. */
public class OfflineTripsAdapter extends RecyclerView.Adapter<OfflineTripsAdapter.Holder> {

    /**
     * Owned by the adapter and refilled only through setItems.
     */
    private final List<JSONObject> items = new ArrayList<>();

    /**
     * Copies the given trips so later changes to the caller's list do not reach the adapter.
     * notifyDataSetChanged then rebinds every card.
     */
    public void setItems(List<JSONObject> trips) {
        items.clear();
        items.addAll(trips);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false; the RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_offline_trip, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Context ctx = h.itemView.getContext();
        JSONObject t = items.get(position);

        // The listener is replaced on every bind, so a recycled card opens the trip it currently
        // shows. A trip without log_id passes "" as the extra.
        String logId = t.optString("log_id");
        h.itemView.setOnClickListener(v -> {
            Intent i = new Intent(ctx, OfflineTripDetailActivity.class);
            i.putExtra("extra_log_id", logId);
            ctx.startActivity(i);
        });

        // Only an exact "SYNCED" status counts as synced; anything else is shown as PENDING.
        boolean synced = "SYNCED".equals(t.optString("status"));
        String bus = t.optString("bus_number", "");
        String startedAt = t.optString("started_at", "");

        h.tripNumber.setText(OfflineTripLog.offlineTripId(t));

        int statusColor = ContextCompat.getColor(ctx,
                synced ? R.color.bits_success : R.color.bits_warning_text);
        h.statusPill.setBackgroundResource(synced
                ? R.drawable.badge_pill_success_subtle : R.drawable.badge_pill_warning_subtle);
        h.statusDot.setBackgroundTintList(ColorStateList.valueOf(statusColor));
        h.statusText.setText(synced ? "SYNCED" : "PENDING");
        h.statusText.setTextColor(statusColor);

        // Route
        String origin = firstNonEmpty(t.optString("coverage_origin", ""), t.optString("origin", ""));
        // The origin prefers coverage_origin, while the destination prefers destination_label over
        // coverage_destination. With an empty origin and a destination of "X", the route reads "
        // →  X".
        String dest = firstNonEmpty(t.optString("destination_label", ""), t.optString("coverage_destination", ""));
        String route = origin.isEmpty() && dest.isEmpty() ? "Route not recorded" : origin + "  →  " + dest;
        h.route.setText(route);

        // Bus / driver line
        String driver = t.optString("driver_name", "");
        // An em dash stands in for a missing bus number or driver name.
        StringBuilder busLine = new StringBuilder("Bus ").append(bus.isEmpty() ? "—" : bus);
        busLine.append("   \u00b7   Driver: ").append(driver.isEmpty() ? "—" : driver);
        h.busDriver.setText(busLine.toString());

        // Operations recorded offline.
        h.details.removeAllViews();
        // The detail container was cleared just above so a recycled card does not keep an earlier
        // trip's rows. Each row below appears only when its value is present or positive.
        if (!startedAt.isEmpty()) {
            addRow(ctx, h.details, "Trip Started",
                    Formats.dateOnly(startedAt) + "  " + Formats.timeOfDayReceipt(startedAt));
        }
        int tickets = t.optInt("ticket_count", 0);
        if (tickets > 0) {
            addRow(ctx, h.details, "Offline Sales",
                    tickets + (tickets == 1 ? " ticket" : " tickets") + "  ·  "
                            + Formats.currency(t.optDouble("ticket_total", 0)));
        }
        int dispatches = t.optInt("dispatch_count", 0);
        if (dispatches > 0) {
            addRow(ctx, h.details, "Offline Dispatch",
                    dispatches + (dispatches == 1 ? " dispatch" : " dispatches") + "  ·  "
                            + Formats.currency(t.optDouble("dispatch_total", 0)));
        }
        // A trip that ended offline gets two rows. An ended_at_millis of 0 shows "—" through
        // formatMillis.
        if (t.optBoolean("ended_offline", false)) {
            addRow(ctx, h.details, "Trip Ended", formatMillis(t.optLong("ended_at_millis", 0)));
            addRow(ctx, h.details, "Amount Remitted",
                    Formats.currency(t.optDouble("remitted_amount", 0)));
        }

        // Section names are added in a fixed order, from trip start to trip end, whatever order
        // the flags are stored in.
        List<String> sections = new ArrayList<>();
        if (t.optBoolean("started_offline", false)) sections.add("Trip start");
        if (t.optBoolean("terminal_receipt_offline", false)) sections.add("Terminal receipt");
        if (tickets > 0) sections.add("Ticket sales");
        if (dispatches > 0) sections.add("Dispatch");
        if (t.optBoolean("ended_offline", false)) sections.add("Trip end");
        h.recordedOffline.setText(sections.isEmpty() ? "" : "Recorded offline: " + TextUtils.join("  ·  ", sections));
        h.recordedOffline.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);

        // Status footer
        int failed = t.optInt("failed_count", 0);
        String footer;
        int footerColor;
        // Failures take priority over synced. A synced trip with failed_count 2 still shows "2
        // tickets could not be synced…" in danger colours.
        if (failed > 0) {
            footer = failed + (failed == 1 ? " ticket" : " tickets")
                    + " could not be synced. Please notify the office.";
            footerColor = R.color.bits_danger;
        } else if (synced) {
            // A missing or zero synced_at_millis prints "—" after the label.
            footer = "Synced to the server  ·  " + formatMillis(t.optLong("synced_at_millis", 0));
            footerColor = R.color.bits_success;
        } else {
            footer = "Awaiting connection. This trip will sync automatically.";
            footerColor = R.color.bits_warning_text;
        }
        h.footer.setText(footer);
        h.footer.setTextColor(ContextCompat.getColor(ctx, footerColor));
        h.footerStrip.setBackgroundResource(failed > 0
                ? R.drawable.footer_strip_danger
                : synced ? R.drawable.footer_strip_success : R.drawable.footer_strip_warning);
    }

    /** A two-column row: a small label on the left, the bold value on the right. */
    static void addRow(Context ctx, LinearLayout parent, String label, String value) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        float dp = ctx.getResources().getDisplayMetrics().density;
        // Padding is cast to int, which truncates: at a density of 2.625, 3dp becomes 7 px.
        row.setPadding(0, (int) (3 * dp), 0, (int) (3 * dp));

        TextView l = new TextView(ctx);
        l.setText(label);
        l.setTextSize(12);
        l.setTextColor(ContextCompat.getColor(ctx, R.color.bits_muted));
        // The label takes the remaining width with weight 1, so the bold value sits at the right
        // edge at its natural width.
        row.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView v = new TextView(ctx);
        v.setText(value);
        v.setTextSize(12);
        v.setTextColor(ContextCompat.getColor(ctx, R.color.bits_text));
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setGravity(Gravity.END);
        row.addView(v, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        parent.addView(row);
    }

    /**
     * Times at or below zero print "—". Other values are formatted in the device's default time
     * zone, not the Manila zone the activity uses for its fallback date.
     */
    static String formatMillis(long millis) {
        if (millis <= 0) return "—";
        return new SimpleDateFormat("MMM d, yyyy  h:mm a", Locale.US).format(new Date(millis));
    }

    /**
     * Returns a when it is non-null, non-empty and not the literal "null". Otherwise it returns b
     * unless b is null or "null", so an empty b still yields "".
     */
    private static String firstNonEmpty(String a, String b) {
        if (a != null && !a.isEmpty() && !"null".equals(a)) return a;
        if (b != null && !"null".equals(b)) return b;
        return "";
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each card's views once, when the view is inflated, so binding does not repeat
     * findViewById calls.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView tripNumber;
        final LinearLayout statusPill;
        final View statusDot;
        final TextView statusText, route, busDriver;
        final LinearLayout details;
        final TextView recordedOffline, footer;
        final View footerStrip;

        Holder(@NonNull View v) {
            super(v);
            tripNumber = v.findViewById(R.id.tripNumberText);
            statusPill = v.findViewById(R.id.statusPill);
            statusDot = v.findViewById(R.id.statusDot);
            statusText = v.findViewById(R.id.statusText);
            route = v.findViewById(R.id.routeText);
            busDriver = v.findViewById(R.id.busDriverText);
            details = v.findViewById(R.id.detailsContainer);
            recordedOffline = v.findViewById(R.id.recordedOfflineText);
            footer = v.findViewById(R.id.footerText);
            footerStrip = v.findViewById(R.id.footerStrip);
        }
    }
}
