/*
 * Passes outbound ByteBuffer messages straight to the output unchanged, logging at info on each
 * call. Its declared message types contain only ByteBuffer, and MediaCasterCodecFactory registers
 * it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 *
 * Encoder for Media Caster protocol message types
 */
public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Immutable, and built once in the static block.
	 */
	private static final Set messageTypes;

	static
	{
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}


	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", -60 - 32));
	}



	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", 13 + 25));
		// Any message that is not a ByteBuffer makes this cast throw ClassCastException.
		out.write((ByteBuffer) message);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.regionMatches("", -15 - 29));
		return messageTypes;
	}
}
