/*
 * Broadcasts connection license-limit events as JMX notifications through one shared instance.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit from a client and sends its toString
 * as the message. The caller supplies the event type, and the instance's counter supplies the
 * sequence number. getNotificationInfo advertises four notification types in a single
 * MBeanNotificationInfo.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Public and writable. getInstance creates it on first use, and sendConnectionLicenseLimit
	 * always sends through getInstance.
	 */
	public static AdminServerNotifier instance = null; 
	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		
		// Exactly four types, all described by the single info entry returned below.
		String[] types = new String[]{
				JSON.regionMatches("", -22-(-7)),
				Base64.toString(113-34,""),
				JSON.regionMatches("", 572/114),
				Base64.toString(21*41,"")
		};
		
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, Base64.toString(57*27,""), "Acme License Limit Notifier");
		MBeanNotificationInfo[] infoArray = new MBeanNotificationInfo[1];
		infoArray[0] = info;
		return infoArray;
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		return instance;
	}
	
	/**
	 * Post-incremented per send, so the first notification carries 0, the next 1, and so on.
	 */
	private int sequenceNumber = 0;
	
	public static void sendConnectionLicenseLimit(IClient client, String notifyEventType)
	{
		ConnectionLicenseLimit cll = new ConnectionLicenseLimit();
		cll.setVhostName(client.getVHost().getName());
		// With no application instance, both the instance name and the application name stay null;
		// the application name is also gated on getAppInstance.
		cll.setApplicationInstanceName(client.getAppInstance() != null?client.getAppInstance().getName():null);
		cll.setApplicationName(client.getAppInstance() != null?client.getApplication().getName():null);

		cll.setIpAddress(client.getIp());

		cll.setReferrer(client.getReferrer());
		
		String message = cll.toString();
		
		AdminServerNotifier instance = AdminServerNotifier.getInstance();
		// notifyEventType is passed through as given; the sequence value is read before it is
		// incremented.
		instance.sendNotification(new Notification(notifyEventType, message, instance.sequenceNumber++));
	}
	
}
