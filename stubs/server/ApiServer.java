/*
 * Stand-in for the organizations' servers and the district directory, which cannot be had here.
 * A JDK-only HTTP server on 127.0.0.1 that works on the data files beside it:
 *   java stubs/server/ApiServer.java [port]      (from the project folder; 8080 by default)
 * The Host header picks the organization (the host without its port); directory rows name hosts
 * that this server answers for, on its own port.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ApiServer {

    static final int SEARCH_LIMIT = 5;
    static final Path DATA = Path.of("stubs", "server");

    final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    final Map<String, Integer> adEvents = new ConcurrentHashMap<>();
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    final int port;

    ApiServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts a server on the port (0 picks a free one); getAddress().getPort() tells which. */
    public static HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer api = new ApiServer(http.getAddress().getPort());
        http.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (RuntimeException e) {
                api.send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    //region *** Routes ***

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/directory/search")) {
            sendJson(ex, query.containsKey("q") ? searchByName(query.get("q")) : searchByLocation(query));
            return;
        }
        if (path.startsWith("/images/")) {
            Path file = DATA.resolve(path.substring("/images/".length())).normalize();
            if (file.startsWith(DATA) && Files.isRegularFile(file)) {
                send(ex, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(ex, 404, "text/plain", "no such image");
            }
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Map<String, String> org = first(table("organizations"), "host", host);
        if (org == null) {
            send(ex, 404, "text/plain", "no organization at " + host);
            return;
        }
        String orgID = org.get("organizationID");
        Map<String, String> body = ex.getRequestMethod().equals("POST")
                ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : Map.of();
        if (path.equals("/api/organization/anonymous")) {
            sendJson(ex, orgInfo(ex, org));
        } else if (path.equals("/api/user")) {
            Map<String, String> user = authenticate(ex, orgID);
            if (user == null) {
                send(ex, 401, "text/plain", "unauthorized");
            } else {
                sendJson(ex, userJson(user, ex.getRequestHeaders().getFirst("Authorization")));
            }
        } else if (path.matches("/api/mashes/\\d+/entryIDs")) {
            String mashID = path.split("/")[3];
            List<Object> ids = new ArrayList<>();
            for (Map<String, String> entry : entries(orgID)) {
                if (mashID.equals(feedOf(entry).get("mashID"))) {
                    ids.add(Integer.valueOf(entry.get("id")));
                }
            }
            sendJson(ex, map("feedEntryIDs", ids, "maxAge", org.get("maxAge")));
        } else if (path.equals("/api/entries")) {
            List<Object> result = new ArrayList<>();
            for (Map<String, String> entry : entries(orgID)) {
                String since = body.get(entry.get("id"));
                if (since != null && (since.equals("0") || entry.get("modified").compareTo(since) > 0)) {
                    result.add(entryJson(ex, entry));
                }
            }
            sendJson(ex, result);
        } else if (path.equals("/api/ads")) {
            List<Object> ads = new ArrayList<>();
            for (Map<String, String> ad : rows(table("ads"), "organizationID", orgID)) {
                Map<String, Object> json = new LinkedHashMap<>(ad);
                json.remove("organizationID");
                json.put("id", Integer.valueOf(ad.get("id")));
                json.put("imageUrl", absolute(ex, ad.get("imageUrl")));
                json.put("thumbnailImageUrl", absolute(ex, ad.get("thumbnailImageUrl")));
                ads.add(json);
            }
            sendJson(ex, map("ads", ads, "frequency", map("NEWS", Integer.valueOf(org.get("adFrequency")))));
        } else if (path.matches("/api/ads/\\d+/events") && body.containsKey("event")) {
            String key = orgID + "/" + path.split("/")[3] + "/" + body.get("event");
            sendJson(ex, map("count", adEvents.merge(key, 1, Integer::sum)));
        } else if (path.equals("/api/push") && body.containsKey("token")) {
            pushTokens.put(body.get("token"), host);
            sendJson(ex, map("registered", pushTokens.size()));
        } else if (path.equals("/sso")) {
            signOnPage(ex, orgID, body);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    List<Object> searchByName(String name) {
        String needle = name.toLowerCase();
        List<Map<String, String>> found = table("directory").stream()
                .filter(row -> row.get("parentID").isEmpty() && row.get("name").toLowerCase().contains(needle))
                .collect(Collectors.toList());
        return directoryRows(found);
    }

    List<Object> searchByLocation(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("latitude"));
        double lng = Double.parseDouble(query.get("longitude"));
        List<Map<String, String>> found = table("directory").stream()
                .filter(row -> row.get("parentID").isEmpty())
                .sorted(Comparator.comparingDouble(row -> Math.hypot(
                        Double.parseDouble(row.get("latitude")) - lat, Double.parseDouble(row.get("longitude")) - lng)))
                .collect(Collectors.toList());
        return directoryRows(found);
    }

    /** The first SEARCH_LIMIT rows with their schools, then a "moreRow" when more matched. */
    List<Object> directoryRows(List<Map<String, String>> found) {
        List<Object> result = new ArrayList<>();
        for (Map<String, String> row : found.subList(0, Math.min(SEARCH_LIMIT, found.size()))) {
            Map<String, Object> json = directoryRow(row);
            List<Object> children = new ArrayList<>();
            for (Map<String, String> child : rows(table("directory"), "parentID", row.get("id"))) {
                children.add(directoryRow(child));
            }
            if (!children.isEmpty()) {
                json.put("children", children);
            }
            result.add(json);
        }
        if (found.size() > SEARCH_LIMIT) {
            result.add(map("moreRow", true));
        }
        return result;
    }

    Map<String, Object> directoryRow(Map<String, String> row) {
        Map<String, Object> json = map("name", row.get("name"), "city", row.get("city"), "state", row.get("state"));
        if (!row.get("virtualHost").isEmpty()) {
            json.put("virtualHost", row.get("virtualHost") + ":" + port);
        }
        return json;
    }

    Map<String, Object> orgInfo(HttpExchange ex, Map<String, String> org) {
        List<Object> feeds = new ArrayList<>();
        for (Map<String, String> feed : rows(table("feeds"), "organizationID", org.get("organizationID"))) {
            feeds.add(map("feedID", Integer.valueOf(feed.get("feedID")),
                    "organizationID", Integer.valueOf(feed.get("organizationID")), "name", feed.get("name"),
                    "url", feed.get("url"), "mashID", Integer.valueOf(feed.get("mashID")), "type", feed.get("type")));
        }
        return map("organizationID", Integer.valueOf(org.get("organizationID")), "orgName", org.get("orgName"),
                "image", absolute(ex, org.get("image")), "loginRequired", Boolean.valueOf(org.get("loginRequired")),
                "samlSsoLabel", org.get("samlSsoLabel"), "feeds", feeds);
    }

    /** The user named by Basic credentials or by a token this server gave out, or null. */
    Map<String, String> authenticate(HttpExchange ex, String orgID) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        if (auth.startsWith("Bearer ")) {
            Map<String, String> user = tokens.get(auth.substring("Bearer ".length()));
            return user != null && user.get("organizationID").equals(orgID) ? user : null;
        }
        if (auth.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())),
                    StandardCharsets.UTF_8).split(":", 2);
            return checkPassword(orgID, pair[0], pair.length > 1 ? pair[1] : "");
        }
        return null;
    }

    Map<String, String> checkPassword(String orgID, String username, String password) {
        for (Map<String, String> user : rows(table("users"), "organizationID", orgID)) {
            if (user.get("username").equals(username) && user.get("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** A Bearer request keeps its token; a password login gets a fresh one. */
    Map<String, Object> userJson(Map<String, String> user, String auth) {
        String token = auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()) : newToken(user);
        return map("accountID", Integer.valueOf(user.get("accountID")), "token", token,
                "permissions", List.of((Object[]) user.get("permissions").split(",")),
                "reachUrl", user.get("reachUrl"), "roleTypes", List.of((Object[]) user.get("roleTypes").split(",")));
    }

    String newToken(Map<String, String> user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    /** GET shows the form; a POST with good credentials redirects to /sso/done with a fresh token. */
    void signOnPage(HttpExchange ex, String orgID, Map<String, String> body) throws IOException {
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> user = checkPassword(orgID, body.getOrDefault("username", ""), body.getOrDefault("password", ""));
            if (user != null) {
                ex.getResponseHeaders().set("Location", "/sso/done?token=" + newToken(user));
                send(ex, 302, "text/plain", "signed in");
                return;
            }
            error = "<p>Invalid username or password.</p>";
        }
        send(ex, 200, "text/html", "<html><body><h1>Sign in</h1>" + error
                + "<form method=\"post\" action=\"/sso\"><input name=\"username\"/>"
                + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Sign in</button></form></body></html>");
    }

    //endregion

    //region *** Data ***

    /** Entries of the organization's feeds, newest first. */
    List<Map<String, String>> entries(String orgID) {
        return table("entries").stream()
                .filter(entry -> orgID.equals(feedOf(entry).get("organizationID")))
                .sorted(Comparator.comparing((Map<String, String> entry) -> entry.get("postedDate")).reversed())
                .collect(Collectors.toList());
    }

    Map<String, String> feedOf(Map<String, String> entry) {
        return first(table("feeds"), "feedID", entry.get("feedID"));
    }

    Map<String, Object> entryJson(HttpExchange ex, Map<String, String> entry) {
        Map<String, Object> json = new LinkedHashMap<>(entry);
        json.put("id", Integer.valueOf(entry.get("id")));
        json.put("feedID", Integer.valueOf(entry.get("feedID")));
        json.put("imageURL", absolute(ex, entry.get("imageURL")));
        return json;
    }

    /** A table file: a header line of column names, then tab-separated rows. */
    static List<Map<String, String>> table(String name) {
        try {
            List<String> lines = Files.readAllLines(DATA.resolve(name + ".tsv"), StandardCharsets.UTF_8);
            String[] columns = lines.get(0).split("\t");
            List<Map<String, String>> rows = new ArrayList<>();
            for (String line : lines.subList(1, lines.size())) {
                String[] cells = line.split("\t", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], i < cells.length ? cells[i] : "");
                }
                rows.add(row);
            }
            return rows;
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable table " + name, e);
        }
    }

    static List<Map<String, String>> rows(List<Map<String, String>> table, String column, String value) {
        return table.stream().filter(row -> row.get(column).equals(value)).collect(Collectors.toList());
    }

    static Map<String, String> first(List<Map<String, String>> table, String column, String value) {
        List<Map<String, String>> found = rows(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    //endregion

    //region *** HTTP and JSON ***

    static String absolute(HttpExchange ex, String path) {
        return path.startsWith("/") ? "http://" + ex.getRequestHeaders().getFirst("Host") + path : path;
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(ApiServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return sb.append('"').toString();
        }
        return String.valueOf(value);
    }

    void sendJson(HttpExchange ex, Object value) throws IOException {
        send(ex, 200, "application/json", json(value));
    }

    void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    //endregion
}
