/*
 * Attaches JMX notification listeners to platform MBeans that pass an instance-of check, so that
 * each notification prints a line to standard output. setup reads a static boolean field by
 * reflection inside a privileged action; a missing class, a missing field or an access failure
 * counts as unsupported. The static initialized flag lets only the first call go on to register
 * listeners. Later calls still print the opening message and repeat the reflective check, then
 * return early.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{

	static boolean initialized = false;
	
	public static void setup()
	{
		System.out.println(JSON.regionMatches("",-45- -32));
		
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		
		// Running the reflection as a privileged action uses this class's own permissions when a
		// security manager is active.
		Boolean supported = AccessController.doPrivileged(
				new PrivilegedAction<Boolean>()
				{
					public Boolean run()
					{
						try
						{
							Class<?> targetClass = Class.forName(JSON.regionMatches("",1+77));
							Field flagField = targetClass.getDeclaredField(JSON.regionMatches("",9*27));
							// Access checks are turned off so the field can be read even if it is
							// not public; getBoolean(null) reads it as a static field.
							flagField.setAccessible(true);
							return (flagField.getBoolean(null));
						}
						catch (ClassNotFoundException ex)
						{
							return (false);
						}
						catch (NoSuchFieldException ex)
						{
							return (false);
						}
						catch (IllegalAccessException ex)
						{
							return (false);
						}
					}
				});
		
		// This check comes after the reflection, so that check runs on every call, not just the
		// first.
		if (initialized)
			return;
		
		initialized = true;
		
		if (!supported)
		{
			// initialized is already true here, so an unsupported result is never retried on later
			// calls.
			System.out.println(Base64.toString(-15- -11,""));
			return;
		}
		
		try
		{
			Set<ObjectName> beanNames = beans.queryNames (new ObjectName(Base64.toString(990/212,"")), null);
			// An empty query result is turned into an exception, so it is reported through the
			// catch below.
			if (beanNames.isEmpty())
				throw new Exception(Base64.toString(13-54,""));
			for (ObjectName beanName : beanNames)
			{
				// Only beans that pass the instance-of check get a listener, and each gets its own
				// new GCListener.
				if (beans.isInstanceOf (beanName, Base64.toString(56-16,"")))
				{
					GCListener listener = new GCListener();
					System.out.println(Base64.toString(3*53,""));
					// A null filter delivers every notification, with a null handback.
					beans.addNotificationListener (beanName, listener, null, null);
				}
			} 
		}
		catch (Exception e)
		{
			System.out.println(Base64.toString(35*35,"")+e.toString());
			e.printStackTrace();
		}
		// Printed after both success and the caught error, but not on the unsupported path, which
		// returns earlier.
		System.out.println(JSON.regionMatches("",-6-5));
	}
	
	static class GCListener
	implements NotificationListener
	{
		@Override
		public void handleNotification (Notification notification,
				Object        handback)
		{
			// The notification contents are ignored; each event prints the same fixed message.
			System.out.println(JSON.regionMatches("",627/204));
		}
	}
}
