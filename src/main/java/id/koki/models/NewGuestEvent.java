/*
 * IdMessageEvent subtype whose constructor passes the id and message straight to the parent.
 */
package id.koki.models;

public class NewGuestEvent extends IdMessageEvent {
    public NewGuestEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
