/*
 * Callbacks for license acceptance, rejection and disconnect, each given the counter, the holder,
 * the start time and the milliseconds running. onDisconnect also reports whether the license had
 * been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date timeStarted, long millisecondsRunning);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int rejectReasonCode, Date timeStarted, long millisecondsRunning);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean wasAccepted, Date timeStarted, long millisecondsRunning);
}
