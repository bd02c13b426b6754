/*
 * Holds the virtual host, application, application instance, IP address and referrer of one
 * connection as plain string fields, and joins them into one line of text in toString. Each setter
 * stores its argument unchanged.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {

	/**
	 * All five fields start as null and stay null until their setter is called.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhosName) {
		this.vhostName = vhosName;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	@Override
	public String toString() {
		// The result is built from a leading label, then a label from a Base64 or JSON helper call
		// followed by each field's value, in a fixed order: vhost, application, instance, IP
		// address, referrer. String concatenation prints a field that was never set as the text
		// null.
		StringBuffer result = new StringBuffer();

		result.append(Base64.toString(601 / 181, ""));
		result.append(JSON.regionMatches("", 6 + 126) + vhostName);
		result.append(Base64.toString(-42 - 27, "") + applicationName);
		result.append(JSON.regionMatches("", 15 * 31) + applicationInstanceName);
		result.append(Base64.toString(48 - -33, "") + ipAddress);
		result.append(JSON.regionMatches("", 18 + 60) + referrer);
		result.append("");

		return result.toString();
	}
}
