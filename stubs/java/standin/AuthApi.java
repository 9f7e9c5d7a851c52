// Stand-in for the app's backend server: api/auth/*.php (sign-in lists, PIN checks, sign-in and sign-out).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.fail;
import static standin.StandInServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInServer.Access;
import standin.StandInServer.Call;

final class AuthApi {

    private AuthApi() {}

    static void register(StandInServer s) {
        s.route("api/auth/conductors.php", Access.PUBLIC, AuthApi::conductors);
        s.route("api/auth/buses.php", Access.PUBLIC, AuthApi::buses);
        s.route("api/auth/drivers.php", Access.PUBLIC, AuthApi::drivers);
        s.route("api/auth/terminalDispatchers.php", Access.PUBLIC, AuthApi::dispatchers);
        s.route("api/auth/verifyPin.php", Access.PUBLIC, AuthApi::verifyPin);
        s.route("api/auth/pinLogin.php", Access.PUBLIC, AuthApi::pinLogin);
        s.route("api/auth/terminalPinLogin.php", Access.PUBLIC, AuthApi::terminalPinLogin);
        s.route("api/auth/logout.php", Access.PUBLIC, AuthApi::logout);
    }

    private static Object conductors(Call c) {
        JSONArray list = arr();
        for (State.User u : c.st.users.values()) {
            if (State.CONDUCTOR.equals(u.role)) list.put(obj("id", u.id, "name", u.name(), "on_duty", u.onDuty));
        }
        return obj("conductors", list);
    }

    /**
     * Buses this conductor may take. The ongoing_trip / current_assignment flags come from the same
     * active trip and binding that verifyPin reports, so the app's one-bus shortcut never loops.
     */
    private static Object buses(Call c) {
        State.User u = c.st.users.get(c.num("conductor_id"));
        if (u == null || !State.CONDUCTOR.equals(u.role)) throw fail(404, "Conductor not found.");
        State.Trip trip = c.st.activeTrip(u.id);
        boolean bound = trip == null && c.st.hasBinding(u);
        JSONArray list = arr();
        for (State.Bus b : c.st.buses.values()) {
            if (trip != null && trip.busId != b.id) continue;   // a running trip fixes the bus
            if (c.st.busHolder(b.id, u.id) != null) continue;
            JSONObject o = obj("id", b.id, "bus_number", b.number, "plate_number", b.plate,
                    "ongoing_trip", trip != null, "current_assignment", bound && u.bindBus == b.id);
            if (trip != null) {
                StandInServer.put(o, "ongoing_driver_id", trip.driverId);
                StandInServer.put(o, "ongoing_driver_name", c.st.drivers.get(trip.driverId).name);
            }
            if (bound && u.bindBus == b.id) {
                StandInServer.put(o, "current_driver_id", u.bindDriver);
                StandInServer.put(o, "current_driver_name", c.st.drivers.get(u.bindDriver).name);
            }
            list.put(o);
        }
        return obj("buses", list, "locked", trip != null);
    }

    private static Object drivers(Call c) {
        JSONArray list = arr();
        for (State.Driver d : c.st.drivers.values()) {
            if (c.st.driverHolder(d.id, 0) == null) list.put(obj("id", d.id, "name", d.name));
        }
        return obj("drivers", list);
    }

    private static Object dispatchers(Call c) {
        JSONArray list = arr();
        for (State.User u : c.st.users.values()) {
            if (State.DISPATCHER.equals(u.role)) list.put(obj("id", u.id, "name", u.name(), "terminal_name", u.terminal));
        }
        return obj("dispatchers", list);
    }

    private static Object verifyPin(Call c) {
        State.User u = c.st.checkPin(c.num("conductor_id"), c.str("pin"), "Conductor not found.");
        JSONObject ongoing = null, assignment = null;
        if (State.CONDUCTOR.equals(u.role)) {
            State.Trip trip = c.st.activeTrip(u.id);
            if (trip != null) {
                ongoing = c.st.busDriver(trip.busId, trip.driverId);
                StandInServer.put(ongoing, "trip_id", trip.id);
            } else if (c.st.hasBinding(u)) {
                assignment = c.st.busDriver(u.bindBus, u.bindDriver);
            }
        }
        return obj("ongoing_trip", ongoing, "current_assignment", assignment);
    }

    private static Object pinLogin(Call c) {
        State.User u = c.st.users.get(c.num("conductor_id"));
        if (u != null && !State.CONDUCTOR.equals(u.role)) throw fail(403, "This is not a conductor account.");
        u = c.st.checkPin(c.num("conductor_id"), c.str("pin"), "Conductor not found.");
        State.Bus bus = c.st.buses.get(c.num("bus_id"));
        State.Driver driver = c.st.drivers.get(c.num("driver_id"));
        if (bus == null) throw fail(409, "That bus is no longer available. Pick another bus.");
        if (driver == null) throw fail(409, "That driver is no longer available. Pick another driver.");
        State.Trip trip = c.st.activeTrip(u.id);
        if (trip != null && trip.busId != bus.id) {
            throw fail(409, "You already have a trip running on bus " + c.st.buses.get(trip.busId).number + ".");
        }
        if (trip != null && trip.driverId != driver.id) {
            throw fail(409, "Your trip on bus " + bus.number + " runs with "
                    + c.st.drivers.get(trip.driverId).name + ". Pick that driver.");
        }
        if (c.st.busHolder(bus.id, u.id) != null) throw fail(409, "Bus " + bus.number + " is already in use. Pick another bus.");
        if (c.st.driverHolder(driver.id, u.id) != null) {
            throw fail(409, driver.name + " is already assigned to another bus. Pick another driver.");
        }
        State.Sign sign = c.st.newSign(u, bus.id, driver.id);
        c.st.bind(u, bus.id, driver.id);
        return obj("token", sign.token, "user", obj("id", u.id, "name", u.name(), "email", u.email));
    }

    private static Object terminalPinLogin(Call c) {
        State.User u = c.st.users.get(c.num("user_id"));
        if (u != null && !State.DISPATCHER.equals(u.role)) throw fail(403, "This is not a Terminal Dispatcher account.");
        u = c.st.checkPin(c.num("user_id"), c.str("pin"), "Terminal Dispatcher not found.");
        State.Sign sign = c.st.newSign(u, 0, 0);
        return obj("token", sign.token,
                "user", obj("id", u.id, "name", u.name(), "email", u.email, "terminal_name", u.terminal));
    }

    private static Object logout(Call c) {
        if (c.sign != null) {
            c.st.signs.remove(c.sign.token);
            State.User u = c.user();
            if (State.CONDUCTOR.equals(u.role) && c.st.activeTrip(u.id) == null) {
                u.bindBus = 0; u.bindDriver = 0; u.bindDay = null;
            }
        }
        return new StandInServer.Ok("Signed out.", obj());
    }
}
