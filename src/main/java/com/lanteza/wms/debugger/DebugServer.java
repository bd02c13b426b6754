/*
 * Owns one WMSProperties created with the object and always hands back that same instance, so
 * changes made through the getter are shared.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
