package id.koki.models;

/**
 * Answer of the staff takeover and complete calls. Only its message is shown.
 */
public class CookRequestTakeoverResponse extends KeyMessageResponse {
}
