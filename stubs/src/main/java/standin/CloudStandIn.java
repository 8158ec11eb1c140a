// Stand-in for the cloud dashboard: a JDK HttpServer on 127.0.0.1 that checks x-api-key, records and
// prints every request, serves the staff policy and the pending punishments it has been given, and
// can be told to answer every request with one status (429, 503) until told to go back to normal.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudStandIn {
    public record Request(String method, String path, String body, int status) {}

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String apiKey;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Set<String> staff = ConcurrentHashMap.newKeySet();
    private final Map<String, List<String>> exemptions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextPunishmentId = new AtomicInteger(1);
    private volatile String guiLanguage = "it";
    private volatile List<String> rareOres = List.of();
    private volatile int forcedStatus;
    private volatile String retryAfter;

    /** Port 0 takes any free port. */
    public CloudStandIn(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { server.stop(0); }
    public List<Request> requests() { return List.copyOf(requests); }
    public Set<String> pendingPunishments() { return Set.copyOf(pending.keySet()); }

    public void staff(UUID player) { staff.add(player.toString()); }
    public void exempt(UUID player, List<String> checks) { exemptions.put(player.toString(), checks); }
    public void language(String language) { guiLanguage = language; }
    public void rareOres(List<String> materials) { rareOres = List.copyOf(materials); }

    /** Returns the new punishment's id. */
    public String punish(UUID player, String type, String reason) {
        String id = String.valueOf(nextPunishmentId.getAndIncrement());
        pending.put(id, Map.of("id", id, "playerId", player.toString(), "type", type, "reason", reason));
        return id;
    }

    /** Every request is answered with status (and Retry-After, when given) until status 0. */
    public void status(int status, String retryAfterSeconds) {
        forcedStatus = status;
        retryAfter = retryAfterSeconds;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object answer = Map.of();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            status = 401;
        } else if (forcedStatus != 0) {
            status = forcedStatus;
            if (retryAfter != null) exchange.getResponseHeaders().add("Retry-After", retryAfter);
        } else if (method.equals("GET") && path.equals("/api/v1/events/staff-access")) {
            List<Map<String, Object>> exempt = new ArrayList<>();
            exemptions.forEach((player, checks) -> exempt.add(Map.of("playerUuid", player, "checks", checks)));
            Map<String, Object> policy = new LinkedHashMap<>();
            policy.put("staff", List.copyOf(staff));
            policy.put("exemptions", exempt);
            policy.put("guiLanguage", guiLanguage);
            policy.put("rareOres", rareOres);
            answer = policy;
        } else if (method.equals("GET") && path.equals("/api/v1/punishments/pending")) {
            answer = List.copyOf(pending.values());
        } else if (method.equals("POST") && path.matches("/api/v1/punishments/[^/]+/acknowledge")) {
            status = pending.remove(path.split("/")[4]) == null ? 404 : 200;
        } else if (!method.equals("POST") || !path.startsWith("/api/v1/events/")) {
            status = 404;
        }
        requests.add(new Request(method, path, body, status));
        System.out.println("[cloud] " + method + " " + path + " -> " + status + (body.isEmpty() ? "" : " " + body));
        byte[] response = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
