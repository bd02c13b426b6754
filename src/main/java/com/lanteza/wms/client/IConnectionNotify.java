/*
 * Callbacks for connection acceptance, rejection and disconnect, each given the counter, the
 * holder, the start time and the milliseconds running. onDisconnect also reports whether the
 * connection had been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStarted, long millisecondsRunning);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReasonCode, Date timeStarted, long millisecondsRunning);
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean wasAccepted, Date timeStarted, long millisecondsRunning);
}
