// Stand-in for the app's backend server: api/attendance/*.php, api/profile/*.php and
// api/devices/register.php (clock in/out, profile changes, device records).
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.obj;
import static standin.StandInServer.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.util.Locale;

import standin.StandInServer.Access;
import standin.StandInServer.Call;
import standin.StandInServer.Fail;
import standin.StandInServer.Ok;

final class AccountApi {

    private AccountApi() {}

    static void register(StandInServer s) {
        s.route("api/attendance/status.php", Access.CONDUCTOR, AccountApi::status);
        s.route("api/attendance/toggle.php", Access.CONDUCTOR, AccountApi::toggle);
        s.route("api/devices/register.php", Access.ANY, AccountApi::registerDevice);
        s.route("api/profile/me.php", Access.ANY, AccountApi::me);
        s.route("api/profile/update.php", Access.ANY, AccountApi::update);
        s.route("api/profile/changeEmail.php", Access.ANY, AccountApi::changeEmail);
        s.route("api/profile/changePassword.php", Access.ANY, AccountApi::changePassword);
        s.route("api/profile/changePin.php", Access.ANY, AccountApi::changePin);
    }

    private static Object status(Call c) {
        State.User u = c.user();
        return obj("on_duty", u.onDuty, "since_label", u.onDuty ? State.label(u.since) : null,
                "since", u.onDuty ? State.stamp(u.since) : null);
    }

    private static Object toggle(Call c) {
        State.User u = c.st.checkPin(c.sign.userId, c.str("pin"), "Account not found.");
        if (u.onDuty && c.st.activeTrip(u.id) != null) {
            throw fail(409, "You have an active trip. End your trip before clocking out.");
        }
        // Seed flag: a shift's trips must have been summed up (their reports read, as the Shift
        // Sales Summary does) after they ended before the conductor may clock out.
        for (State.Trip t : c.st.trips.values()) {
            if (u.onDuty && u.summaryBeforeClockOut && t.conductorId == u.id && t.endedAt != null
                    && !t.endedAt.isBefore(u.since) && (t.reportReadAt == null || t.reportReadAt.isBefore(t.endedAt))) {
                throw fail(409, "Print your Shift Sales Summary before clocking out.");
            }
        }
        LocalDateTime now = State.now();
        u.onDuty = !u.onDuty;
        u.since = u.onDuty ? now : null;
        u.attendance.add(obj("action", u.onDuty ? "in" : "out", "at", State.stamp(now)));
        return new Ok(u.onDuty ? "Clocked in." : "Clocked out.",
                obj("action", u.onDuty ? "in" : "out", "at_label", State.label(now), "at", State.stamp(now)));
    }

    private static Object registerDevice(Call c) {
        if (!c.has("device_id")) throw fail(422, "Missing device_id.");
        c.st.devices.put(c.str("device_id"), obj("device_id", c.str("device_id"), "device_model", c.str("device_model"),
                "user_id", c.sign.userId, "last_seen", State.stamp(State.now())));
        return obj();
    }

    private static Object me(Call c) {
        State.User u = c.user();
        JSONArray sexes = c.st.seed.optJSONArray("sexes");
        return obj("profile", obj("first_name", u.first, "middle_name", u.middle, "last_name", u.last,
                        "phone", u.phone, "address", u.address, "email", u.email, "sex_id", u.sexId,
                        "employee_id", u.employeeId),
                "sexes", sexes, "password_hint", c.st.seed.optString("password_hint"), "email_change_allowed", true);
    }

    /** A 422 carrying per-field messages when {@code errors} has any. */
    private static void refuse(JSONObject errors) {
        if (errors.length() > 0) throw new Fail(422, "Please check the highlighted fields.", obj("errors", errors));
    }

    private static Object update(Call c) {
        State.User u = c.user();
        JSONObject errors = new JSONObject();
        if (c.str("first_name").isEmpty()) put(errors, "first_name", "First name is required.");
        if (c.str("last_name").isEmpty()) put(errors, "last_name", "Last name is required.");
        boolean knownSex = false;
        JSONArray sexes = c.st.seed.optJSONArray("sexes");
        for (int i = 0; i < sexes.length(); i++) knownSex |= sexes.optJSONObject(i).optInt("id") == c.num("sex_id");
        if (!knownSex) put(errors, "sex_id", "Please select your sex.");
        if (!c.str("phone").matches("[0-9+ -]{0,20}")) put(errors, "phone", "Enter a valid phone number.");
        refuse(errors);
        u.first = c.str("first_name").toUpperCase(Locale.ROOT);
        u.middle = c.str("middle_name").toUpperCase(Locale.ROOT);
        u.last = c.str("last_name").toUpperCase(Locale.ROOT);
        u.sexId = c.num("sex_id");
        u.phone = c.str("phone");
        u.address = c.str("address").toUpperCase(Locale.ROOT);
        return new Ok("Profile saved.", obj("name", u.name()));
    }

    private static Object changeEmail(Call c) {
        State.User u = c.user();
        String email = c.str("new_email").toLowerCase(Locale.ROOT);
        JSONObject errors = new JSONObject();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) put(errors, "new_email", "Enter a valid email address.");
        for (State.User other : c.st.users.values()) {
            if (other != u && other.email.equalsIgnoreCase(email)) put(errors, "new_email", "That email is already in use.");
        }
        if (!u.password.equals(c.p.get("current_password"))) put(errors, "current_password", "Current password is incorrect.");
        refuse(errors);
        u.email = email;
        return new Ok("Email updated.", obj("email", email));
    }

    private static Object changePassword(Call c) {
        State.User u = c.user();
        String next = c.p.getOrDefault("new_password", "");
        JSONObject errors = new JSONObject();
        if (!u.password.equals(c.p.get("current_password"))) put(errors, "current_password", "Current password is incorrect.");
        if (next.length() < 8) put(errors, "new_password", "Use at least 8 characters.");
        if (!next.equals(c.p.getOrDefault("confirm_password", ""))) put(errors, "confirm_password", "Passwords don't match.");
        refuse(errors);
        u.password = next;
        return new Ok("Password changed.", obj());
    }

    private static Object changePin(Call c) {
        State.User u = c.user();
        String next = c.str("new_pin");
        JSONObject errors = new JSONObject();
        if (!u.pin.equals(c.str("current_pin"))) put(errors, "current_pin", "Current PIN is incorrect.");
        if (!next.matches("\\d{4}")) put(errors, "new_pin", "The PIN must be 4 digits.");
        else if (next.equals(u.pin)) put(errors, "new_pin", "Choose a PIN different from the current one.");
        if (!next.equals(c.str("confirm_pin"))) put(errors, "confirm_pin", "PINs don't match.");
        refuse(errors);
        u.pin = next;
        return new Ok("PIN changed.", obj());
    }
}
