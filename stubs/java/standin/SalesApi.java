// Stand-in for the app's backend server: api/tickets/*.php and api/dispatch/issue.php (sales recorded once
// per client_uuid, conductor voids, dispatches).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.fail;
import static standin.StandInServer.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Access;
import standin.StandInServer.Call;
import standin.StandInServer.Fail;
import standin.StandInServer.Ok;

final class SalesApi {

    private SalesApi() {}

    static void register(StandInServer s) {
        s.route("api/tickets/issue.php", Access.ANY, SalesApi::issue);
        s.route("api/tickets/voidable.php", Access.CONDUCTOR, SalesApi::voidable);
        s.route("api/tickets/void.php", Access.CONDUCTOR, SalesApi::voidSale);
        s.route("api/dispatch/issue.php", Access.CONDUCTOR, SalesApi::dispatch);
    }

    /** One priced line of a sale before it is recorded. */
    private static final class Priced {
        JSONObject type; String from, to, article, boarding; int qty; double unit;
    }

    private static Object issue(Call c) {
        String uuid = c.str("client_uuid");
        if (uuid.isEmpty()) throw fail(422, "Missing client_uuid.");
        State.Sale existing = c.st.salesByUuid.get(uuid);
        if (existing != null) {
            if (existing.voided) throw fail(409, "This ticket was voided.", "ticket_voided");
            return reply(c.st, existing);
        }
        boolean dispatcher = State.DISPATCHER.equals(c.sign.role);
        State.Trip trip;
        if (dispatcher) {
            if (!c.has("trip_token")) throw fail(422, "Missing trip_token.", "not_found");
            trip = c.st.tripByToken(c.str("trip_token"));
            if (trip != null && "1".equals(c.str("offline_sync")) && !State.DEPARTURE.equals(trip.status)) {
                // a replayed offline sale of a trip that has since left the terminal is still taken
                if (State.CANCELLED.equals(trip.status)) throw fail(409, "This trip was cancelled.", "trip_ended");
            } else {
                trip = TerminalApi.holdTrip(c, trip);            // checks, then opens or refreshes the session
            }
        } else if (c.has("trip_id")) {
            trip = c.st.trips.get(c.num("trip_id"));
            if (trip == null || trip.conductorId != c.sign.userId) throw fail(404, "Trip not found.", "no_trip");
            if (State.CANCELLED.equals(trip.status)) throw fail(409, "This trip was cancelled.", "trip_cancelled");
        } else {
            trip = c.st.activeTrip(c.sign.userId);
            if (trip == null) throw fail(404, "You don't have an active trip.", "no_trip");
        }
        if (!dispatcher && "1".equals(c.str("live"))) {
            State.TermSession open = c.st.openSession(trip);
            if (open != null) {
                String name = c.st.users.get(open.dispatcherId).name();
                throw new Fail(409, "Terminal Dispatcher " + name + " is processing your trip. Wait until they finish.",
                        obj("code", "terminal_session_active", "dispatcher_name", name));
            }
        }

        List<Priced> lines = new ArrayList<>();
        boolean group = c.p.containsKey("passengers");
        if (group) {
            JSONArray list;
            try { list = new JSONArray(c.str("passengers")); } catch (JSONException e) { throw fail(422, "Unreadable group ticket."); }
            if (list.length() == 0) throw fail(422, "Add passengers to the group ticket.");
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.optJSONObject(i);
                if (p == null) throw fail(422, "Unreadable group ticket.");
                lines.add(routePriced(c.st, c.st.types.get(p.optInt("passenger_type_id")), p.optInt("route_id"), p.optInt("quantity", 1)));
                lines.get(i).boarding = p.optString("boarding_type", "");
            }
        } else {
            JSONObject type = c.st.types.get(c.num("passenger_type_id"));
            if (type == null) throw fail(422, "Pick a passenger type.");
            int qty = c.has("quantity") ? c.num("quantity") : 1;
            if (qty < 1 || qty > 50) throw fail(422, "Quantity must be 1 to 50.");
            if (c.has("route_id")) {
                lines.add(routePriced(c.st, type, c.num("route_id"), qty));
            } else {
                double amount = c.decimal("manual_amount");
                if (Double.isNaN(amount) || amount <= 0) throw fail(422, "Enter an amount greater than zero.");
                if ("basic".equals(c.str("ticketing_mode")) && !State.isManual(type) && !inMatrix(c.st, type, amount)) {
                    throw fail(422, String.format(Locale.US, "₱%s is not a %s fare in your assigned fare matrix.",
                            amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount),
                            type.optString("name")), "fare_not_in_matrix");
                }
                Priced p = new Priced();
                p.type = type; p.qty = qty; p.unit = amount; p.article = c.str("article_label");
                lines.add(p);
            }
        }

        String payment = c.str("payment_method").isEmpty() ? "Cash" : c.str("payment_method");
        String boarding = dispatcher ? "Terminal" : c.str("boarding_type").isEmpty()
                ? (State.DEPARTURE.equals(trip.status) ? "Terminal" : "Pickup") : c.str("boarding_type");
        LocalDateTime at = State.parseOrNow(c.str("issued_at"));
        State.Sale sale = c.st.newSale(trip, c.sign.userId, uuid, dispatcher, group, payment,
                "QR".equals(payment) ? c.str("qr_reference").toUpperCase(Locale.US) : "", boarding, at);
        for (Priced p : lines) {
            State.Line l = c.st.addLine(sale, group ? c.st.nextTicket++ : sale.id, p.type, p.from, p.to, p.article, p.qty, p.unit);
            if (!dispatcher && p.boarding != null && !p.boarding.isEmpty()) l.boarding = p.boarding;
        }
        return new Ok(group ? "Group ticket issued." : "Ticket issued.", reply(c.st, sale));
    }

    private static Priced routePriced(State st, JSONObject type, int routeId, int qty) {
        if (type == null) throw fail(422, "Pick a passenger type.");
        if (qty < 1 || qty > 50) throw fail(422, "Quantity must be 1 to 50.");
        int n = st.stops.size(), from = (routeId - 1) / n, to = (routeId - 1) % n;
        if (routeId < 1 || from >= n || from == to) throw fail(422, "That fare is not in the fare matrix.");
        Priced p = new Priced();
        p.type = type; p.qty = qty; p.from = st.stops.get(from); p.to = st.stops.get(to);
        p.unit = st.unitFare(type, p.from, p.to);
        return p;
    }

    /** Whether a keyed amount is a matrix fare for this type (its discounted fare for discounted types). */
    private static boolean inMatrix(State st, JSONObject type, double amount) {
        for (int a = 0; a < st.stops.size(); a++) {
            for (int b = 0; b < st.stops.size(); b++) {
                if (a != b && st.unitFare(type, st.stops.get(a), st.stops.get(b)) == amount) return true;
            }
        }
        return false;
    }

    /** The issue.php reply for a recorded sale (single or group). */
    static JSONObject reply(State st, State.Sale s) {
        State.Trip t = st.trips.get(s.tripId);
        State.User issuer = st.users.get(s.issuerId);
        String bus = st.buses.get(t.busId).number;
        String conductor = st.users.get(t.conductorId).name();
        String issuedBy = s.viaTerminal ? issuer.name() : "";
        if (!s.group) {
            State.Line l = s.lines.get(0);
            return obj("ticket_id", s.id, "ticket_number", String.format(Locale.US, "TKT-%06d", s.id),
                    "quantity", l.qty, "fare", l.unit, "total_fare", l.total, "payment_method", s.payment,
                    "boarding_type", s.boarding, "passenger_type", st.typeName(l.typeId),
                    "route", l.from == null ? null : obj("origin", l.from, "destination", l.to),
                    "article_label", l.articleLabel, "qr_reference", s.qrRef, "bus_number", bus,
                    "conductor_name", conductor, "issued_by_name", issuedBy, "trip_id", t.id,
                    "client_uuid", s.uuid, "issued_at", State.stamp(s.issuedAt));
        }
        JSONArray passengers = arr();
        int qty = 0;
        double total = 0;
        for (State.Line l : s.lines) {
            qty += l.qty; total += l.total;
            passengers.put(obj("ticket_id", l.id, "passenger_type", st.typeName(l.typeId), "quantity", l.qty,
                    "fare", l.unit, "total_fare", l.total, "route", obj("origin", l.from, "destination", l.to),
                    "boarding_type", l.boarding));
        }
        return obj("ticket_group_id", s.id, "ticket_number", String.format(Locale.US, "TKT-GRP-%06d", s.id),
                "quantity", qty, "total_fare", State.money(total), "payment_method", s.payment,
                "boarding_type", s.boarding, "qr_reference", s.qrRef, "bus_number", bus, "conductor_name", conductor,
                "issued_by_name", issuedBy, "passengers", passengers, "trip_id", t.id, "client_uuid", s.uuid,
                "issued_at", State.stamp(s.issuedAt));
    }

    private static Object voidable(Call c) {
        State.Trip t = c.st.activeTrip(c.sign.userId);
        if (t == null) throw fail(404, "You don't have an active trip.", "no_trip");
        List<State.Sale> list = c.st.salesOf(t);
        JSONArray sales = arr();
        for (int i = list.size() - 1; i >= 0; i--) {
            State.Sale s = list.get(i);
            if (!s.voided && !s.viaTerminal && s.issuerId == c.sign.userId) sales.put(c.st.saleJson(s));
        }
        return obj("trip_number", c.st.tripNumber(t), "sales", sales, "can_void", c.user().voidOwn);
    }

    private static Object voidSale(Call c) {
        State.User u = c.st.checkPin(c.sign.userId, c.str("pin"), "Account not found.");
        if (!u.voidOwn) throw fail(403, "Your account needs the Void Own Tickets permission to void tickets.");
        State.Trip t = c.st.activeTrip(u.id);
        if (t == null) throw fail(404, "You don't have an active trip.", "no_trip");
        State.Sale s = c.st.sales.get(c.num("ticket_id"));
        if (s == null || s.tripId != t.id || s.viaTerminal || s.issuerId != u.id) {
            throw fail(404, "That ticket isn't one of your sales on this trip.");
        }
        if (s.voided) throw fail(409, "This ticket is already voided.");
        markVoided(s, c.str("reason"), u);
        return new Ok("Ticket voided.", voidReply(c.st, s, t));
    }

    static void markVoided(State.Sale s, String reason, State.User by) {
        s.voided = true;
        s.voidReason = reason.isEmpty() ? "Voided" : reason;
        s.voidedBy = by.name();
        s.voidedAt = State.now();
    }

    static JSONObject voidReply(State st, State.Sale s, State.Trip t) {
        return obj("sale", st.saleJson(s), "trip_id", t.id, "reason", s.voidReason, "voided_at", State.stamp(s.voidedAt),
                "voided_by", s.voidedBy, "trip_number", st.tripNumber(t));
    }

    private static Object dispatch(Call c) {
        String uuid = c.str("client_uuid");
        if (uuid.isEmpty()) throw fail(422, "Missing client_uuid.");
        State.Dispatch d = c.st.dispatchesByUuid.get(uuid);
        State.Trip t;
        if (d == null) {
            t = TripApi.target(c);
            if (State.CANCELLED.equals(t.status)) throw fail(409, "This trip was cancelled.");
            double amount = c.decimal("amount");
            if (Double.isNaN(amount) || amount <= 0) throw fail(422, "Enter an amount greater than zero.");
            String location = c.str("barker_name");
            if (location.isEmpty()) throw fail(422, "Enter the dispatch location.");
            d = c.st.addDispatch(t, uuid, location, amount, State.parseOrNow(c.str("dispatched_at")));
        } else {
            t = c.st.trips.get(d.tripId);
        }
        return new Ok("Dispatch recorded.", obj("dispatch_id", d.id, "bus_number", c.st.buses.get(t.busId).number,
                "conductor_name", c.st.users.get(t.conductorId).name(), "location", d.location, "amount", d.amount,
                "dispatched_at", State.stamp(d.at), "trip_id", t.id, "client_uuid", d.uuid));
    }
}
