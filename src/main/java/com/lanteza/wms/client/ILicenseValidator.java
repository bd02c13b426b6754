/*
 * Decides whether a license in the given holder passes, given its counter and a byte array.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] m);
}
