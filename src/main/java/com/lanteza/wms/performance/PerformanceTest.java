/*
 * Holds a test's name and class name together with a WMSProperties instance of its own, which is
 * created per test and handed out by getProperties for callers to fill.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

public class PerformanceTest
{
	private String name = null;
	private String className = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
