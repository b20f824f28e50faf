/*
 * Turns an Apache HTTP response into plain values when it is constructed: the status code and
 * reason phrase, the body text, a JSON tree of that body when it parses, the request URL and the
 * headers as name/value pairs. The constructor reads the entity stream, so it has to run before
 * Request.execute closes the client. log prints these values to standard output.
 */
package http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class Response {
    private int statusCode;
    private String statusMessage;
    private String body;
    /**
     * Null when the body does not parse as JSON.
     */
    private JsonNode bodyJson;
    private String requestUrl;
    private List<Pair<String, String>> headers;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        return body;
    }

    public JsonNode getBodyJson() {
        return bodyJson;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    public Response(HttpResponse response, String requestUrl) {
        this.statusCode = response.getStatusLine().getStatusCode();
        this.statusMessage = response.getStatusLine().getReasonPhrase();
        this.body = readBody(response);
        this.bodyJson = convertBodyToJson(this.body);
        this.requestUrl = requestUrl;
        this.headers = convertHeaders(response);
    }

    public void log(){
        System.out.println("RESPONSE LOG");
        System.out.println("* URL: " + this.requestUrl);
        System.out.println("* Status: " + this.statusCode + " " + this.statusMessage);
        System.out.print("* JSON: ");
        if (this.bodyJson != null){
            System.out.println("true");
        }else {
            System.out.println("false");
        }
        System.out.println("* Body: " + this.body);
        if (this.headers != null && !this.headers.isEmpty()) {
            System.out.println("* Headers: ");
            for (Pair<String, String> header : this.headers)
                System.out.println("\t" + header.getKey() + ": " + header.getValue());
        }
    }

    /**
     * Reads line by line and joins the lines without separators, so "a\nb" becomes "ab". Without a
     * charset, InputStreamReader decodes with the platform default. A read failure partway through
     * is printed, and the text read so far is returned.
     */
    private String readBody(HttpResponse response){
        // Responses such as 204 No Content carry no entity
        if (response.getEntity() == null) {
            return "";
        }
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            assert rd != null;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Any parse failure gives null, which log reports as "JSON: false".
     */
    private JsonNode convertBodyToJson(String body){
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode jsonNode;
        try{
           jsonNode = objectMapper.readValue(body,JsonNode.class);
        }catch (IOException e){
            jsonNode = null;
        }
        return jsonNode;
    }

    /**
     * Keeps every header in response order, repeated names included.
     */
    private List<Pair<String, String>> convertHeaders(HttpResponse response){
        List<Pair<String, String>> convertedHeaders = new ArrayList<>();
        for (Header header : response.getAllHeaders()) {
            convertedHeaders.add(new Pair<>(header.getName(), header.getValue()));
        }
        return convertedHeaders;
    }

}
