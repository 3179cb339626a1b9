/*
 * Holds a fixed allow-list of online origins and the selected one, which is persisted in
 * preferences. probe sends three GET requests, each with a fresh nonce, under one shared deadline.
 * Each runs through NetworkCall, and the JSON reply must echo the service name, protocol 1 and the
 * nonce. Running calls are kept in a concurrent set so that cancelProbes and close, called from
 * another thread, can abort them. A generation counter makes any probe started before a cancel
 * stop at its next check.
 */
package net.ixvitix.openrpen;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkRoutes {
    private final SharedPreferences preferences;
    private final JSONArray origins;
    private final Set<NetworkCall<byte[]>> active = ConcurrentHashMap.newKeySet();
    private volatile String selected;
    private volatile boolean closed;
    private volatile long probeGeneration;

    NetworkRoutes(SharedPreferences preferences) throws Exception {
        this.preferences = preferences;
        // select and probe reject any origin that is not exactly one of these entries.
        origins = new JSONArray("[\"https://cn.openrpen.example\",\"https://openrpen.example\",\"https://v6.openrpen.example:2053\"]");
        String stored = preferences.getString("onlineOrigin", "https://cn.openrpen.example");
        // A stored value that is no longer on the list falls back to the default.
        selected = allowed(stored) ? stored : "https://cn.openrpen.example";
    }

    /**
     * Exact string match with no normalization, so a trailing slash or different case is rejected.
     */
    boolean allowed(String value) {
        for (int index = 0; index < origins.length(); index++) {
            if (origins.optString(index).equals(value)) {
                return true;
            }
        }
        return false;
    }

    JSONObject info() throws Exception {
        return new JSONObject().put("origins", origins).put("origin", selected).put("nativeApi", BuildConfig.NATIVE_API);
    }

    /**
     * The choice is applied in memory and then persisted.
     */
    void select(String value) {
        if (!allowed(value)) {
            throw new SecurityException("Online origin");
        }
        selected = value;
        preferences.edit().putString("onlineOrigin", value).apply();
    }

    JSONObject probe(String value) throws Exception {
        if (!allowed(value)) {
            throw new SecurityException("Probe origin");
        }
        // A snapshot taken here; cancelProbes increments the counter, so a mismatch means this
        // probe was cancelled.
        long generation = probeGeneration;
        JSONArray samples = new JSONArray();
        // All three samples share a 7500 ms budget, and each sample is also capped at 4000 ms.
        long deadline = SystemClock.elapsedRealtime() + NetworkCall.TIMEOUT;
        long total = 0;
        boolean success = true;
        for (int index = 0; index < 3; index++) {
            String nonce = UUID.randomUUID().toString().replace("-", "");
            // Cancellation found here leaves probe with an IOException instead of recording a
            // sample.
            if (closed || generation != probeGeneration) {
                throw new IOException("Probe cancelled");
            }
            long started = SystemClock.elapsedRealtime();
            JSONObject sample = new JSONObject();
            NetworkCall<byte[]> call = null;
            try {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    throw new SocketTimeoutException("Probe deadline");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(value
                        + "/przone/edit/android-api.php?_rpen_route=probe&nonce=" + nonce).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000);
                // Redirects are not followed, so a 3xx reply fails the status check.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("Accept", "application/json");
                call = new NetworkCall<>(connection, () -> {
                    try {
                        int status = connection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + status);
                        }
                        if (!String.valueOf(connection.getContentType()).toLowerCase()
                                .contains("application/json")) {
                            throw new IOException("Response type");
                        }
                        try (InputStream inputStream = connection.getInputStream();
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[1024];
                            int size;
                            // At most 4097 bytes are read. The extra byte lets the caller tell an
                            // oversized reply from one of exactly 4096 bytes: a 5000-byte body
                            // stops at 4097 and is rejected below.
                            while (output.size() <= 4096
                                    && (size = inputStream.read(buffer, 0,
                                    Math.min(buffer.length, 4097 - output.size()))) != -1) {
                                output.write(buffer, 0, size);
                            }
                            return output.toByteArray();
                        }
                    } finally {
                        // The connection is disconnected on every path, success or failure.
                        connection.disconnect();
                    }
                });
                // Registered before the cancellation check, so a concurrent cancelProbes either
                // finds the call in the set or changes the generation seen below.
                active.add(call);
                // Cancellation found here is caught below and recorded as a failed sample; the
                // next loop pass then throws.
                if (closed || generation != probeGeneration) {
                    call.cancel();
                    throw new IOException("Probe cancelled");
                }
                // A sample gets the earlier of 4000 ms after its own start and the overall
                // deadline. A sample starting 6000 ms into the probe gets 1500 ms.
                long limit = Math.min(started + 4000L, deadline);
                long timeout = limit - SystemClock.elapsedRealtime();
                byte[] response = call.await(timeout);
                if (response.length > 4096) {
                    throw new IOException("Response size");
                }
                JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
                if (!"OpenRPEN-network".equals(json.optString("service"))
                        || json.optInt("protocol") != 1
                        || !nonce.equals(json.optString("nonce"))) {
                    throw new IOException("Probe identity");
                }
                long elapsed = SystemClock.elapsedRealtime() - started;
                sample.put("ok", true).put("ms", elapsed);
                total += elapsed;
            } catch (Exception failure) {
                // SSLException gives "tls". A timeout, or any failure that took at least 3900 ms,
                // gives "timeout"; anything else gives "network".
                String reason = failure instanceof SSLException ? "tls" :
                        failure instanceof SocketTimeoutException
                        || SystemClock.elapsedRealtime() - started >= 3900L
                        ? "timeout" : "network";
                sample.put("ok", false).put("reason", reason);
                success = false;
            } finally {
                if (call != null) {
                    active.remove(call);
                }
            }
            samples.put(sample);
        }
        // The average needs all three samples to succeed: 120, 150 and 180 ms give 150.0.
        // Otherwise it is JSON null.
        return new JSONObject().put("origin", value).put("samples", samples).put("ok", success)
                .put("average", success ? total / 3.0 : JSONObject.NULL);
    }

    /**
     * The counter bump stops probes at their next check, and the loop aborts calls already in
     * flight.
     */
    void cancelProbes() {
        probeGeneration++;
        for (NetworkCall<byte[]> call : active) {
            call.cancel();
        }
    }

    /**
     * closed never resets, so any later probe fails at its first check.
     */
    void close() {
        closed = true;
        cancelProbes();
    }

    String origin() {
        return selected;
    }
}
