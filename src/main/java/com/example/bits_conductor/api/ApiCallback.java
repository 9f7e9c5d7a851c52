package com.example.bits_conductor.api;

/**
 * One-shot callback. Always delivered on the main thread:
 *  - with the parsed server response, or
 *  - with ApiResult.networkError(...) if the request never reached the server.
 */
public interface ApiCallback {
    /**
     * Also receives failures, with success false; httpStatus 0 means no reply arrived.
     */
    void onComplete(ApiResult result);
}
