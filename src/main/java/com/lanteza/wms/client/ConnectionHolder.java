/*
 * Marks one client connection as grabbed at most once and remembers whether that grab was
 * accepted, so that release can report what it undid.
 */
package com.lanteza.wms.client;

public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Returns the previous {grabbed, accepted} pair and resets both, so a second release returns
	 * {false, false}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}
}
