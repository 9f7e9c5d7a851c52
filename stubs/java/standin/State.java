// Stand-in for the app's backend server: its in-memory state (accounts, trips, sales, sessions), seeded
// from stubs/seed.json, with the rules several endpoints share (PIN policy, bindings, totals, trip object).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class State {

    static final String CONDUCTOR = "conductor";
    static final String DISPATCHER = "terminal_dispatcher";
    static final String DEPARTURE = "Departure", ON_TRIP = "OnTrip", ARRIVED = "Arrived", CANCELLED = "Cancelled";
    static final ZoneId MANILA = ZoneId.of("Asia/Manila");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** A terminal session whose last sign of life is older than this no longer locks the trip. */
    static final long SESSION_STALE_SECONDS = 120;

    static final class User {
        int id; String role;
        String first, middle, last, email, password, pin, phone, address, employeeId;
        int sexId;
        boolean locked, voidOwn, voidTerminal, summaryBeforeClockOut;
        String terminal;                      // dispatcher's terminal or null
        int wrongPins; LocalDateTime cooldownUntil;
        boolean onDuty; LocalDateTime since;
        final List<JSONObject> attendance = new ArrayList<>();
        int bindBus, bindDriver; LocalDate bindDay;   // conductor's bus/driver binding for an operating day
        String name() { return (first + " " + last).trim(); }
    }

    static final class Driver { int id; String name; }
    static final class Bus { int id; String number, plate; }

    /** A sign-in: token, user, role, operating day, and for conductors the bus and driver. */
    static final class Sign { String token; int userId; String role; LocalDate day; int busId, driverId; }

    static final class Trip {
        int id, conductorId, busId, driverId;
        String origin, coverageOrigin, coverageDestination, status, mode, boarding, token, clientRequestId;
        LocalDateTime startedAt, departedAt, endedAt, cancelledAt, approvedAt, receivedAt;
        Double remitted;
        String cancelReason, cancelStop, qrPayload;
        LocalDateTime reportReadAt;           // last remittance.php read after the trip ended
    }

    /** A single ticket (one line, id = line id) or a group ticket (own id, several lines). */
    static final class Sale {
        int id, tripId, issuerId; String uuid; boolean viaTerminal, group;
        String payment, qrRef, boarding; LocalDateTime issuedAt;
        boolean voided; String voidReason, voidedBy; LocalDateTime voidedAt;
        final List<Line> lines = new ArrayList<>();
    }

    static final class Line {
        int id, typeId, qty; Sale sale;
        String from, to, articleLabel;        // from/to null for manual amounts
        String boarding;                      // a group line's own boarding type, else the sale's
        double unit, total;
        boolean refunded; double refund, usedFare;
    }

    static final class Dispatch { int id, tripId; String uuid, location; double amount; LocalDateTime at; }

    static final class TermSession { String uuid; int tripId, dispatcherId; LocalDateTime openedAt, lastSeen, closedAt; }

    // ---------------------------------------------------------------- data

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Bus> buses = new LinkedHashMap<>();
    final Map<String, Sign> signs = new HashMap<>();
    final Map<Integer, Trip> trips = new LinkedHashMap<>();
    final Map<Integer, Sale> sales = new LinkedHashMap<>();
    final Map<String, Sale> salesByUuid = new HashMap<>();
    final Map<Integer, Line> lines = new HashMap<>();
    final Map<Integer, Dispatch> dispatches = new LinkedHashMap<>();
    final Map<String, Dispatch> dispatchesByUuid = new HashMap<>();
    final List<TermSession> termSessions = new ArrayList<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    final Map<Integer, JSONObject> locations = new HashMap<>();
    JSONObject seed;
    List<String> stops = new ArrayList<>();
    final Map<Integer, JSONObject> types = new LinkedHashMap<>();
    int nextTrip, nextTicket, nextDispatch;
    private final SecureRandom random = new SecureRandom();
    private KeyPair qrKey;

    // ---------------------------------------------------------------- time

    static LocalDateTime now() { return LocalDateTime.now(MANILA).withNano(0); }
    static String stamp(LocalDateTime t) { return t == null ? null : STAMP.format(t); }
    static String label(LocalDateTime t) {
        return t == null ? null : DateTimeFormatter.ofPattern("h:mma", Locale.US).format(t).toLowerCase(Locale.US);
    }
    /** The operating day rolls over at 03:00 Manila time. */
    static LocalDate opDay(LocalDateTime t) { return t.minusHours(3).toLocalDate(); }
    /** A time the app sent, or now when absent or unreadable. */
    static LocalDateTime parseOrNow(String s) {
        try { return s == null || s.trim().isEmpty() ? now() : LocalDateTime.parse(s.trim(), STAMP); }
        catch (RuntimeException e) { return now(); }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static double money(double v) { return Math.round(v * 100) / 100.0; }

    // ---------------------------------------------------------------- seed

    static State fromSeed(JSONObject seed) {
        State s = new State();
        s.seed = seed;
        JSONArray st = seed.optJSONArray("stops");
        for (int i = 0; i < st.length(); i++) s.stops.add(st.optString(i));
        JSONArray pt = seed.optJSONArray("passenger_types");
        for (int i = 0; i < pt.length(); i++) s.types.put(pt.optJSONObject(i).optInt("id"), pt.optJSONObject(i));
        s.addUsers(seed.optJSONArray("conductors"), CONDUCTOR);
        s.addUsers(seed.optJSONArray("dispatchers"), DISPATCHER);
        JSONArray d = seed.optJSONArray("drivers");
        for (int i = 0; i < d.length(); i++) {
            Driver x = new Driver();
            x.id = d.optJSONObject(i).optInt("id");
            x.name = d.optJSONObject(i).optString("name");
            s.drivers.put(x.id, x);
        }
        JSONArray b = seed.optJSONArray("buses");
        for (int i = 0; i < b.length(); i++) {
            Bus x = new Bus();
            x.id = b.optJSONObject(i).optInt("id");
            x.number = b.optJSONObject(i).optString("bus_number");
            x.plate = b.optJSONObject(i).optString("plate_number");
            s.buses.put(x.id, x);
        }
        JSONObject counters = seed.optJSONObject("counters");
        s.nextTrip = counters.optInt("trip", 180);
        s.nextTicket = counters.optInt("ticket", 1000);
        s.nextDispatch = counters.optInt("dispatch", 50);
        JSONArray h = seed.optJSONArray("history");
        for (int i = 0; h != null && i < h.length(); i++) s.addHistoryTrip(h.optJSONObject(i));
        return s;
    }

    private void addUsers(JSONArray list, String role) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            User u = new User();
            u.id = o.optInt("id"); u.role = role;
            u.first = o.optString("first_name"); u.middle = o.optString("middle_name"); u.last = o.optString("last_name");
            u.email = o.optString("email"); u.password = o.optString("password"); u.pin = o.optString("pin");
            u.phone = o.optString("phone"); u.address = o.optString("address"); u.sexId = o.optInt("sex_id");
            u.employeeId = o.optString("employee_id");
            u.locked = o.optBoolean("locked", false);
            u.summaryBeforeClockOut = o.optBoolean("shift_summary_before_clock_out", false);
            u.voidOwn = o.optBoolean("void_own_tickets", false);
            u.voidTerminal = o.optBoolean("void_terminal_tickets", false);
            u.terminal = o.isNull("terminal") ? null : o.optString("terminal", null);
            users.put(u.id, u);
        }
    }

    /** A finished trip of the seed history; "day" 0 lies between midnight and now, so it is always today. */
    private void addHistoryTrip(JSONObject h) {
        LocalDateTime now = now();
        LocalDateTime start, end;
        int day = h.optInt("day");
        if (day >= 0) {
            LocalDateTime midnight = now.toLocalDate().atStartOfDay();
            long span = Duration.between(midnight, now).getSeconds();
            start = midnight.plusSeconds(span / 5);
            end = midnight.plusSeconds(span * 3 / 5);
        } else {
            start = now.toLocalDate().plusDays(day).atTime(8, 0);
            end = start.plusHours(3);
        }
        Trip t = new Trip();
        t.id = nextTrip++;
        t.conductorId = h.optInt("conductor_id"); t.busId = h.optInt("bus_id"); t.driverId = h.optInt("driver_id");
        t.origin = h.optString("origin");
        t.coverageOrigin = h.optString("coverage_origin"); t.coverageDestination = h.optString("coverage_destination");
        t.status = ARRIVED; t.mode = "VIA_PICKUP"; t.boarding = "Terminal"; t.token = hex(16);
        t.startedAt = start; t.departedAt = start.plusSeconds(Duration.between(start, end).getSeconds() / 10);
        t.endedAt = end;
        trips.put(t.id, t);
        JSONArray tickets = h.optJSONArray("tickets");
        long step = Duration.between(start, end).getSeconds() / (tickets.length() + 2);
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject k = tickets.optJSONObject(i);
            Sale s = newSale(t, t.conductorId, UUID.randomUUID().toString(), false, false,
                    k.optString("payment", "Cash"), "QR".equals(k.optString("payment")) ? "SEED" + (i + 10) : "",
                    k.optString("boarding", "Terminal"), start.plusSeconds(step * (i + 1)));
            JSONObject type = types.get(k.optInt("type"));
            double unit = isManual(type) ? articleAmount(type, k.optString("article")) : unitFare(type, k.optString("from"), k.optString("to"));
            addLine(s, s.id, type, isManual(type) ? null : k.optString("from"), isManual(type) ? null : k.optString("to"),
                    isManual(type) ? k.optString("article") : "", k.optInt("quantity", 1), unit);
        }
        JSONArray ds = h.optJSONArray("dispatches");
        for (int i = 0; ds != null && i < ds.length(); i++) {
            addDispatch(t, UUID.randomUUID().toString(), ds.optJSONObject(i).optString("location"),
                    ds.optJSONObject(i).optDouble("amount"), start.plusSeconds(step));
        }
        t.remitted = summary(t).optDouble("suggested_remit");
        t.receivedAt = end;
        if (h.optBoolean("approved")) t.approvedAt = end;
    }

    private static double articleAmount(JSONObject type, String label) {
        JSONArray a = type.optJSONArray("articles");
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i).optString("label").equals(label)) return a.optJSONObject(i).optDouble("amount");
        }
        throw new IllegalStateException("seed: no article " + label);
    }

    // ---------------------------------------------------------------- accounts and PINs

    /**
     * The PIN policy shared by every PIN-checking endpoint: wrong tries 1-3 incorrect_pin, the 4th
     * pin_last_attempt, the 5th a 5-minute cooldown; a right PIN resets the count.
     */
    User checkPin(int userId, String pin, String notFound) {
        User u = users.get(userId);
        if (u == null) throw fail(404, notFound);
        if (u.locked) throw fail(423, "Your account is locked. Contact the office.", "account_locked");
        LocalDateTime now = now();
        if (u.cooldownUntil != null) {
            if (now.isBefore(u.cooldownUntil)) throw cooldown(Duration.between(now, u.cooldownUntil).getSeconds());
            u.cooldownUntil = null;
            u.wrongPins = 0;
        }
        if (u.pin.equals(pin)) {
            u.wrongPins = 0;
            return u;
        }
        u.wrongPins++;
        if (u.wrongPins >= 5) {
            u.cooldownUntil = now.plusSeconds(300);
            throw cooldown(300);
        }
        if (u.wrongPins == 4) {
            throw fail(401, "Incorrect PIN. One more incorrect PIN will make you wait 5 minutes.", "pin_last_attempt");
        }
        throw fail(401, "Incorrect PIN.", "incorrect_pin");
    }

    private static StandInServer.Fail cooldown(long seconds) {
        return new StandInServer.Fail(429, "Too many incorrect PINs.",
                obj("code", "pin_cooldown", "retry_after", Math.max(1, seconds)));
    }

    Sign signOf(String token) {
        Sign s = token == null || token.isEmpty() ? null : signs.get(token);
        if (s == null || !s.day.equals(opDay(now())) || !users.containsKey(s.userId)) return null;
        return s;
    }

    Sign newSign(User u, int busId, int driverId) {
        Sign s = new Sign();
        s.token = hex(20); s.userId = u.id; s.role = u.role; s.day = opDay(now());
        s.busId = busId; s.driverId = driverId;
        signs.put(s.token, s);
        return s;
    }

    /** Points the conductor's binding and all their sign-ins at this bus and driver. */
    void bind(User u, int busId, int driverId) {
        u.bindBus = busId; u.bindDriver = driverId; u.bindDay = opDay(now());
        for (Sign s : signs.values()) {
            if (s.userId == u.id) { s.busId = busId; s.driverId = driverId; }
        }
    }

    boolean hasBinding(User u) { return u.bindBus > 0 && opDay(now()).equals(u.bindDay); }

    Trip activeTrip(int conductorId) {
        for (Trip t : trips.values()) {
            if (t.conductorId == conductorId && isActive(t)) return t;
        }
        return null;
    }

    static boolean isActive(Trip t) { return DEPARTURE.equals(t.status) || ON_TRIP.equals(t.status); }

    /** The conductor (other than {@code conductorId}) whose binding or active trip holds this bus, or null. */
    User busHolder(int busId, int conductorId) {
        for (User u : users.values()) {
            if (u.id == conductorId || !CONDUCTOR.equals(u.role)) continue;
            Trip t = activeTrip(u.id);
            if ((t != null && t.busId == busId) || (hasBinding(u) && u.bindBus == busId)) return u;
        }
        return null;
    }

    User driverHolder(int driverId, int conductorId) {
        for (User u : users.values()) {
            if (u.id == conductorId || !CONDUCTOR.equals(u.role)) continue;
            Trip t = activeTrip(u.id);
            if ((t != null && t.driverId == driverId) || (hasBinding(u) && u.bindDriver == driverId)) return u;
        }
        return null;
    }

    /** {bus_id, driver_id, bus_number, driver_name} as verifyPin and assignment report them. */
    JSONObject busDriver(int busId, int driverId) {
        Bus b = buses.get(busId);
        Driver d = drivers.get(driverId);
        return obj("bus_id", busId, "driver_id", driverId,
                "bus_number", b == null ? "" : b.number, "driver_name", d == null ? "" : d.name);
    }

    // ---------------------------------------------------------------- route and fares

    static boolean isManual(JSONObject type) { return type != null && "Manual Amount".equals(type.optString("fare_mode")); }

    int stopIndex(String stop) { return stops.indexOf(stop); }

    int routeId(int from, int to) { return from * stops.size() + to + 1; }

    double fare(int from, int to) {
        JSONObject f = seed.optJSONObject("fares");
        int hops = Math.abs(to - from);
        return f.optDouble("first_hop") + f.optDouble("each_further_hop") * (hops - 1);
    }

    double discounted(int from, int to) { return Math.round(fare(from, to) * seed.optJSONObject("fares").optDouble("discounted_rate")); }

    JSONObject fareRow(int from, int to) {
        return obj("route_id", routeId(from, to), "origin", stops.get(from), "destination", stops.get(to),
                "amount", fare(from, to), "discounted_amount", discounted(from, to));
    }

    /** The unit fare a route-priced type pays from one stop to another; NaN when there is no such row. */
    double unitFare(JSONObject type, String from, String to) {
        int a = stopIndex(from), b = stopIndex(to);
        if (a < 0 || b < 0 || a == b) return Double.NaN;
        return type != null && type.optDouble("discount_percent", 0) > 0 ? discounted(a, b) : fare(a, b);
    }

    /** The trip's stops from coverage_origin to coverage_destination in travel order. */
    List<String> tripStops(Trip t) {
        int a = Math.max(0, stopIndex(t.coverageOrigin));
        int b = stopIndex(t.coverageDestination);
        if (b < 0) b = stops.size() - 1;
        List<String> out = new ArrayList<>();
        for (int i = a; a <= b ? i <= b : i >= b; i += a <= b ? 1 : -1) out.add(stops.get(i));
        return out;
    }

    // ---------------------------------------------------------------- sales

    Sale newSale(Trip t, int issuerId, String uuid, boolean viaTerminal, boolean group, String payment,
                 String qrRef, String boarding, LocalDateTime at) {
        Sale s = new Sale();
        s.id = nextTicket++;
        s.tripId = t.id; s.issuerId = issuerId; s.uuid = uuid; s.viaTerminal = viaTerminal; s.group = group;
        s.payment = payment; s.qrRef = qrRef; s.boarding = boarding; s.issuedAt = at;
        sales.put(s.id, s);
        salesByUuid.put(uuid, s);
        return s;
    }

    Line addLine(Sale s, int lineId, JSONObject type, String from, String to, String article, int qty, double unit) {
        Line l = new Line();
        l.id = lineId; l.sale = s; l.typeId = type.optInt("id"); l.from = from; l.to = to;
        l.articleLabel = article == null ? "" : article; l.qty = qty; l.unit = money(unit); l.total = money(unit * qty);
        l.boarding = s.boarding;
        s.lines.add(l);
        lines.put(l.id, l);
        return l;
    }

    Dispatch addDispatch(Trip t, String uuid, String location, double amount, LocalDateTime at) {
        Dispatch d = new Dispatch();
        d.id = nextDispatch++; d.tripId = t.id; d.uuid = uuid; d.location = location; d.amount = money(amount); d.at = at;
        dispatches.put(d.id, d);
        dispatchesByUuid.put(uuid, d);
        return d;
    }

    List<Sale> salesOf(Trip t) {
        List<Sale> out = new ArrayList<>();
        for (Sale s : sales.values()) if (s.tripId == t.id) out.add(s);
        return out;
    }

    List<Line> liveLines(Trip t) {
        List<Line> out = new ArrayList<>();
        for (Sale s : salesOf(t)) if (!s.voided) out.addAll(s.lines);
        return out;
    }

    String typeName(int typeId) { JSONObject t = types.get(typeId); return t == null ? "" : t.optString("name"); }

    /** The trip's sales summary (as remittance.php gives it) over its non-voided lines and its dispatches. */
    JSONObject summary(Trip t) {
        int ticketCount = 0, passengers = 0, articles = 0, terminalCount = 0, pickupCount = 0;
        double passengerValue = 0, passengerCash = 0, articleValue = 0, total = 0, cash = 0, qr = 0, wallet = 0;
        double terminalTotal = 0, pickupTotal = 0, dispatchTotal = 0;
        JSONArray keys = arr();
        for (Sale s : salesOf(t)) {
            keys.put(s.uuid);
            if (s.voided) continue;
            for (Line l : s.lines) {
                ticketCount += l.qty;
                total += l.total;
                if ("QR".equals(s.payment)) qr += l.total;
                else if ("E-Wallet".equals(s.payment)) wallet += l.total;
                else cash += l.total;
                if (isManual(types.get(l.typeId))) {
                    articles += l.qty; articleValue += l.total;
                } else {
                    passengers += l.qty; passengerValue += l.total;
                    if ("Cash".equals(s.payment)) passengerCash += l.total;
                    if ("Pickup".equals(l.boarding)) { pickupTotal += l.total; pickupCount += l.qty; }
                    else { terminalTotal += l.total; terminalCount += l.qty; }
                }
            }
        }
        for (Dispatch d : dispatches.values()) {
            if (d.tripId != t.id) continue;
            keys.put(d.uuid);
            dispatchTotal += d.amount;
        }
        double suggested = CANCELLED.equals(t.status) && t.remitted != null ? t.remitted : Math.max(0, total - dispatchTotal);
        return obj("ticket_count", ticketCount, "passenger_ticket_count", passengers,
                "passenger_total_value", money(passengerValue), "passenger_cash_total", money(passengerCash),
                "article_ticket_count", articles, "total_articles", money(articleValue), "total_cash", money(total),
                "totals_by_method", obj("Cash", money(cash), "QR", money(qr), "E-Wallet", money(wallet)),
                "totals_by_boarding", obj("Terminal", money(terminalTotal), "Pickup", money(pickupTotal)),
                "counts_by_boarding", obj("Terminal", terminalCount, "Pickup", pickupCount),
                "total_dispatch", money(dispatchTotal), "suggested_remit", money(suggested), "synced_keys", keys);
    }

    /** A sale as the void lists and terminal receipts give it. */
    JSONObject saleJson(Sale s) {
        int qty = 0; double total = 0;
        JSONArray text = arr();
        for (Line l : s.lines) {
            qty += l.qty; total += l.total;
            String what = l.from != null ? l.from + " → " + l.to
                    : !l.articleLabel.isEmpty() ? l.articleLabel : String.format(Locale.US, "₱%.2f", l.unit);
            text.put(typeName(l.typeId) + " · " + what + (l.qty > 1 ? " × " + l.qty : ""));
        }
        return obj("ticket_id", s.id, "ticket_number", String.format(Locale.US, s.group ? "TKT-GRP-%06d" : "TKT-%06d", s.id),
                "is_group", s.group, "quantity", qty, "total_fare", money(total), "payment_method", s.payment,
                "issued_at", stamp(s.issuedAt), "lines", text, "client_uuid", s.uuid,
                "client_ref", s.uuid.substring(0, Math.min(6, s.uuid.length())).toUpperCase(Locale.US));
    }

    // ---------------------------------------------------------------- trips

    Trip tripByToken(String token) {
        for (Trip t : trips.values()) if (t.token.equals(token)) return t;
        return null;
    }

    String tripNumber(Trip t) {
        Bus b = buses.get(t.busId);
        return "TRIP-" + (b == null ? "" : b.number) + "-" + DateTimeFormatter.ofPattern("yyMMdd").format(t.startedAt)
                + String.format(Locale.US, "-%06d", t.id);
    }

    /** The live terminal session on a trip in Departure, or null. */
    TermSession openSession(Trip t) {
        if (!DEPARTURE.equals(t.status)) return null;
        LocalDateTime cutoff = now().minusSeconds(SESSION_STALE_SECONDS);
        for (TermSession s : termSessions) {
            if (s.tripId == t.id && s.closedAt == null && s.lastSeen.isAfter(cutoff)) return s;
        }
        return null;
    }

    void closeSessions(Trip t, LocalDateTime at) {
        for (TermSession s : termSessions) if (s.tripId == t.id && s.closedAt == null) s.closedAt = at;
    }

    /** Departure -> OnTrip: sent out of the terminal. */
    void sendOut(Trip t, LocalDateTime at) {
        t.status = ON_TRIP;
        t.mode = "VIA_PICKUP";
        t.departedAt = at;
        t.qrPayload = null;
        closeSessions(t, at);
    }

    /** The trip object that the trip endpoints reply with. */
    JSONObject tripJson(Trip t) {
        Bus b = buses.get(t.busId);
        Driver d = drivers.get(t.driverId);
        User c = users.get(t.conductorId);
        TermSession open = openSession(t);
        boolean qr = DEPARTURE.equals(t.status) && "VIA_TERMINAL".equals(t.mode);
        return obj("id", t.id, "status", t.status, "trip_mode", t.mode, "boarding", t.boarding,
                "bus_id", t.busId, "bus_number", b == null ? "" : b.number, "plate_number", b == null ? "" : b.plate,
                "driver_id", t.driverId, "driver_name", d == null ? null : d.name,
                "conductor_id", t.conductorId, "conductor_name", c == null ? "" : c.name(),
                "origin", t.origin, "coverage_origin", t.coverageOrigin, "coverage_destination", t.coverageDestination,
                "destination_label", t.coverageDestination, "started_at", stamp(t.startedAt),
                "departed_at", stamp(t.departedAt), "terminal_receipt_at", stamp(t.departedAt),
                "ended_at", stamp(t.endedAt),
                "elapsed_seconds", Math.max(0, Duration.between(t.startedAt, now()).getSeconds()),
                "terminal_qr_payload", qr ? t.qrPayload : null,
                "terminal_lock", open == null ? null : obj("dispatcher_name", users.get(open.dispatcherId).name()),
                "trip_token", t.token, "trip_number", tripNumber(t));
    }

    /** The Trip QR text (format of util/TripQrPayload), signed with this stand-in's own key. */
    String qrPayload(Trip t) {
        try {
            if (qrKey == null) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"));
                qrKey = g.generateKeyPair();
            }
            Bus b = buses.get(t.busId);
            Driver d = drivers.get(t.driverId);
            JSONObject p = obj("v", 2, "i", t.id, "t", t.token, "o", t.origin, "co", t.coverageOrigin,
                    "cd", t.coverageDestination, "b", b == null ? "" : b.number, "d", d == null ? "" : d.name,
                    "c", users.get(t.conductorId).name(), "s", stamp(t.startedAt));
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            String body = enc.encodeToString(p.toString().getBytes(StandardCharsets.UTF_8));
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(qrKey.getPrivate());
            sig.update(body.getBytes(StandardCharsets.US_ASCII));
            return "BITSTRIP2:" + body + "." + enc.encodeToString(sig.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
