/*
 * Bridges the app's notification model to Android system notifications. init gives the core a
 * device id and a SharedPreferences-backed storage provider, registers synchroniseNotifications as
 * the change callback, and starts a background refresh. Each change then cancels system
 * notifications that are read or no longer known and, after an online refresh, posts the unread
 * ones not yet shown through createAndroidNotification. Posted notifications carry intents aimed
 * at NotificationActionBroadcastReceiver with the notification id and an action code, which
 * onReceiveNotificationAction decodes to report the action and open a screen or URL.
 */
package mc.gouv.spme.gvwa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.caisses_sociales.android.util.BackgroundTask;
import mc.caisses_sociales.android.util.Crashlytics;
import mc.caisses_sociales.framework.util.Logger;
import mc.caisses_sociales.metierInfoID.Notification;

abstract class Main {

    private static Logger logger = new ALog(Main.class.getSimpleName());

    /**
     * Extra key holding the model notification id, set both on intents and in the notification's
     * own extras bundle.
     */
    private static final String NOTIFICATION_ID_KEY = "notification_id";
    private static final String NOTIFICATION_ACTION_KEY = "notification_action";
    /**
     * Prefix for button action codes, followed by the 1-based button index, giving "B1", "B2" and
     * so on.
     */
    static final String NOTIFICATION_ACTION_BUTTON = "B";
    private static final String NOTIFICATION_ACTION_OPEN = "VU" ;
    private static final String NOTIFICATION_ACTION_DISCARD = "ZP";

    static void init(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The core is given the device id as "ANDROID:" plus the Settings.Secure ANDROID_ID.
        MainApplication.setDeviceId("ANDROID:"+androidID);
        MainApplication.init(new ALog("CORE"),
                new SecureStorageProvider(context.getApplicationInfo().packageName, androidID) {

                    private SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("SPME_Storage", Context.MODE_PRIVATE);

                    @Override
                    void saveValue(@NonNull String key, @Nullable String value) {
                        // A null value deletes the key, so a later readValue returns null rather
                        // than a stored string; apply commits in memory at once and writes to disk
                        // asynchronously.
                        if (value == null)
                            preferences.edit().remove(key).apply();
                        else
                            preferences.edit().putString(key, value).apply();
                    }

                    @Nullable
                    @Override
                    String readValue(@NonNull String key) {
                        return preferences.getString(key, null);
                    }
                });

        // Each call to init reassigns this callback, so the context captured is the one from the
        // latest init.
        NotificationsManager.notificationChangeCallback = (refreshedFromOnline, notify) -> synchroniseNotifications(context, refreshedFromOnline, notify);

        // The serial executor runs its tasks one at a time in submission order, so this refresh
        // and the action reports queued in onReceiveNotificationAction never overlap.
        new BackgroundTask<>(() -> {
            NotificationsManager.refreshNotifications(false);
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private static void createAndroidNotification(final Context context, final Notification notification, boolean notify) {

        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (notificationManager == null)
            return;

        StatusBarNotification[] activeNotifications = null;
        if (Build.VERSION.SDK_INT >= 23) {
            activeNotifications = notificationManager.getActiveNotifications();
        }

        // The summary with fixed id 0 is posted only when nothing is currently shown; each later
        // notification joins it through the shared group key, the package name.
        if (Build.VERSION.SDK_INT >= 24 && (activeNotifications == null || activeNotifications.length == 0)) {
            // En N et +, les groupes ne sont gérés qu'à partir de Nougat.
            // On trick la chose en créant une notification groupe "par défaut"
            android.app.Notification.Builder groupNotificationBuilder = new android.app.Notification.Builder(context)
                    .setSmallIcon(R.drawable.ic_spme)
                    .setColor(context.getColor(R.color.colorAccent))
                    .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                    .setGroupSummary(true)
                    .setGroup(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                groupNotificationBuilder.setChannelId(notification.getChannelId());
            }
            notificationManager.notify(0, groupNotificationBuilder.build());
        }

        // Each notification reserves a block of ids: with a unique value of 7, id starts at 70,
        // the open intent uses 70, the discard intent 71, two buttons 72 and 73, and the
        // notification itself is posted as 74.
        int id = NotificationsManager.getUniqueIntNotificationId() * 10;

        Bundle extras = new Bundle();
        // This bundle is how synchroniseNotifications later maps an active system notification
        // back to its model notification.
        extras.putString(NOTIFICATION_ID_KEY, notification.getId());

        // Initialisation de la notification Android
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_spme)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setTicker(notification.getTitle())
                .setWhen(notification.getTsReception().getTime())
                .setContentIntent(PendingIntent.getBroadcast(context, id++,
                        new Intent(context, NotificationActionBroadcastReceiver.class)
                                .putExtra(NOTIFICATION_ID_KEY, notification.getId()).putExtra(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_OPEN),
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, id++,
                        new Intent(context, NotificationActionBroadcastReceiver.class)
                                .putExtra(NOTIFICATION_ID_KEY, notification.getId()).putExtra(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_DISCARD),
                        PendingIntent.FLAG_UPDATE_CURRENT));


        // Couleur
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
        // Gestion du Bundle de donnees
        if (Build.VERSION.SDK_INT >= 19) {
            builder.setExtras(extras);
        }

        // Gestion des regroupements
        if (Build.VERSION.SDK_INT >= 24) {
            builder.setGroup(context.getPackageName());
        }


        if (Build.VERSION.SDK_INT >= 20) {
            // Ajout des actions a la notification
            for (int i = 0; i < notification.getActions().size(); i++) {
                String actionName = notification.getActionName(i);
                PendingIntent messagePendingIntent = PendingIntent.getBroadcast(context,
                        id++,
                        new Intent(context, NotificationActionBroadcastReceiver.class).putExtra(NOTIFICATION_ID_KEY, notification.getId()).putExtra(NOTIFICATION_ACTION_KEY, NOTIFICATION_ACTION_BUTTON + (i + 1)),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(new android.app.Notification.Action(0, actionName, messagePendingIntent));
            }
        }

        // Gestion canal de notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(notification.getChannelId());
            NotificationChannel existingChannel = notificationManager.getNotificationChannel(notification.getChannelId());
            // A channel is created only the first time its id is seen; Android keeps a channel's
            // settings once it exists, so changes to the block below reach only channels not yet
            // created.
            if (existingChannel == null) {
                Crashlytics.log(Log.DEBUG, "DEBUG", "creation du channel " + notification.getChannelId());
                String channelId = notification.getChannelId();
                CharSequence channelName = notification.getChannelLabel();
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setShowBadge(true);
                channel.setLightColor(context.getColor(R.color.colorAccent));
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                channel.setSound(alarmSound, audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
        } else if (notify) {
            // Below Android O sound and vibration are set per notification, and only when notify
            // is true; from O onward the channel settings decide.
            builder.setVibrate(new long[]{100, 200, 100, 200});
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if (Build.VERSION.SDK_INT >= 16) {
            // Posted under the last id of the block, after all request codes have been taken.
            notificationManager.notify(id++, builder.build());
        }
        else {
            notificationManager.notify(id++, builder.getNotification());
        }
    }

    static void onReceiveNotificationAction(Context context, Intent intent) {
        String notificationID = intent.getStringExtra(NOTIFICATION_ID_KEY);
        String notificationAction = intent.getStringExtra(NOTIFICATION_ACTION_KEY);
        Crashlytics.log(Log.DEBUG, "DEBUG", "onReceiveNotificationAction id : " + notificationID + ", action : " + notificationAction);

        // init runs here so storage and the change callback are in place even when this broadcast
        // is the first thing the process handles.
        init(context);
        // An unknown id is only logged below; no activity is started.
        Notification notification = NotificationsManager.getNotification(notificationID);

        if (notification != null) {
            // The action is reported in the background for every code, including discard, before
            // the UI reaction below.
            new BackgroundTask<>(() -> NotificationsManager.reportNotificationAction(notification, notificationAction)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            switch (notificationAction) {
                case NOTIFICATION_ACTION_OPEN:
                    context.startActivity(new Intent(context, StartupActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("notifications", ""));
                    break;
                case NOTIFICATION_ACTION_DISCARD:
                    break;
                default:
                    // Only one digit after the prefix matches, so codes "B1" to "B9" are handled;
                    // "B2" gives index 1, whose action name looks up the action map turned into an
                    // intent.
                    if (notificationAction.matches(NOTIFICATION_ACTION_BUTTON + "\\d")) {
                        // C'est un bouton
                        int index = Integer.parseInt(notificationAction.substring(1)) - 1;
                        context.startActivity(getNotificationActionIntent(context, notification.getActions().get(notification.getActionName(index))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
            }
        } else {
            Crashlytics.log(Log.DEBUG, "DEBUG", "onReceiveNotificationAction -> null notification !");
        }
    }

    /**
     * A null action is treated as an empty map, which yields a plain StartupActivity intent with
     * no extras.
     */
    static Intent getNotificationActionIntent(Context context, Map<String, String> action) {
        if (action == null)
            action = new HashMap<>();

        String url = action.get("url");

        // A "url" entry wins over all other entries: the URL is opened with ACTION_VIEW as
        // text/html and the rest of the map is ignored.
        if (url != null)
            return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "text/html");
        else {
            // Without a URL, every map entry is copied as a string extra for StartupActivity to
            // read.
            Intent intent = new Intent(context, StartupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            for (String key : action.keySet())
                intent.putExtra(key, action.get(key));
            return intent;
        }
    }

    /**
     * Optional extra listener, told of every change before the system notifications are
     * synchronised; null means none.
     */
    static NotificationsManager.NotificationChangeCallback notificationChangeCallback = null;

    private static void synchroniseNotifications(Context context, boolean refreshedFromOnline, boolean notifyUser) {
        if (notificationChangeCallback != null) {
            notificationChangeCallback.onNotificationChange(refreshedFromOnline, notifyUser);
        }

        NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
        if (notificationManager == null)
            return;

        // With no unread notifications everything is cancelled, including the group summary, and
        // nothing is posted.
        if (NotificationsManager.getUnreadNotificationsCount() == 0) {
            notificationManager.cancelAll();
            return;
        }

        List<String> currentlyOpenedNotifications = new ArrayList<>();
        // Below API 23 active notifications cannot be listed, so the list stays empty and every
        // unread notification is posted again on each online refresh.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            if (activeNotifications != null) {
                for (StatusBarNotification activeNotification : activeNotifications) {
                    // Notifications without the id extra, such as the group summary, are left
                    // untouched.
                    String notificationId = activeNotification.getNotification().extras.getString(NOTIFICATION_ID_KEY, null);
                    if (notificationId != null) {
                        Notification notification = NotificationsManager.getNotification(notificationId);
                        // A shown notification is cancelled when its model entry is gone or
                        // already read, so reading in the app clears the status bar.
                        if (notification == null || notification.isMarkedAsRead()) {
                            notificationManager.cancel(activeNotification.getId());
                        } else {
                            currentlyOpenedNotifications.add(notificationId);
                        }
                    }
                }
            }
        }

        // New system notifications are posted only after an online refresh; a local change only
        // cancels.
        if (refreshedFromOnline) {
            for (Notification newNotification : NotificationsManager.getNotifications()) {
                if (!newNotification.isMarkedAsRead() && !currentlyOpenedNotifications.contains(newNotification.getId()))
                    createAndroidNotification(context, newNotification, notifyUser);
            }
        }
    }
}
