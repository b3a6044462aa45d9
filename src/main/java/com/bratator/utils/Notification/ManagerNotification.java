/*
 * Provides a front for notification storage and for commands sent to the notification listener
 * service. Storage calls pass straight to a NotificationBdd built on the same context, and the
 * list methods fill the caller's list and return a success flag. Each send method first starts
 * NotificationListener if no running service has its class name. It then broadcasts an action
 * intent carrying the notification key and, for exec, the package and optional text. Each send
 * method returns false only when an exception is caught and logged.
 */
package com.bratator.utils.Notification;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.bratator.FacilotabS.NotificationListener;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ManagerNotification
{
	private final Context ctx;
	private final NotificationBdd notificationBdd;

	public ManagerNotification(Context ctx)
	{
		this.ctx = ctx;
		// Building NotificationBdd also registers its helper with DatabaseManagerNotification,
		// which keeps only the first helper registered in the process.
		notificationBdd = new NotificationBdd(ctx);
	}

	public boolean addNotification(StructNotification notification)
	{
		return notificationBdd.addOrUpdateNotification(notification);
	}

	public boolean deleteNotification(StructNotification notification)
	{
		return notificationBdd.deleteNotification(notification);
	}

	public boolean deleteAllNotifications()
	{
		return notificationBdd.deleteAllNotifications();
	}

	public int getNbNotifications(String packageName)
	{
		// Wraps the single name in a list so it uses the same OR query as the list form; names are
		// matched with LIKE, so % and _ in them act as wildcards.
		List<String> listPackagesName = new ArrayList<>();
		listPackagesName.add(packageName);
		return notificationBdd.getNbNotifications(listPackagesName);
	}

	public int getNbNotifications(List<String> listPackagesName)
	{
		return notificationBdd.getNbNotifications(listPackagesName);
	}


	/**
	 * Fills the given list instead of returning a new one; existing entries are kept and rows are
	 * appended.
	 */
	public boolean getListNotifications(List<StructNotification> listNotifications)
	{
		return notificationBdd.initListNotifications(listNotifications);
	}

	public boolean getListNotifications(List<StructNotification> listNotifications, String packageName)
	{
		return notificationBdd.initListNotifications(listNotifications, packageName);
	}

	public boolean getListNotifications(List<StructNotification> listNotifications, String packageName, int nbElements)
	{
		return notificationBdd.initListNotifications(listNotifications, packageName, nbElements);
	}

	public boolean loadNotificationsOnGoingCall(List<StructNotification> listNotifications)
	{
		return notificationBdd.loadNotificationsOnGoingCall(listNotifications);
	}

	/****************************************************************************************/
	/****************************** GESTION NOTIFICATION LISTENER *******************************/
	/****************************************************************************************/

	public boolean sendNotificationRemove(String keyNotification)
	{
		boolean result = false;

		try
		{
			// startService only requests the start, so the broadcast below is not guaranteed to
			// find the service ready.
			if (!isServiceRunning(ctx, NotificationListener.class))
			{
				startNotificationService();
			}

			Intent i = new Intent("com.bratator.FacilotabS.market.notification.service.action.remove");
			i.putExtra("com.bratator.FacilotabS.market.notification.service.extra.key", keyNotification);
			ctx.sendBroadcast(i);
			result = true;
		}
		catch (Exception e)
		{
			GestionLog.logError("ManagerNotification.sendNotificationRemove : " + e.getMessage());
		}
		return result;
	}

	public boolean sendNotificationImportant()
	{
		boolean result = false;

		try
		{
			if (!isServiceRunning(ctx, NotificationListener.class))
			{
				startNotificationService();
			}

			Intent i = new Intent("com.bratator.FacilotabS.market.notification.service.action.important");
			ctx.sendBroadcast(i);
			result = true;
		}
		catch (Exception e)
		{
			GestionLog.logError("ManagerNotification.sendNotificationImportant : " + e.getMessage());
		}
		return result;
	}

	public boolean sendNotificationAction(String packageName, String keyNotification)
	{
		// With null text, the text extra is left out of the intent.
		return sendNotificationAction(packageName, keyNotification, null);
	}

	public boolean sendNotificationAction(String packageName, String keyNotification, String text)
	{
		boolean result = false;

		try
		{
			if (!isServiceRunning(ctx, NotificationListener.class))
			{
				startNotificationService();
			}

			Intent i = new Intent("com.bratator.FacilotabS.market.notification.service.action.exec");
			// Restricts delivery to receivers in this app's own package.
			i.setPackage(ctx.getPackageName());
			i.putExtra("com.bratator.FacilotabS.market.notification.service.extra.key", keyNotification);
			i.putExtra("com.bratator.FacilotabS.market.notification.service.extra.package", packageName);
			// Null or empty text leaves the extra out entirely, so receivers see no text key
			// rather than an empty one.
			if(text != null && !text.isEmpty())
			{
				i.putExtra("com.bratator.FacilotabS.market.notification.service.extra.text", text);
			}
			ctx.sendBroadcast(i);
			result = true;
		}
		catch (Exception e)
		{
			GestionLog.logError("ManagerNotification.sendNotificationAction : " + e.getMessage());
		}
		return result;
	}

	private void startNotificationService()
	{
		ctx.startService(new Intent(ctx, NotificationListener.class));
	}

	private boolean isServiceRunning(Context context, Class<? extends Service> serviceClass)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the class name of every reported running service; Integer.MAX_VALUE asks for
		// the whole list, and recent Android versions report only the caller's own services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (service.service.getClassName().equals(serviceClass.getName()))
			{
				return true;
			}
		}
		return false;
	}
}
