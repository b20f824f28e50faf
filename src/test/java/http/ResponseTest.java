/*
 * Tests for Response that GET from a TestServer and check the status code and reason phrase, the
 * raw body, the parsed JSON, the header order and the log output. Each test sets the server's
 * status, responseBody and responseHeaders before calling get, and the server reads those fields
 * on every exchange, so changing them between calls affects only the next response.
 */
package http;

import enums.Environment;
import enums.RequestType;

import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResponseTest {

    /**
     * Every test goes through this helper: a GET to "users" in PROD, whose URL resolves under the
     * server's "/shop.app" path.
     */
    private static Response get(TestServer server) {
        return new Request(server.baseUrl(), RequestType.GET, Environment.PROD, "users").execute();
    }

    @Test
    void readsStatusBodyJsonAndHeadersInOrder() throws Exception {
        try (TestServer server = new TestServer()) {
            server.status = 201;
            server.responseBody = "{\"id\":7}";
            server.responseHeaders.add("X-Tag", "one");
            server.responseHeaders.add("X-Tag", "two");
            Response response = get(server);
            assertEquals(201, response.getStatusCode());
            // The reason phrase for 201 is read from the reply and not set by the test.
            assertEquals("Created", response.getStatusMessage());
            assertEquals("{\"id\":7}", response.getBody());
            assertEquals(7, response.getBodyJson().get("id").asInt());
            // Header names are matched without regard to case because their casing may change in
            // transit, and the two X-Tag values must come back as separate pairs in the order they
            // were sent.
            assertEquals(List.of("one", "two"), response.getHeaders().stream()
                    .filter(header -> header.getKey().equalsIgnoreCase("X-Tag")).map(Pair::getValue)
                    .collect(Collectors.toList()));
        }
    }

    @Test
    void plainTextHasNoJsonAndNoContentHasEmptyBody() throws Exception {
        try (TestServer server = new TestServer()) {
            server.responseBody = "not json";
            Response text = get(server);
            assertEquals("not json", text.getBody());
            // A body that isn't JSON gives null from getBodyJson rather than an exception, while
            // getBody still returns the text.
            assertNull(text.getBodyJson());

            // With an empty body TestServer sends a length of -1, meaning no body at all, and
            // getBody must give "" rather than null.
            server.status = 204;
            server.responseBody = "";
            Response empty = get(server);
            assertEquals(204, empty.getStatusCode());
            assertEquals("", empty.getBody());
        }
    }

    @Test
    void logShowsStatusJsonFlagAndBody() throws Exception {
        try (TestServer server = new TestServer()) {
            server.responseBody = "{\"id\":7}";
            String log = TestServer.captureOut(get(server)::log);
            assertTrue(log.contains("* Status: 200 OK"), log);
            // The JSON flag tracks whether the body parsed: true for {"id":7} and false for
            // "plain".
            assertTrue(log.contains("* JSON: true"), log);
            assertTrue(log.contains("* Body: {\"id\":7}"), log);

            server.responseBody = "plain";
            log = TestServer.captureOut(get(server)::log);
            assertTrue(log.contains("* JSON: false"), log);
            assertTrue(log.contains("* Body: plain"), log);
        }
    }
}
