// Replacement for the app's backend (stand-in, not the real server): an error answer. The body
// has the flat ErrorModel fields (read by Helper.getErrorLocalizedMessageV2) plus an "error" copy
// of the same object (ServerError, read by Helper.getErrorLocalizedMessage). Field errors go in
// validationErrors {field: [message]}, which both readers prefer over localizedMessage.
package id.koki.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiError extends RuntimeException {

    public final int status;
    public final String key;
    public final Map<String, List<String>> validationErrors;

    public ApiError(int status, String key, String message, Map<String, List<String>> validationErrors) {
        super(message);
        this.status = status;
        this.key = key;
        this.validationErrors = validationErrors;
    }

    public ApiError(int status, String key, String message) {
        this(status, key, message, null);
    }

    public static ApiError validation(String field, String message) {
        Map<String, List<String>> errors = new LinkedHashMap<>();
        List<String> list = new ArrayList<>();
        list.add(message);
        errors.put(field, list);
        return new ApiError(422, "validation_failed", message, errors);
    }

    public static ApiError unauthorized() {
        return new ApiError(401, "unauthorized", "Your session has expired. Please log in again.");
    }

    public static ApiError forbidden(String message) {
        return new ApiError(403, "forbidden", message);
    }

    public static ApiError notFound(String what) {
        return new ApiError(404, "not_found", "The " + what + " was not found.");
    }

    public static ApiError badRequest(String message) {
        return new ApiError(400, "bad_request", message);
    }

    public static ApiError conflict(String key, String message) {
        return new ApiError(409, key, message);
    }

    public Map<String, Object> body() {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", status);
        error.put("key", key);
        error.put("message", getMessage());
        error.put("localizedMessage", getMessage());
        error.put("showToUser", true);
        error.put("errors", new ArrayList<>());
        if (validationErrors != null) error.put("validationErrors", validationErrors);
        Map<String, Object> body = new LinkedHashMap<>(error);
        body.put("error", error);
        return body;
    }
}
