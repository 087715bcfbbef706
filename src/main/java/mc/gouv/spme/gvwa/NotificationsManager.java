/*
 * Holds the app's notification state in static fields: the loaded list, the selected IDs, the
 * unread badge count and whether another page exists. Commands go to
 * BackendConnectionManager.notificationCommand under one lock, so they run one at a time. After
 * each command, the registered NotificationChangeCallback is told to redraw. init must run before
 * getUniqueIntNotificationId, because that method reads and writes through the stored storage
 * provider.
 */
package mc.gouv.spme.gvwa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.caisses_sociales.framework.util.Logger;
import mc.caisses_sociales.metierInfoID.Notification;

/** Manager for the notifications in the application.
 *
 */
class NotificationsManager {
    private static Logger l;
    private static SecureStorageProvider ssp;

    private static String notificationDeviceToken;
    private static List<Notification> notifications;
    /**
     * Stores IDs, so selection is matched by ID equality and survives replacing the list with new
     * objects that have the same IDs.
     */
    private static List<String> selectedNotifications = new ArrayList<>();
    private static int notificationBadge = 0;
    private static boolean moreNotificationsToSee = false;
    /**
     * Lock that serializes every backend notification command.
     */
    private static final Object refreshingNotificationsHook = new Object();
    static NotificationChangeCallback notificationChangeCallback = null;

    static void init(Logger l, SecureStorageProvider ssp) {
        NotificationsManager.l = l;
        NotificationsManager.ssp = ssp;
    }

    static String getNotificationDeviceToken() {
        return notificationDeviceToken;
    }

    static void setNotificationDeviceToken(String nt) {
        notificationDeviceToken = nt;
    }

    /**
     * Clears all state and notifies the callback without a banner or reload. It then refreshes on
     * a new thread so the caller is not blocked.
     */
    static void invalidateNotification() {
        resetNotifications();
        new Thread(() -> refreshNotifications(false)).start();
    }

    static void setNotificationBadge(int notificationBadge) {
        NotificationsManager.notificationBadge = notificationBadge;
    }

    static void setMoreNotificationsToSee(boolean moreNotificationsToSee) {
        NotificationsManager.moreNotificationsToSee = moreNotificationsToSee;
    }

    static void setNotifications(List<Notification> notifications) {
        NotificationsManager.notifications = notifications;
    }

    static List<String> getSelectedNotifications() {
        return selectedNotifications;
    }

    private static void resetNotifications() {
        notifications = null;
        selectedNotifications.clear();
        notificationBadge = 0;
        moreNotificationsToSee = false;
        if(notificationChangeCallback != null) notificationChangeCallback.onNotificationChange(false, false);
    }

    static synchronized void onFcmMessageReceived(Map<String, String> data) {
        if(data == null || notificationChangeCallback == null) return;
        // A banner is shown unless the event is exactly "onNotificationChange". A missing event
        // also shows it. With no registered callback the message is ignored.
        refreshNotifications(!"onNotificationChange".equals(data.get("event")));
    }

    static List<Notification> getNotifications() {
        // Before any list is set, this returns a new empty list each time, so adding to it has no
        // effect.
        return notifications != null ? notifications : new ArrayList<>();
    }

    static Notification getNotification(String notificationId) {
        if(notificationId == null)
            return null;
        for(Notification notification : getNotifications()) {
            if(notificationId.equals(notification.getId()))
                return notification;
        }
        return null;
    }

    static void refreshNotifications(boolean displayNewNotifBanner) {
        doNotificationCommand("@init", null, displayNewNotifBanner);
    }

    static void selectNotification(Notification notification) {
        if(notification == null)
            return;
        if(!isSelected(notification))
            selectedNotifications.add(notification.getId());
    }

    static void unSelectNotification(Notification notification) {
        if(notification == null)
            return;
        // Removes by ID, using the remove(Object) overload because the list holds Strings.
        selectedNotifications.remove(notification.getId());
    }

    static boolean isSelected(Notification notification) {
        if(notification == null) return false;
        return selectedNotifications.contains(notification.getId());
    }

    static void unselectAllNotifications() {
        selectedNotifications.clear();
    }

    static boolean isAnyNotificationSelected() {
        return !selectedNotifications.isEmpty();
    }

    static int getUnreadNotificationsCount() {
        return notificationBadge;
    }

    static void deleteSelectedNotifications() {
        doNotificationCommand("deleteSelected");
    }

    static void markSelectedNotificationsRead() {
        doNotificationCommand("markSelectedAsRead");
    }

    static void markSelectedNotificationsUnread() {
        doNotificationCommand("markSelectedAsUnread");
    }

    static void seeMoreNotifications() {
        doNotificationCommand("seeMoreNotifications");
    }

    static void reportNotificationAction(Notification notification, String buttonAction) {
        Map<String, Object> params = new HashMap<>();
        params.put("notification", notification);
        params.put("action", buttonAction);
        doNotificationCommand("reportNotificationAction", params, false);
    }

    static boolean moreNotificationsToSee() {
        return moreNotificationsToSee;
    }

    private static void doNotificationCommand(String command) {
        doNotificationCommand(command, null, false);
    }

    private static void doNotificationCommand(String command, Map<String, Object> params, boolean displayNewNotifBanner) {
        synchronized (refreshingNotificationsHook) {
            BackendConnectionManager.notificationCommand(command, params);
            // The banner flag is passed for both arguments, so an FCM-driven refresh both shows
            // the banner and reloads the list, while user commands do neither.
            if(notificationChangeCallback != null) notificationChangeCallback.onNotificationChange(displayNewNotifBanner, displayNewNotifBanner);
        }
    }

    static int getUniqueIntNotificationId() {
        String lastUniqueId = ssp.readValue("lastUniqueIntNotificationId");
        // A missing stored value counts as 0, so the first ID is 1. A stored "41" yields 42, which
        // is saved back before returning.
        int newUniqueId = Integer.parseInt(lastUniqueId != null ? lastUniqueId : "0") + 1;
        ssp.saveValue("lastUniqueIntNotificationId", Integer.toString(newUniqueId));
        return newUniqueId;
    }

    /**
     * Implemented by the UI to redraw after notification data changes. The first flag asks for a
     * banner and the second for a reload of the list.
     */
    interface NotificationChangeCallback {
        void onNotificationChange(boolean displayBanner, boolean reloadNotificationsList);
    }

}
