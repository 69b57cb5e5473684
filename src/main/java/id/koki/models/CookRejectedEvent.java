package id.koki.models;

public class CookRejectedEvent extends IdMessageEvent {
    /**
     * Posted from a push telling that the cook rejected the order; the id is the push's open
     * location id.
     */
    public CookRejectedEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
