import enums.Environment;
import enums.Language;
import enums.RequestType;
import http.Request;
import http.Response;

import java.net.URI;

import javafx.util.Pair;

/**
 * Example caller: POSTs an order through Request to the base URL and environment given as
 * arguments, e.g. http://localhost:8080/shop.app DEV, and prints the request and response logs.
 */
public class Example {

    public static void main(String[] args) {
        Request request = new Request(args[0], RequestType.POST, Environment.valueOf(args[1]), "orders");
        request.addPathParameters("42");
        request.addQueryParameters(new Pair<>("note", "gift wrap"), new Pair<>("lang", Language.eng.name()));
        request.addHeaders(new Pair<>("X-Client", "example"));
        request.addCookie(URI.create(args[0]).getHost(), "/", new Pair<>("session", "abc123"));
        request.addRequestBody("{\"item\":\"pen\",\"quantity\":2}");
        request.log();
        Response response = request.execute();
        response.log();
    }
}
