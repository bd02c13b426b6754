package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 *
 *	Demuxing protocol codec factory for the media caster protocol.
 */
public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{

	/**
	 * Construct the factory and register the media caster decoder and encoder
	 */
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.toString(166 / 37, ""));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}

}
