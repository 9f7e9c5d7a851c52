// Stand-in for the app's backend server: api/trips/*.php (active trip, start, send out, end, cancel,
// remittance report and lists, history, schedule, bus/driver assignment, live location).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.StandInServer.Access;
import standin.StandInServer.Call;
import standin.StandInServer.Ok;

final class TripApi {

    private TripApi() {}

    static void register(StandInServer s) {
        s.route("api/trips/active.php", Access.CONDUCTOR, TripApi::active);
        s.route("api/trips/start.php", Access.CONDUCTOR, TripApi::start);
        s.route("api/trips/markOnTrip.php", Access.CONDUCTOR, TripApi::markOnTrip);
        s.route("api/trips/end.php", Access.CONDUCTOR, TripApi::end);
        s.route("api/trips/remittance.php", Access.CONDUCTOR, TripApi::remittance);
        s.route("api/trips/remittanceList.php", Access.CONDUCTOR, TripApi::remittanceList);
        s.route("api/trips/history.php", Access.CONDUCTOR, TripApi::history);
        s.route("api/trips/mySchedule.php", Access.CONDUCTOR, TripApi::mySchedule);
        s.route("api/trips/cancelPreview.php", Access.CONDUCTOR, TripApi::cancelPreview);
        s.route("api/trips/cancel.php", Access.CONDUCTOR, TripApi::cancel);
        s.route("api/trips/assignment.php", Access.CONDUCTOR, TripApi::assignment);
        s.route("api/trips/updateLocation.php", Access.CONDUCTOR, TripApi::updateLocation);
    }

    /** The caller's trip named by trip_id, or their active trip when none is named. */
    static State.Trip target(Call c) {
        if (c.has("trip_id")) {
            State.Trip t = c.st.trips.get(c.num("trip_id"));
            if (t == null || t.conductorId != c.sign.userId) throw fail(404, "Trip not found.");
            return t;
        }
        State.Trip t = c.st.activeTrip(c.sign.userId);
        if (t == null) throw fail(404, "No active trip.");
        return t;
    }

    private static Object active(Call c) {
        State.User u = c.user();
        if (u.locked) throw fail(423, "Your account is locked. Contact the office.", "account_locked");
        State.Trip t = c.st.activeTrip(u.id);
        return obj("trip", t == null ? null : c.st.tripJson(t), "awaiting_dispatcher", null);
    }

    private static Object start(Call c) {
        State.User u = c.user();
        String requestId = c.str("client_request_id");
        if (!requestId.isEmpty()) {
            for (State.Trip t : c.st.trips.values()) {
                if (t.conductorId == u.id && requestId.equals(t.clientRequestId)) return obj("trip", c.st.tripJson(t));
            }
        }
        State.Trip running = c.st.activeTrip(u.id);
        if (running != null) {
            throw new StandInServer.Fail(409, "You already have an active trip.", obj("trip", c.st.tripJson(running)));
        }
        if (!u.onDuty) throw fail(409, "Clock in before starting a trip.");
        State.Bus bus = c.st.buses.get(c.has("bus_id") ? c.num("bus_id") : c.sign.busId);
        State.Driver driver = c.st.drivers.get(c.has("driver_id") ? c.num("driver_id") : c.sign.driverId);
        if (bus == null || driver == null) throw fail(422, "Pick a bus and a driver.");
        if (c.st.busHolder(bus.id, u.id) != null) throw fail(409, "Bus " + bus.number + " is already in use.");
        if (c.st.driverHolder(driver.id, u.id) != null) throw fail(409, driver.name + " is already assigned to another bus.");
        boolean terminal = false;
        JSONArray terminals = c.st.seed.optJSONArray("terminals");
        for (int i = 0; i < terminals.length(); i++) {
            terminal |= terminals.optJSONObject(i).optString("name").equals(c.str("origin"));
        }
        if (!terminal) throw fail(422, "Pick the terminal the trip starts from.");
        int from = c.st.stopIndex(c.str("coverage_origin")), to = c.st.stopIndex(c.str("coverage_destination"));
        if (from < 0 || to < 0 || from == to) throw fail(422, "Pick the trip's route coverage.");

        State.Trip t = new State.Trip();
        t.id = c.st.nextTrip++;
        t.conductorId = u.id; t.busId = bus.id; t.driverId = driver.id;
        t.origin = c.str("origin"); t.coverageOrigin = c.str("coverage_origin"); t.coverageDestination = c.str("coverage_destination");
        t.token = c.st.hex(16);
        t.clientRequestId = requestId.isEmpty() ? null : requestId;
        t.startedAt = State.parseOrNow(c.str("started_at"));
        if ("Pickup".equals(c.str("boarding"))) {
            t.status = State.ON_TRIP; t.mode = "VIA_PICKUP"; t.boarding = "Pickup"; t.departedAt = t.startedAt;
        } else {
            t.status = State.DEPARTURE; t.mode = "VIA_TERMINAL"; t.boarding = "Terminal";
        }
        c.st.trips.put(t.id, t);
        if (State.DEPARTURE.equals(t.status)) t.qrPayload = c.st.qrPayload(t);
        c.st.bind(u, bus.id, driver.id);
        return new Ok("Trip started.", obj("trip", c.st.tripJson(t)));
    }

    private static Object markOnTrip(Call c) {
        State.Trip t = target(c);
        if (!State.DEPARTURE.equals(t.status)) throw fail(409, "This trip has already left the terminal.");
        State.TermSession open = c.st.openSession(t);
        if (open != null) {
            throw new StandInServer.Fail(403, "A Terminal Dispatcher is still ticketing this trip.",
                    obj("code", "terminal_session_active", "dispatcher_name", c.st.users.get(open.dispatcherId).name()));
        }
        c.st.sendOut(t, State.parseOrNow(c.str("printed_at")));
        return new Ok("Trip is now on the road.", obj());
    }

    private static Object end(Call c) {
        State.Trip t = target(c);
        if (!State.isActive(t)) throw fail(409, "This trip has already ended.");
        double remitted = c.decimal("remitted_amount");
        if (Double.isNaN(remitted) || remitted < 0) throw fail(422, "Enter the amount you are remitting.");
        t.status = State.ARRIVED;
        t.endedAt = State.parseOrNow(c.str("ended_at"));
        t.remitted = State.money(remitted);
        t.receivedAt = null;
        t.approvedAt = null;
        t.qrPayload = null;
        c.st.closeSessions(t, t.endedAt);
        return new Ok("Trip ended.", obj());
    }

    private static Object remittance(Call c) {
        State.Trip t = c.st.trips.get(c.num("trip_id"));
        if (t == null || t.conductorId != c.sign.userId) throw fail(404, "Trip not found.");
        if (!State.isActive(t)) t.reportReadAt = State.now();
        JSONObject d = c.st.summary(t);
        boolean ended = State.ARRIVED.equals(t.status), cancelled = State.CANCELLED.equals(t.status);
        JSONArray dispatches = arr();
        for (State.Dispatch x : c.st.dispatches.values()) {
            if (x.tripId == t.id) {
                dispatches.put(obj("dispatch_id", x.id, "location", x.location, "amount", x.amount,
                        "dispatched_at", State.stamp(x.at), "client_uuid", x.uuid));
            }
        }
        int refundedCount = 0;
        double refunded = 0;
        for (State.Line l : c.st.liveLines(t)) {
            if (l.refunded) { refundedCount += l.qty; refunded += l.refund; }
        }
        put(d, "trip", c.st.tripJson(t));
        put(d, "trip_number", c.st.tripNumber(t));
        put(d, "conductor_name", c.st.users.get(t.conductorId).name());
        put(d, "coverage_label", t.coverageOrigin + " TO " + t.coverageDestination);
        put(d, "is_ended", ended);
        put(d, "is_cancelled", cancelled);
        put(d, "remitted_amount", t.remitted);
        put(d, "balance", (ended || cancelled) && t.remitted != null
                ? State.money(d.optDouble("suggested_remit") - t.remitted) : null);
        put(d, "remittance_approved_at", State.stamp(t.approvedAt));
        put(d, "remittance_received_at", State.stamp(t.receivedAt));
        put(d, "dispatches", dispatches);
        put(d, "cancelled_at", State.stamp(t.cancelledAt));
        put(d, "cancellation_reason", t.cancelReason == null ? "" : t.cancelReason);
        put(d, "refunded_ticket_count", refundedCount);
        put(d, "refunded_amount", State.money(refunded));
        return d;
    }

    private static List<State.Trip> tripsOf(Call c) {
        List<State.Trip> out = new ArrayList<>();
        for (State.Trip t : c.st.trips.values()) if (t.conductorId == c.sign.userId) out.add(t);
        return out;
    }

    private static Object remittanceList(Call c) {
        boolean wantRemitted = "remitted".equals(c.str("status"));
        List<State.Trip> list = new ArrayList<>();
        for (State.Trip t : tripsOf(c)) {
            if (State.isActive(t) || t.remitted == null || (t.approvedAt != null) != wantRemitted) continue;
            list.add(t);
        }
        list.sort(Comparator.comparing((State.Trip t) -> t.endedAt).reversed());
        JSONArray rows = arr();
        for (State.Trip t : list) {
            rows.put(obj("id", t.id, "bus_number", c.st.buses.get(t.busId).number, "status", t.status,
                    "started_at", State.stamp(t.startedAt), "ended_at", State.stamp(t.endedAt),
                    "route_label", t.coverageOrigin + " → " + t.coverageDestination, "remitted_amount", t.remitted,
                    "remittance_approved_at", State.stamp(t.approvedAt),
                    "remittance_received_at", State.stamp(t.receivedAt)));
        }
        return obj("trips", rows);
    }

    private static Object history(Call c) {
        int page = Math.max(1, c.num("page")), perPage = c.num("per_page") > 0 ? c.num("per_page") : 30;
        List<State.Trip> list = tripsOf(c);
        list.sort(Comparator.comparing((State.Trip t) -> t.startedAt).thenComparing(t -> t.id).reversed());
        JSONArray rows = arr();
        for (int i = (page - 1) * perPage; i < list.size() && i < page * perPage; i++) {
            State.Trip t = list.get(i);
            JSONObject sum = c.st.summary(t);
            rows.put(obj("id", t.id, "bus_number", c.st.buses.get(t.busId).number, "started_at", State.stamp(t.startedAt),
                    "ended_at", State.stamp(t.endedAt), "status", t.status, "origin", t.origin,
                    "coverage_origin", t.coverageOrigin, "coverage_destination", t.coverageDestination,
                    "ticket_count", sum.optInt("ticket_count"), "collected", sum.optDouble("total_cash"),
                    "dispatch_total", sum.optDouble("total_dispatch")));
        }
        return obj("trips", rows, "page", page, "per_page", perPage, "total", list.size());
    }

    private static Object mySchedule(Call c) {
        LocalDate today = State.opDay(State.now());
        JSONArray todayRows = arr(), upcoming = arr(), previous = arr();
        JSONArray seed = c.st.seed.optJSONArray("schedules");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            JSONObject s = seed.optJSONObject(i);
            if (s.optInt("conductor_id") != c.sign.userId) continue;
            int day = s.optInt("day");
            State.Driver d = c.st.drivers.get(s.optInt("driver_id"));
            JSONObject row = obj("bus_number", c.st.buses.get(s.optInt("bus_id")).number,
                    "op_date", today.plusDays(day).toString(), "driver_name", d == null ? null : d.name,
                    "terminal", s.optString("terminal", null), "coverage_origin", s.optString("coverage_origin", null),
                    "coverage_destination", s.optString("coverage_destination", null), "status", s.optString("status"));
            (day == 0 ? todayRows : day > 0 ? upcoming : previous).put(row);
        }
        return obj("scheduling_enabled", true, "has_schedule_today", todayRows.length() > 0,
                "has_active_trip", c.st.activeTrip(c.sign.userId) != null, "op_today", today.toString(),
                "today", todayRows, "upcoming", upcoming, "previous", previous);
    }

    /** What cancelling at {@code stop} refunds per non-voided line of the trip (the cancelPreview.php reply). */
    static JSONObject preview(State st, State.Trip t, String stop) {
        List<String> stops = st.tripStops(t);
        String at = stops.contains(stop) ? stop : t.coverageOrigin;
        int dir = st.stopIndex(t.coverageOrigin) <= st.stopIndex(t.coverageDestination) ? 1 : -1;
        int s = st.stopIndex(at) * dir;
        JSONArray rows = arr();
        for (State.Line l : st.liveLines(t)) {
            String status;
            double used = 0;
            if (l.from == null) {
                status = "manual";
            } else if (s <= st.stopIndex(l.from) * dir) {
                status = "full";
            } else if (s >= st.stopIndex(l.to) * dir) {
                status = "arrived";
                used = l.total;
            } else {
                double unit = st.unitFare(st.types.get(l.typeId), l.from, at);
                status = Double.isNaN(unit) ? "fare_missing" : "partial";
                used = Double.isNaN(unit) ? 0 : Math.min(l.total, State.money(unit * l.qty));
            }
            rows.put(obj("id", l.id, "fare", l.total, "used_fare", used, "refund", State.money(l.total - used),
                    "status", status, "refundable", !"arrived".equals(status),
                    "preselect", "full".equals(status) || "partial".equals(status) || "fare_missing".equals(status),
                    "origin", l.from == null ? "" : l.from, "destination", l.to == null ? "" : l.to,
                    "passenger_type_name", st.typeName(l.typeId), "boarding_type", l.boarding,
                    "quantity", l.qty));
        }
        return obj("stops", new JSONArray(stops), "cancel_stop", at,
                "collected", st.summary(t).optDouble("total_cash"), "tickets", rows);
    }

    private static Object cancelPreview(Call c) {
        State.Trip t = c.st.activeTrip(c.sign.userId);
        if (t == null) throw fail(404, "No trip in progress.");
        return preview(c.st, t, c.str("stop"));
    }

    private static Object cancel(Call c) {
        State.Trip t = c.st.activeTrip(c.sign.userId);
        if (t == null) throw fail(404, "No trip in progress.");
        String reason = c.str("reason");
        if (reason.isEmpty()) throw fail(422, "Enter why the trip is cancelled.");
        JSONObject pre = preview(c.st, t, c.str("cancel_stop"));
        JSONArray rows = pre.optJSONArray("tickets");
        Set<Integer> wanted = new LinkedHashSet<>();
        for (String id : c.str("refund_ticket_ids").split(",")) {
            try { if (!id.trim().isEmpty()) wanted.add(Integer.parseInt(id.trim())); } catch (NumberFormatException ignored) { }
        }
        int unmatched = 0, passengers = 0, tickets = 0;
        double refundTotal = 0;
        JSONArray refunds = arr();
        for (int id : wanted) {
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optInt("id") == id) row = rows.optJSONObject(i);
            if (row == null || !row.optBoolean("refundable")) { unmatched++; continue; }
            State.Line l = c.st.lines.get(id);
            l.refunded = true;
            l.refund = row.optDouble("refund");
            l.usedFare = row.optDouble("used_fare");
            passengers += l.qty;
            refundTotal += l.refund;
            refunds.put(obj("id", id, "fare", l.total, "used_fare", l.usedFare, "refund", l.refund));
        }
        for (State.Line l : c.st.liveLines(t)) tickets += l.qty;
        LocalDateTime now = State.now();
        t.status = State.CANCELLED;
        t.cancelledAt = now; t.endedAt = now;
        t.cancelReason = reason;
        t.cancelStop = pre.optString("cancel_stop");
        t.remitted = State.money(Math.max(0, pre.optDouble("collected") - refundTotal));
        t.qrPayload = null;
        c.st.closeSessions(t, now);
        return new Ok("Trip cancelled.", obj("trip_id", t.id, "trip_number", c.st.tripNumber(t),
                "bus_number", c.st.buses.get(t.busId).number, "started_at", State.stamp(t.startedAt),
                "cancelled_at", State.stamp(now), "coverage_origin", t.coverageOrigin,
                "coverage_destination", t.coverageDestination, "reason", reason, "cancel_stop", t.cancelStop,
                "ticket_count", tickets, "passenger_count", passengers, "refund_amount", State.money(refundTotal),
                "remitted_amount", t.remitted, "unmatched_ticket_count", unmatched, "refunds", refunds));
    }

    private static Object assignment(Call c) {
        State.User u = c.user();
        State.Trip running = c.st.activeTrip(u.id);
        if ("POST".equals(c.method)) {
            if (running != null) throw fail(409, "You can't change the bus or driver during a trip.");
            State.Bus bus = c.st.buses.get(c.num("bus_id"));
            State.Driver driver = c.st.drivers.get(c.num("driver_id"));
            if (bus == null || c.st.busHolder(bus.id, u.id) != null) throw fail(409, "That bus was just taken. Pick another bus.");
            if (driver == null || c.st.driverHolder(driver.id, u.id) != null) {
                throw fail(409, "That driver was just assigned to another bus. Pick another driver.");
            }
            c.st.bind(u, bus.id, driver.id);
            return new Ok("Bus and driver updated.",
                    obj("bus", obj("id", bus.id, "bus_number", bus.number), "driver", obj("id", driver.id, "name", driver.name)));
        }
        int busId = running != null ? running.busId : c.sign.busId;
        int driverId = running != null ? running.driverId : c.sign.driverId;
        JSONObject current = c.st.busDriver(busId, driverId);
        State.Bus cb = c.st.buses.get(busId);
        put(current, "plate_number", cb == null ? null : cb.plate);
        JSONArray buses = arr(), drivers = arr();
        for (State.Bus b : c.st.buses.values()) {
            if (b.id == busId || c.st.busHolder(b.id, u.id) == null) {
                buses.put(obj("id", b.id, "bus_number", b.number, "plate_number", b.plate, "current", b.id == busId));
            }
        }
        for (State.Driver d : c.st.drivers.values()) {
            if (d.id == driverId || c.st.driverHolder(d.id, u.id) == null) {
                drivers.put(obj("id", d.id, "name", d.name, "current", d.id == driverId));
            }
        }
        return obj("current", current, "buses", buses, "drivers", drivers,
                "locked_reason", running != null ? "active_trip" : null);
    }

    private static Object updateLocation(Call c) {
        State.User u = c.user();
        double lat = c.decimal("lat"), lng = c.decimal("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw fail(422, "Missing location.");
        State.Trip t = c.st.activeTrip(u.id);
        if (!u.onDuty && t == null) {
            return new Ok("Clock in to share this bus's location.", obj("recorded", false, "status", "off_duty"));
        }
        int busId = c.num("bus_id") > 0 ? c.num("bus_id") : t != null ? t.busId : c.sign.busId;
        double accuracy = c.decimal("accuracy");
        c.st.locations.put(busId, obj("lat", lat, "lng", lng, "accuracy", Double.isNaN(accuracy) ? null : accuracy,
                "recorded_at", State.stamp(State.now()), "trip_id", t == null ? null : t.id, "conductor_id", u.id));
        return obj("recorded", true, "status", "ok");
    }
}
