/*
 * Gathers the RTSP response messages for one request and writes them, in the order added, to the
 * output stream of the wrapped response. setIsDidClose forwards the close flag to that response.
 */
package com.lanteza.wms.rtsp;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Clears the list after writing, so a second call writes nothing new and toString then returns
	 * "".
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		messages.clear();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
