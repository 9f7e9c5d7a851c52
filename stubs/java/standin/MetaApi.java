// Stand-in for the app's backend server: api/meta/*.php (server config, branding, update info, passenger
// types, terminals, route stops, fare matrix, route coverage).
package standin;

import static standin.StandInServer.arr;
import static standin.StandInServer.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import standin.StandInServer.Access;
import standin.StandInServer.Call;

final class MetaApi {

    private MetaApi() {}

    static void register(StandInServer s) {
        s.route("api/meta/serverConfig.php", Access.PUBLIC,
                c -> obj("server_base_url", "http://" + c.host + "/"));
        s.route("api/meta/branding.php", Access.PUBLIC, c -> copy(c.st.seed.optJSONObject("branding")));
        s.route("api/meta/check_update.php", Access.PUBLIC, MetaApi::checkUpdate);
        s.route("api/meta/passengerTypes.php", Access.ANY, MetaApi::passengerTypes);
        s.route("api/meta/terminals.php", Access.ANY, c -> obj("terminals", copy(c.st.seed.optJSONArray("terminals"))));
        s.route("api/meta/routeStops.php", Access.ANY, c -> obj("stops", new JSONArray(c.st.stops)));
        s.route("api/meta/faresByOrigin.php", Access.ANY, MetaApi::faresByOrigin);
        s.route("api/meta/conductorFares.php", Access.CONDUCTOR, MetaApi::conductorFares);
        s.route("api/meta/routeCoverage.php", Access.ANY, MetaApi::routeCoverage);
    }

    private static JSONObject copy(JSONObject o) {
        try { return new JSONObject(o.toString()); } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONArray copy(JSONArray a) {
        try { return new JSONArray(a.toString()); } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    private static Object checkUpdate(Call c) {
        JSONObject u = c.st.seed.optJSONObject("update");
        return obj("has_app", true, "latest_version_code", u.optInt("latest_version_code"),
                "latest_version", u.optString("latest_version"), "download_url", u.optString("download_url"),
                "update_required", u.optBoolean("update_required"), "release_notes", u.optString("release_notes"));
    }

    private static Object passengerTypes(Call c) {
        JSONArray list = arr();
        for (JSONObject t : c.st.types.values()) {
            JSONObject o = copy(t);
            if (!o.has("articles")) StandInServer.put(o, "articles", arr());
            list.put(o);
        }
        return obj("passenger_types", list);
    }

    /**
     * Fare rows from {@code origin}; with forward_only=1 only the stops after it in the given
     * direction within the coverage.
     */
    private static Object faresByOrigin(Call c) {
        List<String> stops = c.st.stops;
        int from = c.st.stopIndex(c.str("origin"));
        JSONArray rows = arr();
        if (from >= 0) {
            boolean forwardOnly = "1".equals(c.str("forward_only"));
            boolean backward = "backward".equals(c.str("direction"));
            int lo = 0, hi = stops.size() - 1;
            int co = c.st.stopIndex(c.str("coverage_origin")), cd = c.st.stopIndex(c.str("coverage_destination"));
            if (co >= 0 && cd >= 0) { lo = Math.min(co, cd); hi = Math.max(co, cd); }
            for (int to = 0; to < stops.size(); to++) {
                if (to == from) continue;
                if (forwardOnly && (backward ? to > from : to < from)) continue;
                if (forwardOnly && (to < lo || to > hi)) continue;
                rows.put(c.st.fareRow(from, to));
            }
        }
        return obj("fares", rows);
    }

    private static Object conductorFares(Call c) {
        JSONArray rows = arr();
        for (int from = 0; from < c.st.stops.size(); from++) {
            for (int to = 0; to < c.st.stops.size(); to++) if (to != from) rows.put(c.st.fareRow(from, to));
        }
        return obj("fares", rows);
    }

    private static Object routeCoverage(Call c) {
        JSONArray rows = arr();
        JSONArray seed = c.st.seed.optJSONArray("coverage");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject o = copy(seed.optJSONObject(i));
            StandInServer.put(o, "label", o.optString("coverage_origin") + " → " + o.optString("coverage_destination"));
            rows.put(o);
        }
        return obj("coverage", rows);
    }
}
