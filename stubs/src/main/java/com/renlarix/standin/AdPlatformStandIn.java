/*
 * Stand-in for the RenlaRix ad platform's servers, which can't be had here: the SDK config, an
 * OpenRTB exchange, the HTTP ad URL, the media file, the event pixels, the VAST tracking URLs and
 * the telemetry endpoint, on one JDK HTTP server. Every answer is built from the request; the
 * markup lives in the files beside this class (resources standin/). Every request is logged.
 *
 * Run: java -cp stubs/target/classes com.renlarix.standin.AdPlatformStandIn [port]
 */
package com.renlarix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AdPlatformStandIn {
    private static final String SEAT = "renlarix";
    private static final Pattern STRING_FIELD = Pattern.compile("\"%s\":\"([^\"]*)\"");

    private final HttpServer server;
    private final List<String> log = new CopyOnWriteArrayList<>();

    public AdPlatformStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        AdPlatformStandIn standIn = new AdPlatformStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        standIn.start();
        System.out.println("[ad platform] listening on " + standIn.baseUrl() + ", SDK config at " + standIn.baseUrl() + "/config");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received, as logged. */
    public List<String> getLog() {
        return log;
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[ad platform] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/config")) {
                record(request);
                respond(exchange, 200, "application/json", config(base, exchange.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.equals("/openrtb")) {
                String bidRequest = new String(body, StandardCharsets.UTF_8);
                record(request + " imp tagid=" + field(bidRequest, "tagid"));
                String bidResponse = bidResponse(base, bidRequest);
                if (bidResponse == null) {
                    respond(exchange, 204, null, null);
                } else {
                    respond(exchange, 200, "application/json", bidResponse);
                }
            } else if (path.equals("/http-ad")) {
                record(request);
                respond(exchange, 200, "application/javascript", markup("http-ad.js", base, "http"));
            } else if (path.equals("/media/video.mp4")) {
                record(request);
                respondBytes(exchange, 200, "video/mp4", resource("video.mp4"));
            } else if (path.equals("/click")) {
                record(request + " -> redirect to the landing page");
                exchange.getResponseHeaders().add("Location", base + "/landing");
                respond(exchange, 302, null, null);
            } else if (path.equals("/landing")) {
                record(request);
                respond(exchange, 200, "text/html", text("landing.html"));
            } else if (path.equals("/telemetry")) {
                record(request + " " + telemetrySummary(exchange, body));
                respond(exchange, 204, null, null);
            } else if (path.startsWith("/pixel/") || path.startsWith("/track/")) {
                record(request);
                respond(exchange, 204, null, null);
            } else {
                record(request + " (unknown)");
                respond(exchange, 404, null, null);
            }
        } catch (Exception e) {
            record("failed: " + e);
            respond(exchange, 500, null, null);
        }
    }

    private static String config(String base, String clientIp) {
        return "{\"ip\":\"" + clientIp + "\","
                + "\"telemetry_url\":\"" + base + "/telemetry\","
                + "\"placements\":["
                + rtbPlacement(base, "flex", "\"banner\",\"video\"") + ","
                + rtbPlacement(base, "pulltab", "\"banner\"") + ","
                + "{\"id\":\"http\",\"protocol\":\"http\",\"http\":{\"url\":\"" + base
                + "/http-ad?tagid=${imp.tagid}&bundle=${app.bundle}&sizes=${imp.banner.sizes}\",\"query\":[]}}"
                + "]}";
    }

    private static String rtbPlacement(String base, String id, String mediaTypes) {
        return "{\"id\":\"" + id + "\",\"protocol\":\"openrtb\",\"openrtb\":{\"endpoints\":[{\"url\":\"" + base
                + "/openrtb\",\"tagid\":\"" + id + "\",\"media_types\":[" + mediaTypes + "]}]}}";
    }

    /**
     * One bid for the request's impression: VAST for a video impression, else MRAID for a banner
     * one; null (no bid) for neither.
     */
    private static String bidResponse(String base, String bidRequest) throws IOException {
        String imp = section(bidRequest, "\"imp\":[");
        if (imp == null) {
            return null;
        }
        String tag = field(imp, "tagid");
        String adm;
        if (imp.contains("\"video\":{")) {
            adm = markup("vast.xml", base, tag);
        } else if (imp.contains("\"banner\":{")) {
            adm = markup("mraid.html", base, tag);
        } else {
            return null;
        }
        String events = "\"cache_event\":\"" + base + "/pixel/cache?tag=" + tag + "\","
                + "\"render_event\":\"" + base + "/pixel/render?tag=" + tag + "\","
                + "\"sdk_click_event\":\"" + base + "/pixel/click?tag=" + tag + "\"";
        return "{\"id\":\"" + field(bidRequest, "id") + "\",\"bidid\":\"standin-" + tag + "\",\"seatbid\":[{\"seat\":\"" + SEAT
                + "\",\"bid\":[{\"id\":\"" + tag + "-bid\",\"impid\":\"" + field(imp, "id") + "\",\"price\":1.25,"
                + "\"crid\":\"" + tag + "-creative\",\"w\":320,\"h\":180,\"adm\":" + quote(adm)
                + ",\"ext\":{\"" + SEAT + "\":{" + events + "}}}]}]}";
    }

    private static String telemetrySummary(HttpExchange exchange, byte[] body) throws IOException {
        boolean gzipped = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        String json = new String(gzipped ? new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes() : body,
                StandardCharsets.UTF_8);
        StringBuilder summary = new StringBuilder(gzipped ? "gzipped," : "plain,");
        for (String type : new String[] {"exception", "action", "counter"}) {
            summary.append(' ').append(type).append("s: ").append(json.split("\"type\":\"" + type + "\"", -1).length - 1);
        }
        return summary.toString();
    }

    private static String markup(String name, String base, String tag) throws IOException {
        return text(name).replace("{BASE}", base).replace("{TAG}", tag).replace("{CLICK_URL}", base + "/click?tag=" + tag);
    }

    private static String text(String name) throws IOException {
        return new String(resource(name), StandardCharsets.UTF_8);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AdPlatformStandIn.class.getResourceAsStream("/standin/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The text of the first JSON string field of that name. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile(String.format(STRING_FIELD.pattern(), Pattern.quote(name))).matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The first object of the JSON array that starts at marker. */
    private static String section(String json, String marker) {
        int start = json.indexOf(marker);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start + marker.length(); i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"' && json.charAt(i - 1) != '\\') {
                inString = !inString;
            } else if (!inString && c == '{') {
                depth++;
            } else if (!inString && c == '}' && --depth == 0) {
                return json.substring(start + marker.length(), i + 1);
            }
        }
        return null;
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': quoted.append("\\\""); break;
                case '\\': quoted.append("\\\\"); break;
                case '\n': quoted.append("\\n"); break;
                case '\r': quoted.append("\\r"); break;
                case '\t': quoted.append("\\t"); break;
                default: quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respondBytes(exchange, status, contentType, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respondBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
