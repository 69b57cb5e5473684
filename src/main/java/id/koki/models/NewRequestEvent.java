/*
 * Carries the same data as IdMessageEvent; only its distinct type tells it apart from
 * NewGuestEvent.
 */
package id.koki.models;

public class NewRequestEvent extends IdMessageEvent {


    public NewRequestEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
