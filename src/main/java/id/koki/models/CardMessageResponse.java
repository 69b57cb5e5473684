package id.koki.models;

/**
 * The saved-card answer that BookingRequest holds in its card field. That field is only ever
 * compared with null, so no field is read from it.
 */
public class CardMessageResponse {
}
