/*
 * Passes a location id and message unchanged to IdMessageEvent's constructor.
 */
package id.koki.models;

public class UserRejectEvent extends IdMessageEvent {
    public UserRejectEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
