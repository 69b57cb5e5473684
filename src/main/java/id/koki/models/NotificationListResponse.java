/*
 * Holds the notificationList array of Notification items, mapped by the field's own name.
 */
package id.koki.models;

import java.util.List;

public class NotificationListResponse {
    private List<Notification> notificationList;

    public List<Notification> getNotificationList() {
        return notificationList;
    }
}
