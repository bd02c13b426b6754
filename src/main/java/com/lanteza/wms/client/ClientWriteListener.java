/*
 * Measures how a response is sent. getPendingTracker opens a tracker, and each write queued while
 * it is open adds its size and packet count and is mapped to it. Bytes reported as written reduce
 * the tracker's remainder, and when its last packet completes the finish time is stamped.
 * onResponseWriteStop closes the tracker, so later writes go unrecorded until getPendingTracker is
 * called again.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Keyed by the queued message object itself, so the same object must reach the queue, write
	 * and complete callbacks.
	 */
	private Map<Object, ClientResponseTracker> trackers = new HashMap<Object, ClientResponseTracker>();
	private boolean mismatchLogged = false;
	
	public ClientWriteListener(IClient client)
	{
		super();
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest wrq)
	{
		if(pendingTracker==null)
			return;

		boolean recordThis = true;
		int packetSize = 0;
		
		Object writeObj = wrq.getMessage();
		if(writeObj instanceof ByteBuffer)
		{
			ByteBuffer bb = (ByteBuffer)writeObj;
			packetSize = bb.limit();			
		}
		else if(writeObj instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage response = (RtmpResponseMessage)writeObj;
			// An RTMP message counts its header size, taken from the encoder called with a null
			// buffer, plus its body length.
			packetSize = RtmpResponseEncoder.outputHeader(response, null) + response.getBodyLength();
			// Messages for another client id are left out, and the mismatch is logged only once
			// per listener.
			if(response.getClientId()!=client.getClientId())
			{
				recordThis = false;
				if(!mismatchLogged)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(JSON.regionMatches("", 29 - 4) + response.getClientId() + Base64.toString(51 - 17, "") + client.getClientId() + Base64.toString(25 * 39, "") + client.getProtocol());
					mismatchLogged = true;
				}
			}
		}
		else
		{
			// Any other message type is logged and still recorded, with a size of zero.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.toString(-51 - 53, ""));
		}
		
		if(recordThis)
		{
			long totalSize = pendingTracker.incTotalSize(packetSize);
			pendingTracker.incPacketCount();
			// The send time is stamped only when the returned total equals this packet's size, as
			// for a first 300-byte packet on a tracker that held 0.
			if(totalSize == packetSize)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());				
			}
			
			trackers.put(wrq.getMessage(), pendingTracker);
		}
	}
	
	public void onWriteWriteRequest(IoFilter.WriteRequest wrq, long bytesWritten)
	{
		ClientResponseTracker tracker = trackers.get(wrq.getMessage());
		if(tracker==null)
			return;
		
		tracker.decRemaingSize(bytesWritten);
		lastTracker = tracker;
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest wrq)
	{
		ClientResponseTracker tracker = trackers.remove(wrq.getMessage());
		if(tracker==null)
			return;
		
		tracker.decPacketCount();
		if(tracker.getPacketCount()==0)
		{
			// Any remainder still reported is passed to decRemaingSize before the completion time
			// is set.
			long remaining = tracker.getRemaining();
			if(remaining!=0)
				tracker.decRemaingSize(remaining);
			
			tracker.setCompleteTime(System.currentTimeMillis());
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponse)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponse)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if(pendingTracker==null)
		{
			pendingTracker = new ClientResponseTracker();
		}

		return pendingTracker;
	}	
	
}
