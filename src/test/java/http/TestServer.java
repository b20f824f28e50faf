package http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * JDK HttpServer on 127.0.0.1 for the tests: keeps the last request it received and answers with
 * the status, headers and body that the test sets.
 */
class TestServer implements AutoCloseable {
    private final HttpServer server;
    String method;
    String uri;
    Headers requestHeaders;
    String requestBody;
    int status = 200;
    final Headers responseHeaders = new Headers();
    String responseBody = "";

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, so baseUrl reads the actual port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            requestHeaders = exchange.getRequestHeaders();
            requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The test's headers are copied into every reply, so a header added once is sent on
            // each later exchange.
            exchange.getResponseHeaders().putAll(responseHeaders);
            byte[] bytes = responseBody.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which a 204 reply needs; 0 would
            // mean a chunked body of any length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/shop.app";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    /**
     * Runs the action and returns what it printed to System.out.
     */
    static String captureOut(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The stream flushes automatically and encodes in UTF-8, matching the decoding below.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            // System.out is restored in finally, so a failing action can't leave later tests
            // printing into the buffer.
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }
}
