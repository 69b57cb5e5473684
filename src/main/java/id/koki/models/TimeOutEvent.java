package id.koki.models;

public class TimeOutEvent extends IdMessageEvent {
    /**
     * Posted from a push telling that the cook did not answer the order in time; the id is the
     * push's open location id.
     */
    public TimeOutEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
