/*
 * Queues SIP response messages and writes them, in the order they were added, into the output
 * stream of one RTMP response.
 */
package com.lanteza.wms.sip;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes each queued message to the response stream and then empties the queue, so a second
	 * call writes nothing until new messages are added.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
		messages.clear();
	}

	/**
	 * Concatenates the queued messages with no separator, so it returns an empty string once
	 * serialize has run.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
