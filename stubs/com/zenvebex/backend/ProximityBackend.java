package com.zenvebex.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the proximity SDK's back-end (the app manager behind
 * https://appmanager.example/api/v1.0/ and the places, ads and traces end points it hands out),
 * which cannot be had here. A small HTTP server on 127.0.0.1 for one application (api key and
 * secret), with the data of proximity-backend.json ("${self}" there is this server's base URL):
 * <ul>
 * <li>every request needs the ApiKey header and either "Authorization: Basic base64(key:secret)"
 * or "Authorization: Signature hex(HMAC-SHA256(secret, method + path + ?query + body))", else 401;</li>
 * <li>GET application/configuration: the end points and configuration values of the data file;</li>
 * <li>GET application/places?lat&amp;lon&amp;radius: the places within radius metres, with their
 * geofences, Wi-Fi networks, beacons, maps, beacon areas and beacon regions;</li>
 * <li>POST adv: the ad of the data file for the entered place and event type, else 204; the requests
 * are kept, read back with {@link #getAdvRequests()};</li>
 * <li>POST traces/batch: keeps the traces received, read back with {@link #getTraces()};</li>
 * <li>GET media/NAME, without authorisation: the file NAME of the media folder beside the data file
 * (the ads' pictures).</li>
 * <li>GET page and GET optout?p, without authorisation: small HTML pages, the ad's web page and the
 * answer to an opt-out (the one of the payload p is taken).</li>
 * </ul>
 */
public final class ProximityBackend {

    public static final String DATA = "stubs/com/zenvebex/backend/proximity-backend.json";
    private static final String ROOT = "/api/v1.0/";

    private final String apiKey;
    private final String secret;
    private final HttpServer server;
    private final JSONObject data;
    private final Path media;
    private final List<JSONObject> traces = new ArrayList<>();
    private final List<JSONObject> advRequests = new ArrayList<>();

    public ProximityBackend(String apiKey, String secret) throws IOException, JSONException {
        this(apiKey, secret, Paths.get(DATA));
    }

    public ProximityBackend(String apiKey, String secret, Path dataFile) throws IOException, JSONException {
        this.apiKey = apiKey;
        this.secret = secret;
        this.media = dataFile.resolveSibling("media");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("${self}", getUrl()));
        server.createContext(ROOT, this::handle);
        server.start();
    }

    /** Base URL of the server, the value of the SDK's configuration end point setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    /** The traces received so far, oldest first. */
    public List<JSONObject> getTraces() {
        synchronized (traces) {
            return new ArrayList<>(traces);
        }
    }

    /** The ad requests received so far, oldest first. */
    public List<JSONObject> getAdvRequests() {
        synchronized (advRequests) {
            return new ArrayList<>(advRequests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 404;
        byte[] out = null;
        try {
            JSONObject answer = null;
            URI uri = exchange.getRequestURI();
            String method = exchange.getRequestMethod();
            String body = read(exchange.getRequestBody());
            if ("GET".equals(method) && uri.getPath().startsWith(ROOT + "media/")) {
                Path file = media.resolve(uri.getPath().substring((ROOT + "media/").length())).normalize();
                if (file.startsWith(media) && Files.isRegularFile(file)) {
                    status = 200;
                    out = Files.readAllBytes(file);
                }
            } else if ("GET".equals(method) && uri.getPath().matches(ROOT + "(page|optout)")) {
                status = 200;
                String text = uri.getPath().endsWith("page") ? "<h1>Duomo offers</h1><p>Today's offers inside the Duomo.</p>"
                        : "<h1>Opt-out</h1><p>The opt-out of " + query(uri.getRawQuery()).get("p") + " is taken.</p>";
                out = ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else if (!authorised(exchange, method, uri, body)) {
                status = 401;
            } else if ("GET".equals(method) && uri.getPath().equals(ROOT + "application/configuration")) {
                status = 200;
                answer = data.getJSONObject("configuration");
            } else if ("GET".equals(method) && uri.getPath().equals(ROOT + "application/places")) {
                Map<String, String> query = query(uri.getRawQuery());
                status = 200;
                answer = places(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        Double.parseDouble(query.get("radius")));
            } else if ("POST".equals(method) && uri.getPath().equals(ROOT + "adv")) {
                JSONObject request = new JSONObject(body);
                synchronized (advRequests) {
                    advRequests.add(request);
                }
                answer = adv(request);
                status = answer != null ? 200 : 204;
            } else if ("POST".equals(method) && uri.getPath().equals(ROOT + "traces/batch")) {
                JSONArray received = new JSONObject(body).getJSONArray("traces");
                synchronized (traces) {
                    for (int i = 0; i < received.length(); i++) {
                        traces.add(received.getJSONObject(i));
                    }
                }
                status = 200;
                answer = new JSONObject();
            }
            if (answer != null) {
                out = new JSONObject().put("data", answer).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, out != null ? out.length : -1);
        if (out != null) {
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        }
        exchange.close();
    }

    private boolean authorised(HttpExchange exchange, String method, URI uri, String body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("ApiKey")) || authorization == null) {
            return false;
        }
        if (authorization.startsWith("Basic ")) {
            String expected = Base64.getEncoder().encodeToString((apiKey + ":" + secret).getBytes(StandardCharsets.UTF_8));
            return authorization.substring(6).equals(expected);
        }
        if (authorization.startsWith("Signature ")) {
            String signed = method + uri.getPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + body;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return authorization.substring(10).equals(hex.toString());
        }
        return false;
    }

    /** The places whose coordinates ([lon, lat]) lie within radius metres, and what belongs to them. */
    private JSONObject places(double lat, double lon, double radius) throws JSONException {
        JSONObject places = new JSONObject();
        JSONObject all = data.getJSONObject("places");
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray coordinates = all.getJSONObject(id).getJSONArray("coordinates");
            if (distance(lat, lon, coordinates.getDouble(1), coordinates.getDouble(0)) <= radius) {
                places.put(id, all.getJSONObject(id));
            }
        }
        JSONObject maps = ofPlaces("maps", "place", places);
        JSONObject beacons = ofPlaces("beacons", "place", places);
        JSONObject areas = ofPlaces("beaconareas", "map", maps);
        Set<String> regions = new HashSet<>();
        for (Iterator<String> ids = beacons.keys(); ids.hasNext(); ) {
            regions.add(beacons.getJSONObject(ids.next()).getString("uuid").toLowerCase());
        }
        return new JSONObject()
                .put("places", places)
                .put("geofences", ofPlaces("geofences", "place", places))
                .put("wifinetworks", ofPlaces("wifinetworks", "place", places))
                .put("beacons", beacons)
                .put("maps", maps)
                .put("beaconareas", areas)
                .put("regions", new JSONArray(regions));
    }

    /** The items of a collection whose field names one of the given owners. */
    private JSONObject ofPlaces(String collection, String field, JSONObject owners) throws JSONException {
        JSONObject selected = new JSONObject();
        JSONObject all = data.getJSONObject(collection);
        for (Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (owners.has(all.getJSONObject(id).getString(field))) {
                selected.put(id, all.getJSONObject(id));
            }
        }
        return selected;
    }

    /** The ad of the place for an entering event of its type, with the event it answers; else null. */
    private JSONObject adv(JSONObject request) throws JSONException {
        JSONObject advs = data.getJSONObject("advs").optJSONObject(request.optString("placeId"));
        if (advs == null || !advs.has(request.getString("type")) || !request.getBoolean("enter")) {
            return null;
        }
        JSONObject event = new JSONObject()
                .put("type", request.getString("type"))
                .put("enter", true)
                .put("placeId", request.getString("placeId"))
                .put("areaId", request.optString("areaId"));
        return new JSONObject(advs.getJSONObject(request.getString("type")).toString()).put("event", event);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
