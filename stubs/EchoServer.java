/*
 * Stand-in for the REST API that Request is written for, which can't be had here; nothing more.
 * It answers every request, whatever the method and path, with status 200 and a JSON object of
 * what it received: the method, the path with its raw query, the headers and the body as text.
 * Run from the project folder: java stubs/EchoServer.java 8080
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder headers = new StringBuilder();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                if (headers.length() > 0) headers.append(",");
                headers.append(quote(header.getKey())).append(":").append(quote(String.join(", ", header.getValue())));
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String json = "{\"method\":" + quote(exchange.getRequestMethod())
                    + ",\"path\":" + quote(exchange.getRequestURI().toString())
                    + ",\"headers\":{" + headers + "}"
                    + ",\"body\":" + quote(body) + "}";
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Echo server listening on http://localhost:" + port);
    }

    /**
     * Writes the text as a JSON string, escaping quotes, backslashes and control characters.
     */
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < 0x20) quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
