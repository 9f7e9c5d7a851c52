/*
 * Shows trip JSON objects in a RecyclerView, one item_trip_history row each, and reports taps by
 * trip id. setTrips replaces the whole list with the array's object entries and refreshes every
 * row. onBindViewHolder reads each object's fields and falls back to alternative keys for the
 * route ends. It then formats the date, the trip number, a coloured status badge, the route and a
 * totals summary, using the Formats helpers.
 */
package com.example.bits_conductor.ui.dashboard;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripHistoryAdapter extends RecyclerView.Adapter<TripHistoryAdapter.ViewHolder> {

    public interface OnTripClickListener {
        /**
         * Receives the trip's id field, or 0 when the object has none, because optInt defaults to
         * 0.
         */
        void onTripClick(int tripId);
    }

    private final List<JSONObject> trips = new ArrayList<>();
    private final OnTripClickListener listener;

    public TripHistoryAdapter(OnTripClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null array just clears the list; entries that are not JSON objects are dropped, so
     * positions may not match the array's indices.
     */
    public void setTrips(JSONArray array) {
        trips.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) trips.add(obj);
            }
        }
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        return trips.isEmpty();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip_history, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject trip = trips.get(position);

        int tripId = trip.optInt("id");
        String busNumber = trip.optString("bus_number", "");
        String startedAt = trip.optString("started_at", "");
        String status = trip.optString("status", "");
        String origin = trip.optString("coverage_origin", "");
        // Prefers coverage_origin and falls back to origin when the first is missing or empty; the
        // destination likewise falls back to farthest_destination.
        if (origin.isEmpty()) origin = trip.optString("origin", "");
        String destination = trip.optString("coverage_destination", "");
        if (destination.isEmpty()) destination = trip.optString("farthest_destination", "");
        int ticketCount = trip.optInt("ticket_count", 0);
        double collected = trip.optDouble("collected", 0.0);
        double dispatchTotal = trip.optDouble("dispatch_total", 0.0);

        holder.dateText.setText(Formats.dateOnly(startedAt) + " · " + Formats.timeOfDay(startedAt));
        holder.tripNumber.setText(Formats.tripNumber(busNumber, startedAt, tripId));

        int statusColorRes;
        String statusLabel;
        // Any other status, including a missing one, is shown as DEPART with the depart colour.
        switch (status) {
            case "OnTrip":
                statusColorRes = R.color.trip_status_ontrip;
                statusLabel = "ON-TRIP";
                break;
            case "Arrived":
                statusColorRes = R.color.trip_status_arrived;
                statusLabel = "ARRIVED";
                break;
            case "Cancelled":
                statusColorRes = R.color.trip_status_cancelled;
                statusLabel = "CANCELLED";
                break;
            case "Depart":
            default:
                statusColorRes = R.color.trip_status_depart;
                statusLabel = "DEPART";
                break;
        }
        holder.statusBadge.setText(statusLabel);
        holder.statusBadge.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(holder.itemView.getContext(), statusColorRes)));

        // With only a destination, the text begins with the arrow, e.g. " → B"; with neither end
        // it shows a dash.
        String route = origin
                + (destination.isEmpty() ? "" : " → " + destination);
        holder.routeText.setText(route.isEmpty() ? "—" : route);

        StringBuilder summary = new StringBuilder();
        summary.append(busNumber.isEmpty() ? "—" : busNumber)
                .append(" · ")
                .append(ticketCount)
                .append(" ticket").append(ticketCount == 1 ? "" : "s")
                .append(" · ")
                .append(Formats.currency(collected));
        // The dispatch amount is added only when it is positive, so zero or a missing value leaves
        // it out.
        if (dispatchTotal > 0.0) {
            summary.append(" · dispatch ").append(Formats.currency(dispatchTotal));
        }
        holder.summaryText.setText(summary.toString());

        // The listener is set again on every bind, so a recycled row always reports the id of the
        // trip now bound to it.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTripClick(tripId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    /**
     * Looks up the five text views once per inflated row, so binding reuses them instead of
     * searching again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView dateText;
        final TextView tripNumber;
        final TextView statusBadge;
        final TextView routeText;
        final TextView summaryText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.itemDateText);
            tripNumber = itemView.findViewById(R.id.itemTripNumber);
            statusBadge = itemView.findViewById(R.id.itemStatusBadge);
            routeText = itemView.findViewById(R.id.itemRouteText);
            summaryText = itemView.findViewById(R.id.itemSummaryText);
        }
    }
}
