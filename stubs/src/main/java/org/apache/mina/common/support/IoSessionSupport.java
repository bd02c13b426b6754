// stands in for the IoSession members that mina-core 1.1.7 lacks: write listeners and the count of received bytes not yet decoded
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;

public class IoSessionSupport extends IoFilterAdapter
{
	private static final String LISTENERS = IoSessionSupport.class.getName() + ".listeners";
	private static final String DECODERBUFFER = CumulativeProtocolDecoder.class.getName() + ".Buffer";

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		synchronized (session)
		{
			List listeners = (List)session.getAttribute(LISTENERS);
			if (listeners == null)
			{
				listeners = new ArrayList();
				session.setAttribute(LISTENERS, listeners);
				session.getFilterChain().addFirst(LISTENERS, new IoSessionSupport());
			}
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		synchronized (session)
		{
			List listeners = (List)session.getAttribute(LISTENERS);
			if (listeners != null)
				listeners.clear();
		}
	}

	public static long getMessageBytesWaiting(IoSession session)
	{
		Object buffer = session.getAttribute(DECODERBUFFER);
		return buffer instanceof ByteBuffer ? ((ByteBuffer)buffer).remaining() : 0;
	}

	private static List getListeners(IoSession session)
	{
		synchronized (session)
		{
			List listeners = (List)session.getAttribute(LISTENERS);
			return listeners == null ? new ArrayList() : new ArrayList(listeners);
		}
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		List listeners = getListeners(session);
		for (int i = 0; i < listeners.size(); i++)
			((IWriteListener)listeners.get(i)).onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		IoFilter.WriteRequest writeRequest = new IoFilter.WriteRequest(message);
		long bytes = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
		List listeners = getListeners(session);
		for (int i = 0; i < listeners.size(); i++)
		{
			((IWriteListener)listeners.get(i)).onWriteWriteRequest(writeRequest, bytes);
			((IWriteListener)listeners.get(i)).onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}
}
