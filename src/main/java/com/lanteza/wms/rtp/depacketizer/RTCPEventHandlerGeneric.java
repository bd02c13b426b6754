/*
 * Turns the RTCP SDES items reported for a track into an AMF data message and writes it into the
 * track's media stream, but only when the RTP stream has SDES events enabled. The message is an
 * AMF list holding a fixed name entry followed by a mixed array of the item name/value pairs. It
 * is stamped with the stream's current audio or video timecode and written under the RTP stream's
 * lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider tcp = null;

	public void setTimecodeProvider(IRTPTimecodeProvider tcp)
	{
		this.tcp = tcp;
	}

	public void onSDES(RTPTrack track, long ssrc, Map<String, String> items) 
	{
    	try
    	{
    		// When SDES events are off, the items are dropped here and no AMF data is built.
    		if (track.getRTPStream().isSendSDESEvents())
    		{
	    		AMFDataMixedArray arr = new AMFDataMixedArray();
	    		for(String key : items.keySet())
	    			arr.put(key, new AMFDataItem(items.get(key)));
	
	    		AMFDataList list = new AMFDataList();
	    		list.add(new AMFDataItem(Base64.toString(-2 - 2, "")));
	    		list.add(arr);
	    		
	    		byte[] data = list.serialize();
	    		IMediaStream stream = track.getRTPStream().getStream();
	    		if (stream != null && data != null)
	    		{
	    			// The data type, timecode, size, start and payload calls run as one unit under
	    			// the stream lock.
	    			synchronized (track.getRTPStream().getStreamLock()) {
	        			// Uses the later of the two timecodes; for example, audio 5000 and video
	        			// 4980 gives 5000. If both are still zero or less, the message is silently
	        			// dropped.
	        			long tc = Math.max(stream.getAudioTC(),stream.getVideoTC());   			
	        			if (tc > 0)
	        			{
	        				stream.setDataType(18);
	        				stream.setDataTC(tc, true);
	        				stream.setDataSize(data.length);
	        				stream.startDataPacket();
	        				stream.addDataData(data, 0, data.length);
	        			}
	    			}
	    		}
    		}
    	}
    	catch(Exception e)
    	{
    		// The exception is logged and swallowed, so a failing listener does not break the
    		// caller's RTCP parsing loop.
    		WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(JSON.regionMatches("", 31 - 44)+e.toString());
    		e.printStackTrace();
    	}
	}
}
