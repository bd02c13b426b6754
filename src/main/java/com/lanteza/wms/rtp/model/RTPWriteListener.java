/*
 * Write listener that keeps an RTPSession alive. Every completed write calls touch on the session
 * until unhook is called; the other write and response callbacks do nothing.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	/**
	 * Takes the same lock as onCompleteWriteRequest. After this returns, no further touch reaches
	 * the old session.
	 */
	public synchronized void unhook()
	{
		rtpSession = null;
	}

	public void onQueWriteRequest(IoFilter.WriteRequest wrq)
	{
	}

	public void onWriteWriteRequest(IoFilter.WriteRequest wrq, long bytesWritten)
	{
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest wrq)
	{
		if (rtpSession != null)
			rtpSession.touch();
	}

	public void onResponseWriteStart(RtmpResponseMessage rtmpResponse)
	{
	}

	public void onResponseWriteStop(RtmpResponseMessage rtmpResponse)
	{
	}
}
