/*
 * Deployment targets that Request turns into a suffix on the base URL host.
 */
package enums;

public enum Environment {
    DEV,
    TEST,
    STAGE,
    PROD,
    INT
}
