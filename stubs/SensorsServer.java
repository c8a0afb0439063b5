/*
 * Stand-in for the Sensors Analytics server, for trying the example: it accepts the SDK's POSTs on
 * any path (a form with data_list, or data for the debug consumer: base64 text, gzipped when
 * gzip=1), prints each event it decodes as one JSON line and answers 200.
 *
 * Run: java stubs/SensorsServer.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SensorsServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8106;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SensorsServer::handle);
        server.start();
        System.out.println("Sensors receiver listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String data = form.containsKey("data_list") ? form.get("data_list") : form.get("data");
            if (null == data) {
                status = 400;
            } else {
                byte[] bytes = Base64.getDecoder().decode(data.trim());
                if ("1".equals(form.get("gzip"))) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                        bytes = in.readAllBytes();
                    }
                }
                for (String event : splitEvents(new String(bytes, StandardCharsets.UTF_8))) {
                    System.out.println(event);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("cannot decode request: " + e);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * The top-level objects of a JSON array, or the one object sent.
     */
    private static List<String> splitEvents(String json) {
        List<String> events = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                events.add(json.substring(start, i + 1));
            }
        }
        return events;
    }
}
