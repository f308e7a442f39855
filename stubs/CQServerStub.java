/*
 * Stand-in for the servers the app talks to over HTTP: the service-list server, the
 * service-config server and the CQ server. Run as its own process:
 *
 *     java stubs/CQServerStub.java <port> [data folder]
 *
 * It listens on 127.0.0.1 only. GET serves the files of the data folder (stubs/data by default),
 * with "{port}" in them replaced by this server's port. POST takes the CQ requests
 * ("DATA=" followed by URL-encoded JSON) and answers a result_code from an in-memory registry:
 * REGISTRATION stores the client, CQCLIENTACK, SERVICEINFO and VALID check it, DELETE removes a
 * number. SERVICEINFO entries come from the data file named by the request path plus ".json".
 * Each request is printed as one line on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CQServerStub {

    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** called_mdn -> cq_client_id of every registered client */
    private final Map<String, String> registry = new ConcurrentHashMap<>();
    private final Path dataDir;
    private int port;

    CQServerStub(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        CQServerStub stub = new CQServerStub(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.port = server.getAddress().getPort();
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("READY " + stub.port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!body.startsWith("DATA=")) {
                    answer(exchange, path, 400, "");
                    return;
                }
                String json = URLDecoder.decode(body.substring("DATA=".length()), StandardCharsets.UTF_8);
                Map<String, String> request = parse(json);
                String reply = serve(path, request);
                answer(exchange, path + " " + request.get("request_cmd"), 200, reply + " <= " + json, reply);
            } else {
                Path file = dataDir.resolve(path.substring(1)).normalize();
                if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
                    answer(exchange, path, 404, "");
                    return;
                }
                answer(exchange, path, 200, fill(Files.readString(file)));
            }
        } catch (RuntimeException e) {
            answer(exchange, path + " " + e, 500, "");
        }
    }

    private String serve(String path, Map<String, String> request) throws IOException {
        String command = String.valueOf(request.get("request_cmd"));
        String mdn = request.get("called_mdn");
        String clientId = request.get("cq_client_id");
        String registered = mdn == null ? null : registry.get(mdn);
        boolean known = registered != null && registered.equals(clientId);
        switch (command) {
            case "REGISTRATION":
                if (mdn == null || mdn.isEmpty() || clientId == null || clientId.isEmpty()
                        || request.get("pns_token") == null || request.get("pns_token").isEmpty()) {
                    return result("9017");
                }
                registry.put(mdn, clientId);
                return result("0000");
            case "CQCLIENTACK":
                if (known) {
                    return result("0000");
                }
                return result(registered == null ? "4001" : "4048");
            case "DELETE":
                return result(mdn != null && registry.remove(mdn) != null ? "0000" : "9022");
            case "SERVICEINFO":
                if (!known) {
                    return result("4001");
                }
                Path entries = dataDir.resolve(path.substring(1) + ".json").normalize();
                if (!entries.startsWith(dataDir) || !Files.isRegularFile(entries)) {
                    return result("4027");
                }
                return "{\"result_code\":\"0000\",\"service_info\":" + fill(Files.readString(entries)).trim() + "}";
            case "VALID":
                return result(known ? "0000" : "9023");
            default:
                return result("9012");
        }
    }

    private String fill(String text) {
        return text.replace("{port}", String.valueOf(port));
    }

    private static String result(String code) {
        return "{\"result_code\":\"" + code + "\"}";
    }

    /** Reads the string fields of a flat JSON object, as the client's JSONObject writes them. */
    static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String what, int status, String text) throws IOException {
        answer(exchange, what, status, text, text);
    }

    /** Prints "METHOD what -> status logged" on one line and answers text. */
    private static void answer(HttpExchange exchange, String what, int status, String logged, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + what + " -> " + status + " " + logged.replace("\n", " "));
        System.out.flush();
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
