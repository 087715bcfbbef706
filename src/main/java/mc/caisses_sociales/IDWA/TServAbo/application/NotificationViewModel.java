/*
 * View model for a notification list: a bound token, the badge count, loaded notifications, a flag
 * for more remaining, and the selected entries.
 */
package mc.caisses_sociales.IDWA.TServAbo.application;

import java.util.ArrayList;
import java.util.List;

import mc.caisses_sociales.framework.application.zk.Binding;
import mc.caisses_sociales.framework.application.zk.CsmViewModel;
import mc.caisses_sociales.metierInfoID.Notification;

public class NotificationViewModel extends CsmViewModel {
	@Binding
	public String token;
	public int notificationBadge;
	public List<Notification> notifications;
	public boolean moreNotificationsToSee;
	@Binding
	public List<String> selectedNotifications=new ArrayList<String>();
}
