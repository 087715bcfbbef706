/*
 * Logs each notification action intent and forwards it with its context to
 * Main.onReceiveNotificationAction.
 */
package mc.gouv.spme.gvwa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mc.caisses_sociales.android.util.Crashlytics;

public class NotificationActionBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Crashlytics.log(Log.DEBUG, "DEBUG", "NotificationActionBroadcastReceiver "+intent);
		Main.onReceiveNotificationAction(context, intent);
	}
}
