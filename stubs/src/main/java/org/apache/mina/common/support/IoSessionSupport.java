// stands in for the IoSession members that mina-core 1.1.7 lacks: write listeners, write request ids and the count of received bytes not yet decoded
package org.apache.mina.common.support;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;

public class IoSessionSupport extends IoFilterAdapter
{
	private static final String STATE = IoSessionSupport.class.getName() + ".state";
	private static final String DECODERBUFFER = CumulativeProtocolDecoder.class.getName() + ".Buffer";

	private static class PendingWrite
	{
		Object message;
		long id;
	}

	private List listeners = new ArrayList();
	private LinkedList pending = new LinkedList();
	private long nextWriteId = 0;

	// the session's write tracking, set up on first use
	private static IoSessionSupport getState(IoSession session)
	{
		synchronized (session)
		{
			IoSessionSupport state = (IoSessionSupport)session.getAttribute(STATE);
			if (state == null)
			{
				state = new IoSessionSupport();
				session.setAttribute(STATE, state);
				session.getFilterChain().addFirst(STATE, state);
			}
			return state;
		}
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		IoSessionSupport state = getState(session);
		synchronized (state)
		{
			if (!state.listeners.contains(listener))
				state.listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		IoSessionSupport state = getState(session);
		synchronized (state)
		{
			state.listeners.clear();
		}
	}

	// the id of the oldest write request not yet sent, -1 when none is pending
	public static long getFirstWriteRequestId(IoSession session)
	{
		IoSessionSupport state = getState(session);
		synchronized (state)
		{
			return state.pending.isEmpty() ? -1 : ((PendingWrite)state.pending.getFirst()).id;
		}
	}

	public static long getMessageBytesWaiting(IoSession session)
	{
		Object buffer = session.getAttribute(DECODERBUFFER);
		return buffer instanceof ByteBuffer ? ((ByteBuffer)buffer).remaining() : 0;
	}

	private synchronized List getListeners()
	{
		return new ArrayList(listeners);
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		synchronized (this)
		{
			PendingWrite write = new PendingWrite();
			write.message = writeRequest.getMessage();
			write.id = nextWriteId++;
			pending.add(write);
		}
		List listeners = getListeners();
		for (int i = 0; i < listeners.size(); i++)
			((IWriteListener)listeners.get(i)).onQueWriteRequest(writeRequest);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		synchronized (this)
		{
			for (Iterator i = pending.iterator(); i.hasNext();)
			{
				if (((PendingWrite)i.next()).message == message)
				{
					i.remove();
					break;
				}
			}
		}
		IoFilter.WriteRequest writeRequest = new IoFilter.WriteRequest(message);
		long bytes = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
		List listeners = getListeners();
		for (int i = 0; i < listeners.size(); i++)
		{
			((IWriteListener)listeners.get(i)).onWriteWriteRequest(writeRequest, bytes);
			((IWriteListener)listeners.get(i)).onCompleteWriteRequest(writeRequest);
		}
		nextFilter.messageSent(session, message);
	}
}
