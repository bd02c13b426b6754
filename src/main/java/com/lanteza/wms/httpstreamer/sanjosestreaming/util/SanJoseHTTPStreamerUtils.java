/*
 * Turns a media reader's first metadata buffer into a Base64 string, or null when there is none or
 * encoding fails.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils {
	public static String extractMetaDataString(IMediaReader reader) {
		String metaData = null;
		// A null list fails at size() inside the try, so it is logged and gives null.
		List<ByteBuffer> metaDataList = reader.getMetadata();
		try {
			if (metaDataList.size() > 0)
				metaData = Base64.encodeBytes(metaDataList.get(0).array(), 8);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.toString(103, "")+e.toString());
		}
		
		return metaData;
	}
}
