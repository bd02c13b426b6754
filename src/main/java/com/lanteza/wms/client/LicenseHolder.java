/*
 * Uses the same grab-once and release logic as a connection holder. isValid is true only while a
 * grab is in place and that grab was made as accepted.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
