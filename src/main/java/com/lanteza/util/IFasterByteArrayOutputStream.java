/*
 * Abstract OutputStream for packet output whose static accessors take any OutputStream. For
 * streams of this type they read or set the protocol number and the session. For other streams,
 * get returns 0 or null and set does nothing, so callers need no type check.
 */
package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// the response buffer of a client connection: its protocol and server-to-server session ride along with it
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	protected int protocol = 0;
	protected WOWZSession wowzSession = null;

	public static int getProtocol(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).protocol : 0;
	}

	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).protocol = protocol;
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).wowzSession : null;
	}

	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).wowzSession = wowzSession;
	}

	/**
	 * FasterByteArrayOutputStream copies the len bytes, ignores messageOffset, channel and
	 * timecode, and returns len.
	 */
	public abstract int write(byte[] buffer, int offset, int len, int messageOffset, int channel, int timecode);

	/**
	 * In FasterByteArrayOutputStream nothing happens unless shouldEncrypt is true and some bytes
	 * are buffered.
	 */
	public abstract void encrypt(IRTMPEncrypt encryptor, boolean shouldEncrypt);

	public abstract int size();

	public abstract void reset();

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();
}
