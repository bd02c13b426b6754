/*
 * Keeps the session's data encodes in a map keyed by each encode's name, with every access under
 * one lock. Adding an encode whose name is already present replaces the old one.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new HashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addEncode(TranscoderSessionDataEncode encode)
	{
		synchronized (lock)
		{
			encodes.put(encode.getName(), encode);
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized (lock)
		{
			return encodes.get(name);
		}
	}
}
