package com.example.bits_conductor.api;

import org.json.JSONObject;

/** Outcome of an API call: did the server succeed, what did it say, and its data payload. */
public class ApiResult {

    /**
     * False for network errors, for unparseable replies, and whenever the server's JSON lacks
     * success true.
     */
    public final boolean success;

    // The human-readable message from the server.
    public final String message;

    // The "data" object of the server's JSON (may be null).
    public final JSONObject data;

    // The raw HTTP status code of the server's reply (e.g. 200). 0 when no
    // response ever came back. Lets callers tell a proxy/edge failure from
    // the app's own reply.
    public final int httpStatus;

    public ApiResult(boolean success, String message, JSONObject data, int httpStatus) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.httpStatus = httpStatus;
    }

    /** Result used whenever the network call itself failed (no server response). */
    static ApiResult networkError(String message) {
        // httpStatus 0 is how callers tell that no HTTP reply was received.
        return new ApiResult(false, message, null, 0);
    }
}
