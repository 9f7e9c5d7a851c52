/*
 * Binds a list of trip JSON objects to item_trip_history rows for the remittance screen. setTrips
 * replaces the whole list and triggers a full rebind. Each row shows the end date and time, a trip
 * number, route, bus and amount, plus a badge for the remittance stage. A tap hands the row's trip
 * id to the listener given at construction.
 */
package com.example.bits_conductor.ui.remittance;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemittanceListAdapter extends RecyclerView.Adapter<RemittanceListAdapter.ViewHolder> {

    public interface OnTripClickListener {
        void onTripClick(int tripId);
    }

    /**
     * Holds the same JSONObject instances taken from the source array, not copies, and never holds
     * null entries.
     */
    private final List<JSONObject> trips = new ArrayList<>();
    /**
     * May be null; clicks are then ignored.
     */
    private final OnTripClickListener listener;

    public RemittanceListAdapter(OnTripClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is cleared first, so passing null leaves the adapter empty. Non-object entries are
     * dropped, which can make getItemCount smaller than source.length().
     */
    public void setTrips(JSONArray source) {
        trips.clear();
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject row = source.optJSONObject(i);
                if (row != null) trips.add(row);
            }
        }
        // The whole data set is reported as changed, since the list is rebuilt wholesale rather
        // than updated row by row.
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return trips.isEmpty();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject trip = trips.get(position);
        // A missing id yields 0, and that value is what the click reports.
        int tripId = trip.optInt("id");
        String bus = trip.optString("bus_number", "");
        String start = trip.optString("started_at", "");
        String end = trip.optString("ended_at", "");
        String route = trip.optString("route_label", "");
        double remittedAmount = trip.optDouble("remitted_amount", 0);
        // A JSON null or an absent key both count as not set.
        boolean approved = !trip.isNull("remittance_approved_at");
        boolean received = !trip.isNull("remittance_received_at");

        // The badge shows the remittance stage: approved, received, or still awaiting receipt.
        String status;
        int badgeRes;
        int badgeColorRes;
        // Approval takes precedence over receipt. A trip with both timestamps shows REMITTED, and
        // one with neither shows AWAITING RECEIPT.
        if (approved) {
            status = "REMITTED";
            badgeRes = R.drawable.badge_pill_success_subtle;
            badgeColorRes = R.color.bits_success;
        } else if (received) {
            status = "RECEIVED";
            badgeRes = R.drawable.badge_pill_warning_subtle;
            badgeColorRes = R.color.bits_warning_text;
        } else {
            status = "AWAITING RECEIPT";
            badgeRes = R.drawable.badge_pill_muted_subtle;
            badgeColorRes = R.color.bits_muted;
        }

        holder.dateText.setText(Formats.dateOnly(end) + " · " + Formats.timeOfDay(end));
        holder.tripNumber.setText(Formats.tripNumber(bus, start, tripId));
        holder.statusBadge.setText(status);
        holder.statusBadge.setBackgroundResource(badgeRes);
        holder.statusBadge.setTextColor(holder.itemView.getContext().getColor(badgeColorRes));
        // Empty route or bus strings display as a dash, so the row never shows a bare separator.
        holder.routeText.setText(route.isEmpty() ? "—" : route);
        holder.summaryText.setText((bus.isEmpty() ? "—" : bus)
                + " · " + Formats.currency(remittedAmount));

        // The listener is re-set on every bind, so a recycled view always reports the trip it
        // currently shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onTripClick(tripId);
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * Caches the five child views once per inflated row, so binding does no view lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final TextView tripNumber;
        final TextView statusBadge;
        final TextView routeText;
        final TextView summaryText;

        ViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.itemDateText);
            tripNumber = itemView.findViewById(R.id.itemTripNumber);
            statusBadge = itemView.findViewById(R.id.itemStatusBadge);
            routeText = itemView.findViewById(R.id.itemRouteText);
            summaryText = itemView.findViewById(R.id.itemSummaryText);
        }
    }
}
