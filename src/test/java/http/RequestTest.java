/*
 * Tests for Request that check the URL it builds for each environment, what execute sends to a
 * local TestServer, and what log prints. Most tests start a TestServer in try-with-resources,
 * point a Request at its base URL, execute, and then read the method, URI, headers and body that
 * the server recorded. The server keeps only the latest exchange, so each assertion has to follow
 * the execute it checks.
 */
package http;

import enums.Environment;
import enums.RequestType;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestTest {

    @Test
    void buildsUrlFromEnvironmentPathAndEncodedQuery() {
        Map<Environment, String> hosts = Map.of(
                Environment.DEV, "shop.app-dev",
                Environment.TEST, "shop.app-test",
                Environment.STAGE, "shop.app-stage",
                Environment.INT, "shop.app-int",
                Environment.PROD, "shop.app");
        hosts.forEach((environment, host) -> {
            Request request = new Request("http://localhost/shop.app", RequestType.GET, environment, "users");
            // "/orders" already starts with a slash, yet the expected URL reads "users/42/orders",
            // so Request must join path parts with exactly one slash.
            request.addPathParameters("42", "/orders");
            // The expected query encodes "a b&c" as "a+b%26c": the space becomes "+" and "&"
            // becomes "%26", so the value can't split into a second parameter.
            request.addQueryParameters(new Pair<>("q", "a b&c"), new Pair<>("n", "1"));
            assertEquals("http://localhost/" + host + "/users/42/orders?q=a+b%26c&n=1", request.getRequestUrl());
        });
        // A leading slash on the endpoint still yields a single slash, and with no query
        // parameters the URL has no "?".
        Request request = new Request("http://localhost/shop.app", RequestType.GET, Environment.PROD, "/users");
        assertEquals("http://localhost/shop.app/users", request.getRequestUrl());
    }

    @Test
    void getSendsQueryAndEveryHeaderAndThrowsWhenServerIsGone() throws Exception {
        Request request;
        // The request is declared outside the try block so it can be executed again after the
        // server has stopped.
        try (TestServer server = new TestServer()) {
            request = new Request(server.baseUrl(), RequestType.GET, Environment.DEV, "users");
            request.addQueryParameters(new Pair<>("q", "a b"));
            // Both values reach the server in the order they were added, so a repeated header name
            // adds a value and does not replace the first one.
            request.addHeaders(new Pair<>("X-Tag", "one"), new Pair<>("X-Tag", "two"));
            request.execute();
            assertEquals("GET", server.method);
            assertEquals("/shop.app-dev/users?q=a+b", server.uri);
            assertEquals(List.of("one", "two"), server.requestHeaders.get("X-Tag"));
        }
        // Once the server is closed, execute fails with the unchecked UncheckedIOException, so
        // callers are not forced to catch IOException.
        assertThrows(UncheckedIOException.class, request::execute);
    }

    @Test
    void setEnvironmentChangesWhereExecuteSends() throws Exception {
        try (TestServer server = new TestServer()) {
            Request request = new Request(server.baseUrl(), RequestType.GET, Environment.PROD, "users");
            // The environment is read at execute time, so changing it after construction moves the
            // request from "shop.app" to "shop.app-stage".
            request.setEnvironment(Environment.STAGE);
            request.execute();
            assertEquals("/shop.app-stage/users", server.uri);
        }
    }

    @Test
    void bodyIsSentAsJsonOnlyForPostAndPut() throws Exception {
        try (TestServer server = new TestServer()) {
            // One server serves every method in turn, and each iteration checks its own exchange
            // before the next one overwrites it.
            for (RequestType type : RequestType.values()) {
                Request request = new Request(server.baseUrl(), type, Environment.PROD, "items");
                request.addRequestBody("{\"name\":\"pen\"}");
                request.execute();
                assertEquals(type.name(), server.method);
                boolean sendsBody = type == RequestType.POST || type == RequestType.PUT;
                // For the other methods the server reads an empty body, so the added body is
                // dropped and not sent.
                assertEquals(sendsBody ? "{\"name\":\"pen\"}" : "", server.requestBody, type.name());
                // The check uses startsWith so that a charset suffix after "application/json"
                // still passes.
                assertEquals(sendsBody, server.requestHeaders.getFirst("Content-Type") != null
                        && server.requestHeaders.getFirst("Content-Type").startsWith("application/json"), type.name());
            }
        }
    }

    @Test
    void cookieIsSentOnlyWhenDomainAndPathMatch() throws Exception {
        try (TestServer server = new TestServer()) {
            Request request = new Request(server.baseUrl(), RequestType.GET, Environment.PROD, "users");
            request.addCookie("127.0.0.1", "shop.app", new Pair<>("session", "s3cret"));
            request.execute();
            assertEquals("session=s3cret", server.requestHeaders.getFirst("Cookie"));

            // The test expects no Cookie header at all here, so after this call the earlier
            // matching cookie is no longer sent either.
            request.addCookie("127.0.0.1", "other", new Pair<>("session", "s3cret"));
            request.execute();
            assertNull(server.requestHeaders.getFirst("Cookie"));

            request.addCookie("example.org", "/", new Pair<>("session", "s3cret"));
            request.execute();
            assertNull(server.requestHeaders.getFirst("Cookie"));
        }
    }

    @Test
    void logShowsCookieNameNotValueAndBodyOnlyForPostAndPut() {
        Request post = new Request("http://localhost/shop.app", RequestType.POST, Environment.DEV, "items");
        post.addQueryParameters(new Pair<>("q", "a b"));
        post.addHeaders(new Pair<>("X-Tag", "one"));
        post.addCookie("localhost", "/", new Pair<>("session", "s3cret"));
        post.addRequestBody("{\"name\":\"pen\"}");
        String log = TestServer.captureOut(post::log);
        assertTrue(log.contains("* URL: http://localhost/shop.app-dev/items?q=a+b"), log);
        // The log lists each query parameter decoded ("a b", not "a+b") on its own tab-indented
        // line.
        assertTrue(log.contains("\tq: a b"), log);
        assertTrue(log.contains("\tX-Tag: one"), log);
        assertTrue(log.contains("* Cookie: session"), log);
        // The log names the cookie but must never print its value.
        assertFalse(log.contains("s3cret"), log);
        assertTrue(log.contains("* Body: {\"name\":\"pen\"}"), log);

        Request get = new Request("http://localhost/shop.app", RequestType.GET, Environment.DEV, "items");
        get.addRequestBody("{\"name\":\"pen\"}");
        // A GET keeps the body it was given, but log leaves it out, just as execute does not send
        // it.
        assertFalse(TestServer.captureOut(get::log).contains("* Body:"));
    }
}
