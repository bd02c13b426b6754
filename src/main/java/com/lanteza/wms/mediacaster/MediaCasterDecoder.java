package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

/**
 * 
 * Protocol decoder for Media Caster protocol
 */
public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.toString(5 * 51, ""));
	}

	/**
	 * Assume any data we receive is valid
	 * @param session handle to session
	 * @param in data received
	 * @return machine state
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.toString(-51 - 10, ""));
		return MessageDecoderResult.OK;
	}
	
	
	/**
	 * Decode data from the server
	 * @param session handle to the session object
	 * @param in the server data to De-packetize
	 * @param out the packet list 
	 * @return machine state
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.toString(59 * 17, ""));
		MediaCasterMessage message = new MediaCasterMessage();
		byte[] messageBytes = new byte[in.limit()];
		in.get(messageBytes);

		message.setMessage(messageBytes);
		out.write(message);
		return MessageDecoderResult.OK;
	}
}
