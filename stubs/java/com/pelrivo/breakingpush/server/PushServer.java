package com.pelrivo.breakingpush.server;

import android.content.Context;
import android.content.Intent;

import com.pelrivo.breakingpush.PushReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A STAND-IN for the push provider and its push server (not the real thing): a small HTTP server
 * on localhost that takes JSON POSTs and keeps what it got, plus the provider's side of
 * delivery, which hands this device's push key and push data maps to the library's receiver
 * (PushReceiver), the way the provider would.
 * Endpoints: subscribe / unsubscribe {pk, dk, topic} (subscribe answers the device's user code
 * {uc}), podcast/subscribe {dk, pk, podcastId, as}, podcast/unsubscribe {dk, pk, podcastId}.
 * A missing field or bad JSON answers 400, another path 404, another method 405.
 */
public class PushServer {
    private static final Map<String, List<String>> REQUIRED = new HashMap<>();
    static {
        REQUIRED.put("subscribe", Arrays.asList("pk", "dk", "topic"));
        REQUIRED.put("unsubscribe", Arrays.asList("pk", "dk", "topic"));
        REQUIRED.put("podcast/subscribe", Arrays.asList("dk", "pk", "podcastId", "as"));
        REQUIRED.put("podcast/unsubscribe", Arrays.asList("dk", "pk", "podcastId"));
    }

    private final HttpServer server;
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, String> userCodes = new HashMap<>();

    /** Listens on localhost on the port of the URL (0 there: a free port). */
    public PushServer(String url) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
        server.createContext("/", this::handle);
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** the URL it listens on, e.g. http://localhost:8765/ */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The bodies the endpoint got, oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, new ArrayList<>()));
    }

    /** As the provider: hands the app a new push key for this device, and returns it. */
    public String handPushKey(Context context) {
        String pushKey = UUID.randomUUID().toString();
        context.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH_KEY).setPackage(context.getPackageName())
                .putExtra("pk", pushKey));
        return pushKey;
    }

    /** As the provider: hands the app a push message (its data map). */
    public void deliver(Context context, Map<String, String> data) {
        Intent intent = new Intent(PushReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        context.sendBroadcast(intent);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        int code;
        JSONObject answer = new JSONObject();
        try {
            if (!REQUIRED.containsKey(endpoint)) {
                code = 404;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else {
                String text;
                try (InputStream in = exchange.getRequestBody()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject body = new JSONObject(text);
                code = 200;
                for (String field : REQUIRED.get(endpoint)) {
                    if (body.optString(field).isEmpty()) {
                        code = 400;
                    }
                }
                if (code == 200) {
                    synchronized (this) {
                        received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
                        if (endpoint.equals("subscribe")) {
                            answer.put("uc", userCodes.computeIfAbsent(body.getString("dk"),
                                    k -> String.format("U%05d", userCodes.size() + 1)));
                        }
                    }
                    answer.put("success", true);
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
