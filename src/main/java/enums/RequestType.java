/*
 * HTTP methods that pick which Apache request object Request builds and runs.
 */
package enums;

public enum RequestType {
    GET,
    POST,
    PUT,
    DELETE
}
