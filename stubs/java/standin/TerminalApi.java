// Stand-in for the app's backend server: api/terminal/*.php (a dispatcher's terminal session on a trip:
// resolve, heartbeat, sales list, finish, void, offline session sync).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.fail;
import static standin.StandInServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.UUID;

import standin.StandInServer.Access;
import standin.StandInServer.Call;
import standin.StandInServer.Ok;

final class TerminalApi {

    private TerminalApi() {}

    static void register(StandInServer s) {
        s.route("api/terminal/resolveTrip.php", Access.DISPATCHER, TerminalApi::resolveTrip);
        s.route("api/terminal/session.php", Access.DISPATCHER, TerminalApi::heartbeat);
        s.route("api/terminal/tickets.php", Access.DISPATCHER, TerminalApi::tickets);
        s.route("api/terminal/finish.php", Access.DISPATCHER, TerminalApi::finish);
        s.route("api/terminal/voidTicket.php", Access.DISPATCHER, TerminalApi::voidTicket);
        s.route("api/terminal/syncSession.php", Access.DISPATCHER, TerminalApi::syncSession);
    }

    /**
     * Checks that the calling dispatcher may ticket this trip at the terminal, then opens their
     * session on it (closing any other of theirs) or refreshes it.
     */
    static State.Trip holdTrip(Call c, State.Trip t) {
        if (t == null) throw fail(404, "Trip not found.", "not_found");
        State.User me = c.user();
        if ("Pickup".equals(t.boarding)) {
            throw fail(409, "This trip boards via pick-up and has no terminal ticketing.", "trip_not_eligible");
        }
        if (!State.DEPARTURE.equals(t.status)) throw fail(409, "This trip has already left the terminal.", "trip_ended");
        if (me.terminal != null && !me.terminal.equals(t.origin)) {
            throw fail(403, "This trip starts from " + t.origin + ", not " + me.terminal + ".", "wrong_terminal");
        }
        State.TermSession open = c.st.openSession(t);
        if (open != null && open.dispatcherId != me.id) {
            throw fail(409, "Terminal Dispatcher " + c.st.users.get(open.dispatcherId).name()
                    + " is already ticketing this trip.", "trip_busy");
        }
        LocalDateTime now = State.now();
        if (open == null) {
            for (State.TermSession s : c.st.termSessions) {
                if (s.dispatcherId == me.id && s.closedAt == null) s.closedAt = now;
            }
            open = new State.TermSession();
            open.uuid = UUID.randomUUID().toString();
            open.tripId = t.id; open.dispatcherId = me.id; open.openedAt = now;
            c.st.termSessions.add(open);
        }
        open.lastSeen = now;
        return t;
    }

    private static State.Trip byToken(Call c) {
        State.Trip t = c.st.tripByToken(c.str("trip_token"));
        if (t == null) throw fail(404, "Trip not found.", "not_found");
        return t;
    }

    private static Object resolveTrip(Call c) {
        String ref = c.str("trip_ref");
        State.Trip t = ref.matches("\\d{1,6}") ? c.st.trips.get(Integer.parseInt(ref)) : null;
        if (t == null) throw fail(404, "No trip with Trip ID " + ref + ".", "not_found");
        holdTrip(c, t);
        return obj("trip", c.st.tripJson(t));
    }

    private static Object heartbeat(Call c) {
        if (!"heartbeat".equals(c.str("action"))) throw fail(422, "Unknown action.");
        holdTrip(c, byToken(c));
        return obj();
    }

    /** Non-voided terminal sales on the trip with their totals. */
    private static JSONObject terminalTotals(State st, State.Trip t, JSONArray salesOut) {
        int passengers = 0, articles = 0;
        double cash = 0, qr = 0;
        java.util.List<State.Sale> list = st.salesOf(t);
        for (int i = list.size() - 1; i >= 0; i--) {
            State.Sale s = list.get(i);
            if (!s.viaTerminal || s.voided) continue;
            if (salesOut != null) salesOut.put(st.saleJson(s));
            for (State.Line l : s.lines) {
                if (State.isManual(st.types.get(l.typeId))) articles += l.qty; else passengers += l.qty;
                if ("QR".equals(s.payment)) qr += l.total; else cash += l.total;
            }
        }
        return obj("passenger_ticket_count", passengers, "article_count", articles,
                "totals_by_method", obj("Cash", State.money(cash), "QR", State.money(qr)), "total", State.money(cash + qr));
    }

    private static Object tickets(Call c) {
        State.Trip t = byToken(c);
        State.User me = c.user();
        JSONArray sales = arr();
        JSONObject summary = terminalTotals(c.st, t, sales);
        State.TermSession open = c.st.openSession(t);
        boolean canVoid = me.voidTerminal && open != null && open.dispatcherId == me.id;
        return obj("summary", summary, "sales", sales, "can_void", canVoid, "trip_number", c.st.tripNumber(t),
                "trip", obj("bus_number", c.st.buses.get(t.busId).number,
                        "conductor_name", c.st.users.get(t.conductorId).name()));
    }

    private static Object finish(Call c) {
        State.User me = c.st.checkPin(c.sign.userId, c.str("pin"), "Account not found.");
        State.Trip t = byToken(c);
        if (!State.DEPARTURE.equals(t.status)) throw fail(409, "This trip has already left the terminal.", "trip_ended");
        State.TermSession open = c.st.openSession(t);
        if (open != null && open.dispatcherId != me.id) {
            throw fail(409, "Terminal Dispatcher " + c.st.users.get(open.dispatcherId).name()
                    + " is ticketing this trip.", "trip_busy");
        }
        LocalDateTime openedAt = null;
        for (State.TermSession s : c.st.termSessions) {
            if (s.tripId == t.id && s.dispatcherId == me.id && (openedAt == null || s.openedAt.isBefore(openedAt))) {
                openedAt = s.openedAt;
            }
        }
        LocalDateTime now = State.now();
        c.st.sendOut(t, now);
        JSONObject receipt = terminalTotals(c.st, t, null);
        StandInServer.put(receipt, "trip", c.st.tripJson(t));
        StandInServer.put(receipt, "trip_number", c.st.tripNumber(t));
        StandInServer.put(receipt, "dispatcher_name", me.name());
        StandInServer.put(receipt, "terminal_name", me.terminal != null ? me.terminal : t.origin);
        StandInServer.put(receipt, "opened_at", State.stamp(openedAt != null ? openedAt : now));
        StandInServer.put(receipt, "closed_at", State.stamp(now));
        return new Ok("Terminal ticketing is done.", obj("receipt", receipt));
    }

    private static Object voidTicket(Call c) {
        State.User me = c.st.checkPin(c.sign.userId, c.str("pin"), "Account not found.");
        State.Trip t = byToken(c);
        State.Sale s = c.st.sales.get(c.num("ticket_id"));
        if (s == null || s.tripId != t.id || !s.viaTerminal) {
            throw fail(404, "That ticket isn't a terminal sale on this trip.");
        }
        if (s.voided) return new Ok("Ticket voided.", SalesApi.voidReply(c.st, s, t));
        if (!me.voidTerminal) throw fail(403, "Your account needs the Void Terminal Tickets permission.");
        holdTrip(c, t);
        SalesApi.markVoided(s, c.str("reason"), me);
        return new Ok("Ticket voided.", SalesApi.voidReply(c.st, s, t));
    }

    private static Object syncSession(Call c) {
        State.Trip t = byToken(c);
        State.User me = c.user();
        String uuid = c.str("client_uuid");
        if ("open".equals(c.str("action"))) {
            for (State.TermSession s : c.st.termSessions) if (s.uuid.equals(uuid)) return obj();
            State.TermSession open = c.st.openSession(t);
            if (open != null && open.dispatcherId != me.id) {
                throw fail(409, "Terminal Dispatcher " + c.st.users.get(open.dispatcherId).name()
                        + " is already ticketing this trip.", "trip_busy");
            }
            State.TermSession s = new State.TermSession();
            s.uuid = uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;
            s.tripId = t.id; s.dispatcherId = me.id;
            s.openedAt = State.parseOrNow(c.str("opened_at"));
            s.lastSeen = State.now();
            if (!State.DEPARTURE.equals(t.status)) s.closedAt = s.lastSeen;   // the trip already left: no lock
            c.st.termSessions.add(s);
            return obj();
        }
        if ("done".equals(c.str("action"))) {
            LocalDateTime closedAt = State.parseOrNow(c.str("closed_at"));
            for (State.TermSession s : c.st.termSessions) {
                if (s.tripId == t.id && s.dispatcherId == me.id && s.closedAt == null) s.closedAt = closedAt;
            }
            if (State.DEPARTURE.equals(t.status)) c.st.sendOut(t, closedAt);
            return obj();
        }
        throw fail(422, "Unknown action.");
    }
}
