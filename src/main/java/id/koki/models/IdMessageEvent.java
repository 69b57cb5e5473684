/*
 * Event carrying an id and a message, both set once in the constructor; the subclasses
 * NewGuestEvent and NewRequestEvent reuse it and differ only by type.
 */
package id.koki.models;

public class IdMessageEvent {
    private String id;
    private String message;

    public IdMessageEvent(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
