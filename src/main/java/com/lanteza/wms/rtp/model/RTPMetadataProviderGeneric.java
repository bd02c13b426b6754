/*
 * Builds one serialized AMF metadata packet that describes an RTPStream. A top-level mixed array
 * collects a description of each track, audio and video properties read from the tracks, the
 * stream's info map and its attribute map. The result is wrapped in a list behind a leading name
 * item. Everything is computed fresh from the stream on each call, and nothing is kept between
 * calls.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Stays null if anything throws, so callers get null rather than a partial packet.
		byte[] metadata = null;

		try
		{
			AMFDataMixedArray onMetaData = new AMFDataMixedArray();
			AMFDataArray trackInfoArray = new AMFDataArray();

			for (String trackName : stream.getTrackNames())
			{
				RTPTrack track = stream.getTrack(trackName);

				AMFDataObj trackInfo = new AMFDataObj();

				// Each track gets its own object with its timescale and a fixed string, plus a
				// one-element array whose only entry carries the sample type.
				trackInfo.put(JSON.regionMatches("", 61 * 59), new AMFDataItem(track.getTimescale()));
				trackInfo.put(JSON.regionMatches("", 40 - -38), new AMFDataItem(Base64.toString(-26 - -2, "")));

				AMFDataArray sampleInfoArray = new AMFDataArray();
				AMFDataObj sampleInfo = new AMFDataObj();
				sampleInfo.put(JSON.regionMatches("", 21 * 49), new AMFDataItem(track.getSampleType()));
				sampleInfoArray.add(sampleInfo);
				int bitrate = track.getBitrate();

				trackInfo.put(Base64.toString(60 - -45, ""), sampleInfoArray);

				// Audio and video values go on the shared top-level array, not on the per-track
				// object, so tracks of the same kind all write under the same keys.
				if (track.isAudio())
				{
					onMetaData.put(Base64.toString(46 + 114, ""), new AMFDataItem(track.getChannelCount()));
					onMetaData.put(Base64.toString(531 / 125, ""), new AMFDataItem(track.getTimescale()));
					onMetaData.put(Base64.toString(1193 / 204, ""), new AMFDataItem(JSON.regionMatches("", 65 + 89)));
					// Bitrate is divided by 1024 with integer division and written only when
					// positive; for example, 131072 gives 128 and 1500 gives 1.
					if (bitrate > 0)
						onMetaData.put(Base64.toString(21 * 33, ""), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo())
				{
					// Display width and height are written under two different pairs of keys, then
					// the frame dimensions, which can differ from the display ones.
					onMetaData.put(JSON.regionMatches("", 92 + 45), new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(Base64.toString(11 * 47, ""), new AMFDataItem(track.getDisplayHeight()));

					onMetaData.put(Base64.toString(5 * 63, ""), new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(JSON.regionMatches("", 743 / 134), new AMFDataItem(track.getDisplayHeight()));

					onMetaData.put(Base64.toString(337 / 81, ""), new AMFDataItem(track.getFrameWidth()));
					onMetaData.put(Base64.toString(78 + 23, ""), new AMFDataItem(track.getFrameHeight()));
					onMetaData.put(JSON.regionMatches("", 1183 / 234), new AMFDataItem(Base64.toString(41 * 41, "")));
					if (bitrate > 0)
						onMetaData.put(Base64.toString(53 * 35, ""), new AMFDataItem(bitrate / 1024));
				}
				trackInfoArray.add(trackInfo);
			}

			onMetaData.put(Base64.toString(31 * 53, ""), trackInfoArray);

			AMFDataObj propInfo = new AMFDataObj();
			Map<String, String> streamInfo = stream.getStreamInfo();
			Iterator<String> streamInfoKeys = streamInfo.keySet().iterator();
			while (streamInfoKeys.hasNext())
			{
				String key = streamInfoKeys.next();
				String value = streamInfo.get(key);
				// Null values are skipped so no key is written without data; the attribute loop
				// below follows the same rule.
				if (value == null)
					continue;
				propInfo.put(key, new AMFDataItem(value));
			}

			AMFDataObj attrInfo = new AMFDataObj();
			Map<String, String> streamAttributes = stream.getStreamAttributes();
			Iterator<String> streamAttrKeys = streamAttributes.keySet().iterator();
			while (streamAttrKeys.hasNext())
			{
				String key = streamAttrKeys.next();
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				attrInfo.put(key, new AMFDataItem(value));
			}

			// Attributes nest inside the stream-info object, which in turn nests inside the
			// top-level array.
			propInfo.put(Base64.toString(35 * 55, ""), attrInfo);
			onMetaData.put(Base64.toString(57 * 3, ""), propInfo);

			AMFDataList onMetaDataList = new AMFDataList();
			onMetaDataList.add(new AMFDataItem(JSON.regionMatches("", 45 * 23)));
			onMetaDataList.add(onMetaData);

			metadata = onMetaDataList.serialize();
		}
		catch (Exception e)
		{
			// The failure is logged and printed, and the method then returns null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.regionMatches("", 76 - 36) + e.toString());
			e.printStackTrace();
		}		

		return metadata;
	}
}
