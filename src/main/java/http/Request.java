/*
 * Builds and sends one HTTP call with Apache HttpClient. The constructor and every add or set
 * method call generateRequest, which recomputes requestUrl and then rebuilds the request object
 * for the current type. The URL is made from the base URL with an environment suffix, the endpoint
 * path, the path segments and the encoded query string. The rebuilt object carries all headers
 * and, for POST and PUT, a JSON body. Only the object that matches requestType is ever assigned;
 * the other three stay null. execute creates a new client, with a one-cookie store if addCookie
 * was called, runs that object, wraps the reply in a Response and closes the client.
 */
package http;

import enums.Environment;
import enums.RequestType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.util.Pair;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Request {
    private String baseUrl;
    private RequestType requestType;
    private Environment environment;
    private String endpointPath;
    /**
     * Kept in insertion order, and duplicate keys are not merged, so two ("id","1") pairs are both
     * sent as ?id=1&id=1.
     */
    private List<Pair<String, String>> parameters;
    /**
     * Each pair becomes its own header via addHeader, so repeated names are sent once per pair.
     */
    private List<Pair<String, String>> headers;
    /**
     * Holds a single cookie: a later addCookie replaces the name, value, domain and path instead
     * of adding a second cookie.
     */
    private Pair<String, String> cookie;
    private String cookieDomain;
    private String cookiePath;
    private List<String> pathParameters;
    private String requestBody;
    /**
     * Recomputed on every change; execute passes it to Response and log prints it.
     */
    private String requestUrl;
    /**
     * Only the field that matches requestType is assigned; requestType has no setter, so the other
     * three remain null.
     */
    private HttpGet getRequest;
    private HttpPost postRequest;
    private HttpPut putRequest;
    private HttpDelete deleteRequest;

    public String getBaseUrl(){
        return baseUrl;
    }

    public RequestType getRequestType(){
        return requestType;
    }

    public Environment getEnvironment(){
        return environment;
    }

    /**
     * Rebuilds the request, as the add calls do, so requestUrl and execute use the new environment.
     */
    public void setEnvironment(Environment environment){
        this.environment = environment;
        generateRequest();
    }

    public String getEndpointPath(){
        return endpointPath;
    }

    /**
     * Returns the live list: adding to it directly does not rebuild the URL until the next add or
     * set call.
     */
    public List<Pair<String, String>> getParameters(){
        return parameters;
    }

    public List<Pair<String, String>> getHeaders(){
        return headers;
    }

    public Pair<String, String> getCookie(){
        return cookie;
    }

    public List<String> getPathParameters(){
        return pathParameters;
    }

    public String getRequestBody(){
        return requestBody;
    }

    public String getRequestUrl(){
        return requestUrl;
    }

    /**
     * environment and endpointPath must be non-null, since the first build switches on environment
     * and calls startsWith on the path.
     */
    public Request(String baseUrl, RequestType requestType, Environment environment, String endpointPath) {
        this.baseUrl = baseUrl;
        this.requestType = requestType;
        this.environment = environment;
        this.endpointPath = endpointPath;
        parameters = new ArrayList<>();
        headers = new ArrayList<>();
        pathParameters = new ArrayList<>();
        cookie = null;
        requestBody = null;
        requestUrl = null;
        getRequest = null;
        putRequest = null;
        postRequest = null;
        deleteRequest = null;
        // Builds at once, so execute works even when no add method is ever called.
        generateRequest();
    }

    @SafeVarargs
    public final void addQueryParameters(Pair<String, String>... parameters) {
        // Appends to the pairs from earlier calls instead of replacing them.
        this.parameters.addAll(Arrays.asList(parameters));
        generateRequest();
    }

    @SafeVarargs
    public final void addHeaders(Pair<String, String>... headers) {
        this.headers.addAll(Arrays.asList(headers));
        generateRequest();
    }

    public void addCookie(String domain, String path, Pair<String, String> cookie) {
        this.cookieDomain = domain;
        // Example: "api" becomes "/api" and "" becomes "/"; a null path throws
        // NullPointerException.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        this.cookiePath = path;
        this.cookie = cookie;
        generateRequest();
    }

    public void addRequestBody(String requestBody){
        this.requestBody = requestBody;
        generateRequest();
    }

    /**
     * Segments go after the endpoint path in call order and are not URL-encoded.
     */
    public void addPathParameters(String... pathParameter) {
        this.pathParameters.addAll(Arrays.asList(pathParameter));
        generateRequest();
    }

    /**
     * A new client is built for each call, so no cookies or connections carry over between
     * executions.
     */
    public Response execute() {
        CloseableHttpClient client;
        if (this.cookie != null) {
            // The cookie store sends the cookie only to requests whose host and path match
            // cookieDomain and cookiePath.
            client = HttpClientBuilder.create().setDefaultCookieStore(attachCookies()).build();
        } else {
            client = HttpClientBuilder.create().build();
        }
        // An IOException is rethrown unchecked, so res is never null below.
        HttpResponse res = null;
        switch (this.requestType) {
            case GET -> {
                try {
                    res = client.execute(getRequest);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case POST -> {
                try {
                    res = client.execute(postRequest);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case PUT -> {
                try {
                    res = client.execute(putRequest);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case DELETE -> {
                try {
                    res = client.execute(deleteRequest);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        assert res != null;
        // The Response is built before the client is closed, because its constructor reads the
        // whole body from the open connection.
        Response response = new Response(res, this.requestUrl);
        HttpClientUtils.closeQuietly(client);
        return response;
    }

    /**
     * Sections that are empty are skipped. The cookie name is printed but not its value, and the
     * body is printed only for POST and PUT.
     */
    public void log() {

        System.out.println("REQUEST LOG ");
        System.out.println("* Base URL:  " + this.baseUrl);
        System.out.println("* Type: " + this.requestType);
        System.out.println("* Env:  " + this.environment);
        System.out.println("* Path: " + this.endpointPath);
        if (this.pathParameters != null && !this.pathParameters.isEmpty()) System.out.println(formatPathParameters());
        System.out.println("* URL: " + this.requestUrl);
        if (this.cookie != null) System.out.println("* Cookie: " + this.cookie.getKey());

        if (this.parameters != null && !this.parameters.isEmpty()) {
            System.out.println("* Parameters: ");
            for (Pair<String, String> parameter : this.parameters)
                System.out.println("\t" + parameter.getKey() + ": " + parameter.getValue());
        }
        if (this.headers != null && !this.headers.isEmpty()) {
            System.out.println("* Headers: ");
            for (Pair<String, String> header : this.headers)
                System.out.println("\t" + header.getKey() + ": " + header.getValue());
        }
        if (this.requestType == RequestType.POST || this.requestType == RequestType.PUT) {
            if (this.requestBody != null && !this.requestBody.isEmpty()) System.out.println("* Body: " + this.requestBody);
        }

        System.out.println("");

    }

    /**
     * The first pair gets "?" and later pairs get "&". Values are form-encoded in UTF-8 and keys
     * are appended unencoded; a null value gives an empty value. Example: ("q","a b"),("n",null)
     * gives ?q=a+b&n=, and an empty list gives "".
     */
    private String serializeParameters() {
        StringBuilder serializedParameters = new StringBuilder();
        if (this.parameters != null && !this.parameters.isEmpty()) {
            for (int i = 0; i < this.parameters.size(); i++) {
                if (i == 0) {
                    serializedParameters.append("?").append(this.parameters.get(i).getKey()).append("=");
                    String firstValue = this.parameters.get(i).getValue();
                    serializedParameters.append(firstValue == null ? "" : URLEncoder.encode(firstValue, StandardCharsets.UTF_8));
                } else {
                    serializedParameters.append("&").append(this.parameters.get(i).getKey()).append("=");
                    String value = this.parameters.get(i).getValue();
                    serializedParameters.append(value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
        }

        return serializedParameters.toString();
    }

    /**
     * Adds a slash to each segment that lacks one, e.g. ["users","/42"] gives "/users/42"; an
     * empty list gives "".
     */
    private String formatPathParameters() {
        String formattedPathParameters = "";
        for (String pathParameter : this.pathParameters) {
            if (!pathParameter.startsWith("/")) pathParameter = "/" + pathParameter;
            formattedPathParameters += pathParameter;
        }
        return formattedPathParameters;
    }

    /**
     * execute calls this only when cookie is set, and the domain and path come from the last
     * addCookie call.
     */
    private BasicCookieStore attachCookies() {
        BasicCookieStore cookieStore = new BasicCookieStore();
        BasicClientCookie cookie = new BasicClientCookie(this.cookie.getKey(),this.cookie.getValue());
        cookie.setDomain(this.cookieDomain);
        cookie.setPath(this.cookiePath);
        cookieStore.addCookie(cookie);
        return cookieStore;
    }

    private String generateRequestUrl() {
        String environmentPath;
        switch (this.environment) {
            case DEV -> environmentPath = "-dev";
            case TEST -> environmentPath = "-test";
            case STAGE -> environmentPath = "-stage";
            // PROD adds no suffix, so the base URL is used as given.
            case PROD -> environmentPath = "";
            case INT -> environmentPath = "-int";
            default -> environmentPath = null;
        }
        // The environment suffix is inserted right after the ".app" part of the base URL
        String baseUrl = this.baseUrl.replace(".app", ".app" + environmentPath);
        // Writes the slash-prefixed path back into the field, so getEndpointPath returns it with
        // the slash after the first build.
        if (!this.endpointPath.startsWith("/")) this.endpointPath = "/" + this.endpointPath;
        String formattedPathParameters = "";
        if (this.pathParameters != null && !this.pathParameters.isEmpty())
            formattedPathParameters = formatPathParameters();
        String serializedParameters = serializeParameters();
        return baseUrl + this.endpointPath + formattedPathParameters + serializedParameters;
    }

    private void generateRequest() {
        this.requestUrl = generateRequestUrl();
        boolean hasHeaders = this.headers != null && !this.headers.isEmpty();
        boolean hasRequestBody = this.requestBody != null && !this.requestBody.isEmpty();

        // A new object replaces the old one on each rebuild, so headers are added again from the
        // list and are not duplicated across calls.
        if (this.requestType == RequestType.GET) {
            getRequest = new HttpGet(this.requestUrl);
            if (hasHeaders) for (Pair<String, String> header : this.headers)
                getRequest.addHeader(header.getKey(), header.getValue());
        } else if (this.requestType == RequestType.POST) {
            postRequest = new HttpPost(this.requestUrl);
            if (hasHeaders)
                for (Pair<String, String> header : this.headers)
                    postRequest.addHeader(header.getKey(), header.getValue());
            // The body is always labelled application/json whatever its content; the GET and
            // DELETE branches never attach requestBody.
            if (hasRequestBody) postRequest.setEntity(new StringEntity(this.requestBody, ContentType.APPLICATION_JSON));
        } else if (this.requestType == RequestType.PUT) {
            putRequest = new HttpPut(this.requestUrl);
            if (hasHeaders)
                for (Pair<String, String> header : this.headers)
                    putRequest.addHeader(header.getKey(), header.getValue());
            if (hasRequestBody) putRequest.setEntity(new StringEntity(this.requestBody, ContentType.APPLICATION_JSON));
        } else if (this.requestType == RequestType.DELETE) {
            deleteRequest = new HttpDelete(this.requestUrl);
            if (hasHeaders)
                for (Pair<String, String> header : this.headers)
                    deleteRequest.addHeader(header.getKey(), header.getValue());
        }
    }

}
