/*
 * Asks the bootstrap server for the current server base URL and stores it through ServerConfig,
 * reporting nothing to the caller. A network failure or non-success HTTP status triggers one retry
 * against the fallback URL. That retry passes false, so it can never chain further, and a refresh
 * makes at most two requests. A reply is applied only when its JSON has "success" true, and only a
 * reply from the bootstrap URL clears the failover state.
 */
package com.example.bits_conductor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.bits_conductor.util.ServerConfig;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/** Silently refreshes the stored server base URL from the bootstrap endpoint. */
public final class ServerConfigResolver {

    private static final OkHttpClient CLIENT = ApiClient.sharedFastClient();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ServerConfigResolver() { }

    public static void refresh(Context context) {
        fetch(context.getApplicationContext(), ServerConfig.getBootstrapUrl(), true);
    }

    private static void fetch(Context appContext, String baseUrl, boolean fallBackOnFailure) {
        Request request = new Request.Builder()
                .url(baseUrl + "api/meta/serverConfig.php")
                .get()
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only the first attempt falls back; the retry itself runs with this flag set to
                // false.
                if (fallBackOnFailure) {
                    tryFallback(appContext);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources closes the response on every path, including early
                // returns and exceptions.
                try (response) {
                    if (!response.isSuccessful()) {
                        if (fallBackOnFailure) {
                            tryFallback(appContext);
                        }
                        return;
                    }
                    ResponseBody body = response.body();
                    String raw = body != null ? body.string() : "";
                    // An empty or malformed body throws here and lands in the catch below, leaving
                    // the stored URL and failover state unchanged.
                    JSONObject json = new JSONObject(raw);
                    if (!json.optBoolean("success", false)) {
                        return;
                    }
                    JSONObject data = json.optJSONObject("data");
                    String serverBaseUrl = data != null ? data.optString("server_base_url", "") : "";
                    // An empty or missing server_base_url skips the save, but the failover check
                    // below still runs.
                    if (!serverBaseUrl.isEmpty()) {
                        ServerConfig.saveResolvedBaseUrl(appContext, serverBaseUrl);
                    }
                    // A successful refresh from the bootstrap URL clears any prior failover.
                    if (baseUrl.equals(ServerConfig.getBootstrapUrl())) {
                        ServerConfig.clearFailover();
                    }
                } catch (Exception ignored) {
                    // Failures are ignored.
                }
            }
        });
    }

    private static void tryFallback(Context appContext) {
        String fallback = ServerConfig.getFallbackUrl();
        // When the fallback equals the bootstrap URL, the retry would repeat the same request, so
        // nothing is sent.
        if (!fallback.equals(ServerConfig.getBootstrapUrl())) {
            fetch(appContext, fallback, false);
        }
    }
}
