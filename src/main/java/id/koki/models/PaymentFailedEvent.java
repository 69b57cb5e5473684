package id.koki.models;

public class PaymentFailedEvent extends IdMessageEvent {
    /**
     * Posted from a push telling that the payment for the order failed; the id is the push's open
     * location id.
     */
    public PaymentFailedEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
