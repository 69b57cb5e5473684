/*
 * Maps the JSON key error, by field name, to the ErrorModel that getErrorModel returns.
 */
package id.koki.models;

public class ServerError {
    private ErrorModel error;

    public ErrorModel getErrorModel() {
        return error;
    }
}
