/*
 * Event carrying a single unread-count int, read through its getter.
 */
package id.koki.models;

public class NotificationUnreadCountEvent {

   private int notificationUnreadCount;

    public int getNotificationUnreadCount() {
        return notificationUnreadCount;
    }
}
