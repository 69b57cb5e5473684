package id.koki.models;

public class CookAcceptedEvent extends IdMessageEvent {
    /**
     * Posted from a push telling that the cook accepted the order; the id is the push's open
     * location id.
     */
    public CookAcceptedEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
