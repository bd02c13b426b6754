/*
 * Three callbacks, for idle, open and close, each given the connection and its MINA IoSession.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
