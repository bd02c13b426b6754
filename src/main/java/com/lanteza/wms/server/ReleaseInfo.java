/*
 * Reports release details from the package manifest attributes: the implementation title, the
 * implementation version, and the specification version as the build number. Each method returns
 * an empty string, never null, when the package or the attribute is missing.
 */
package com.lanteza.wms.server;

public class ReleaseInfo
{
	/**
	 * May be null when the class loader defines no package, which the getters guard against.
	 */
	private static Package pkg = ReleaseInfo.class.getPackage();

	public static String getProject()
	{
		String value = pkg == null ? null : pkg.getImplementationTitle();
		return value == null ? "" : value;
	}

	public static String getVersion()
	{
		String value = pkg == null ? null : pkg.getImplementationVersion();
		return value == null ? "" : value;
	}

	public static String getBuildNumber()
	{
		String value = pkg == null ? null : pkg.getSpecificationVersion();
		return value == null ? "" : value;
	}
}
