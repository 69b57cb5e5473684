/*
 * Event wrapping a single Notification, read through its getter.
 */
package id.koki.models;

public class NotificationEvent {

    private Notification notification;

    public Notification getNotification() {
        return notification;
    }
}
