/*
 * Receives Firebase Cloud Messaging events. A new device token is handed to NotificationsManager
 * and logged, and each incoming message first runs Main.init with this service as context, then
 * passes its data payload to NotificationsManager.
 */
package mc.gouv.spme.gvwa;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mc.caisses_sociales.framework.util.Logger;

public class CsmFirebaseMessagingService extends FirebaseMessagingService {
    private static final Logger log = new ALog("DEBUG_FIREBASE");

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        NotificationsManager.setNotificationDeviceToken(token);
        log.v("New firebase token received");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        log.v("onMessageReceived: "+message+" From: " + message.getFrom());
        // Initialised here because the service can start without any activity having set up the
        // app.
        Main.init(this);
        NotificationsManager.onFcmMessageReceived(message.getData());
    }
}
