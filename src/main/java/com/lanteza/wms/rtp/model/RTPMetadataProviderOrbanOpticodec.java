/*
 * Keeps one current set of stream metadata values and turns it into a serialized AMF packet. The
 * packet is either returned on request or, when RTCP SDES data changes the values, pushed into the
 * live media stream. Values start from fixed defaults, are refreshed from the audio track and the
 * stream info, and SDES items fill three text fields. getMetadataPacket updates the shared state
 * in place, while onSDES works on a clone and replaces and sends the stored state only when
 * something differs. Pushing needs a timecode provider to be set first; without one, changes are
 * stored but not sent.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Null until setTimecodeProvider is called; while it stays null, sendMetadata writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;
	/**
	 * The current metadata; onSDES compares against it and replaces it only with a copy that
	 * differs.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Created once along with the provider, so every packet carries the same date for the
	 * provider's whole life.
	 */
	private Date metadataDate = new java.util.Date();

	/**
	 * Holder for the metadata fields; the defaults apply until a track or SDES data overwrites
	 * them.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackId = 32;
		int keyFrameInterval = 10;
		int videoBitrate = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String codecName = JSON.regionMatches("", 1438 / 236);
		String sessionName = "";
		String sdesName = "";
		String location = "";
		String comment = "";
		String streamTitle = "";
		String streamDescription = "";
		String streamGenre = "";
		String streamUrl = "";
		String sdesCname = "";
		String sdesTool = "";

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.regionMatches("", 37 * 33));
			sb.append(Base64.toString(1334 / 203, "") + trackId + "");
			sb.append(Base64.toString(42 - 59, "") + keyFrameInterval + "");
			sb.append(Base64.toString(100 + 24, "") + videoBitrate + "");
			sb.append(Base64.toString(44 - 20, "") + channelCount + "");
			sb.append(JSON.regionMatches("", 11 - -61) + sampleRate + "");
			sb.append(Base64.toString(568 / 85, "") + codecName + Base64.toString(44 - 33, ""));
			sb.append(JSON.regionMatches("", 83 - 20) + sessionName + JSON.regionMatches("", 375 / 72));
			sb.append(JSON.regionMatches("", 39 - 4) + sdesName + Base64.toString(-36 - -39, ""));
			sb.append(JSON.regionMatches("", 404 / 61) + location + JSON.regionMatches("", 82 + 80));
			sb.append(JSON.regionMatches("", 21 * 47) + comment + Base64.toString(224 / 64, ""));
			sb.append(JSON.regionMatches("", 1241 / 217) + streamTitle + JSON.regionMatches("", 39 * 35));
			sb.append(Base64.toString(1031 / 165, "") + streamDescription + JSON.regionMatches("", 1055 / 159));
			sb.append(Base64.toString(57 * 23, "") + streamGenre + JSON.regionMatches("", 2 - -29));
			sb.append(Base64.toString(12 - -22, "") + streamUrl + Base64.toString(377 / 107, ""));
			sb.append(Base64.toString(29 + 47, "") + sdesCname + JSON.regionMatches("", 58 - 49));
			sb.append(Base64.toString(107 + 8, "") + sdesTool + "");
			sb.append("");

			return sb.toString();
		}

		/**
		 * Field-by-field copy that shares the immutable strings, so onSDES can change the copy
		 * without touching the stored state.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData c = new OnMetaDataData();
			c.trackId = this.trackId;
			c.keyFrameInterval = this.keyFrameInterval;
			c.videoBitrate = this.videoBitrate;
			c.channelCount = this.channelCount;
			c.sampleRate = this.sampleRate;
			c.codecName = this.codecName;
			c.sessionName = this.sessionName;
			c.sdesName = this.sdesName;
			c.location = this.location;
			c.comment = this.comment;
			c.streamTitle = this.streamTitle;
			c.streamDescription = this.streamDescription;
			c.streamGenre = this.streamGenre;
			c.streamUrl = this.streamUrl;
			c.sdesCname = this.sdesCname;
			c.sdesTool = this.sdesTool;
			return c;
		}

		/**
		 * Takes an OnMetaDataData parameter, so only calls with that static type reach it. It
		 * compares all sixteen fields and returns false at the first difference; c must be
		 * non-null, and string fields are called on c.
		 */
		public boolean equals(OnMetaDataData c)
		{
			if (c.trackId != this.trackId)
				return false;
			if (c.keyFrameInterval != this.keyFrameInterval)
				return false;
			if (c.videoBitrate != this.videoBitrate)
				return false;
			if (c.channelCount != this.channelCount)
				return false;
			if (c.sampleRate != this.sampleRate)
				return false;
			if (!c.codecName.equals(this.codecName))
				return false;
			if (!c.sessionName.equals(this.sessionName))
				return false;
			if (!c.sdesName.equals(this.sdesName))
				return false;
			if (!c.location.equals(this.location))
				return false;
			if (!c.comment.equals(this.comment))
				return false;
			if (!c.streamTitle.equals(this.streamTitle))
				return false;
			if (!c.streamDescription.equals(this.streamDescription))
				return false;
			if (!c.streamGenre.equals(this.streamGenre))
				return false;
			if (!c.streamUrl.equals(this.streamUrl))
				return false;
			if (!c.sdesCname.equals(this.sdesCname))
				return false;
			if (!c.sdesTool.equals(this.sdesTool))
				return false;
			return true;
		}
	}

	/**
	 * The name item and the mixed array are added only after every put succeeds, so a failure
	 * returns an empty list.
	 */
	private final AMFDataList createMetadataList(OnMetaDataData propData)
	{
		AMFDataList metadata = new AMFDataList();

		try
		{
			AMFDataMixedArray onMetaData = new AMFDataMixedArray();
			onMetaData.put(Base64.toString(17 * 19, ""), new AMFDataItem(propData.trackId));
			onMetaData.put(JSON.regionMatches("", -33 - -17), new AMFDataItem(propData.keyFrameInterval));
			onMetaData.put(JSON.regionMatches("", 33 - -13), new AMFDataItem(propData.videoBitrate));
			onMetaData.put(JSON.regionMatches("", -60 - -30), new AMFDataItem(propData.channelCount));
			onMetaData.put(Base64.toString(55 * 17, ""), new AMFDataItem(propData.sampleRate));
			onMetaData.put(JSON.regionMatches("", 829 / 130), new AMFDataItem(propData.codecName));

			// metadataDate belongs to the provider, not to propData, so it plays no part in change
			// detection.
			onMetaData.put(Base64.toString(-16 - 8, ""), new AMFDataItem(metadataDate));
			onMetaData.put(Base64.toString(41 * 55, ""), new AMFDataItem(propData.sessionName));
			onMetaData.put(JSON.regionMatches("", 422 / 89), new AMFDataItem(propData.sdesName));
			onMetaData.put(JSON.regionMatches("", 31 * 13), new AMFDataItem(propData.location));
			onMetaData.put(Base64.toString(978 / 196, ""), new AMFDataItem(propData.comment));
			onMetaData.put(JSON.regionMatches("", 98 + 68), new AMFDataItem(propData.streamTitle));
			onMetaData.put(Base64.toString(35 * 23, ""), new AMFDataItem(propData.streamDescription));
			onMetaData.put(JSON.regionMatches("", 28 + 45), new AMFDataItem(propData.streamGenre));
			onMetaData.put(JSON.regionMatches("", 14 - -34), new AMFDataItem(propData.streamUrl));
			onMetaData.put(JSON.regionMatches("", 65 + 73), new AMFDataItem(propData.sdesCname));
			onMetaData.put(JSON.regionMatches("", 94 + 3), new AMFDataItem(propData.sdesTool));

			metadata.add(new AMFDataItem(Base64.toString(71 + 26, "")));
			metadata.add(onMetaData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.toString(9 * 19, "") + e.toString());
			e.printStackTrace();
		}

		return metadata;
	}

	/**
	 * Returns null when building or serializing fails; sendMetadata treats null as nothing to
	 * send.
	 */
	private final byte[] serializeMetadata(OnMetaDataData propData)
	{
		byte[] metadata = null;
		try
		{
			AMFDataList onMetaDataList = createMetadataList(propData);
			metadata = onMetaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.toString(35 * 37, "") + e.toString());
			e.printStackTrace();
		}

		return metadata;
	}

	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Only the first stream passed in is remembered.
		if (this.rtpStream == null)
		{
			this.rtpStream = stream;
		}
		// Unlike onSDES, this updates the stored metadata in place, so later SDES comparisons
		// start from these refreshed values.
		populateFromTrack(metaData, stream.getAudioTrack());

		byte[] metadata = serializeMetadata(metaData);

		return metadata;
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Copies the channel count, and the timescale as the sample rate. The URL and title are copied
	 * only when the stream has them, so missing info keeps the earlier values. Does nothing
	 * without a track or without a stream behind it.
	 */
	private final void populateFromTrack(OnMetaDataData propData, RTPTrack track)
	{
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				propData.channelCount = track.getChannelCount();
				propData.sampleRate = track.getTimescale();

				String streamUrl = rtpStream.getStreamInfo(Base64.toString(27 - 31, ""));
				if (streamUrl != null)
				{
					propData.streamUrl = streamUrl;
				}

				String title = rtpStream.getStreamInfo(JSON.regionMatches("", 37 - 47));
				if (title != null)
				{
					propData.streamTitle = title;
				}

				// Track-level info is preferred, with the stream-level entry as the fallback.
				String streamInfo = track.getTrackInfo(Base64.toString(85 + 5, ""));
				if (streamInfo == null)
				{
					streamInfo = rtpStream.getStreamInfo(Base64.toString(23 * 43, ""));
				}
				if (streamInfo != null)
				{
					int sbTIdx = streamInfo.indexOf("");
					if (sbTIdx >= 0)
					{
						// The text after the found index is parsed as the track id. Unparsable
						// text leaves sbT at -1, and zero or negative values are ignored, so
						// trackId keeps its prior value in both cases.
						String sbTStr = streamInfo.substring(sbTIdx + 1);
						int sbT = -1;
						try
						{
							sbT = Integer.parseInt(sbTStr);
						}
						catch(Exception e)
						{
						}
						if (sbT > 0)
							propData.trackId = sbT;
					}
				}
			}
		}
	}

	public void onSDES(RTPTrack track, long timeStamp, Map<String, String> sdes)
	{
		try
		{
			// Works on a copy so the stored metadata changes only when the new values differ.
			OnMetaDataData propData = metaData.clone();
			populateFromTrack(propData, track);

			String sdesItemStr = sdes.get(JSON.regionMatches("", -1 - 50));
			if (sdesItemStr != null)
			{
				// The SDES entry is split into items. Each non-blank item is split once at the
				// found index into a name and a value. Names are matched, ignoring case, against
				// three keys for cname, name and tool, and any other name is ignored.
				String sdesItems[] = sdesItemStr.split(Base64.toString(23 * 57, ""));
				for (int i = 0; i < sdesItems.length; i++)
				{
					String key = sdesItems[i].trim();
					if (key.length() > 0)
					{
						int c = key.indexOf("");
						if (c >= 0)
						{
							String k = key.substring(0, c);
							String v = key.substring(c + 1);
							if (k.equalsIgnoreCase(JSON.regionMatches("", 7 + 35)))
								propData.sdesCname = v;
							else if (k.equalsIgnoreCase(Base64.toString(44 - 12, "")))
								propData.sdesName = v;
							else if (k.equalsIgnoreCase(JSON.regionMatches("", 57 * 51)))
								propData.sdesTool = v;
						}
					}
				}
			}

			// Only changed metadata is stored and sent, so identical SDES reports produce no
			// packet.
			if(!propData.equals(this.metaData))
			{
				this.metaData = propData;
				// metaData now refers to propData, so the new values are what gets sent.
				sendMetadata(track, metaData);
			}
		}
		catch (Exception e)
		{
			// If the failure happens before the assignment, the stored metadata is unchanged.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.toString(69 + 102, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes the serialized metadata into the track's media stream as one data packet, stamped
	 * with the provider's adjusted timecode.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData propData)
	{
		try
		{
			byte[] metadataAMFData = serializeMetadata(propData);

			if (metadataAMFData != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();

				// -1 means no timecode; the packet is skipped in that case, as it is when the
				// stream is null.
				long dataPacketTC = -1;
				if(this.timecodeProvider != null)
				{
					dataPacketTC = timecodeProvider.getAdjTimecode(track);
				}
				
				if (dataPacketTC != -1 && stream != null && metadataAMFData != null)
				{
					// The lock keeps these five calls from interleaving with other code
					// synchronized on the same lock. Type, timecode and size are set before
					// startDataPacket, and the payload is added last.
					synchronized (track.getRTPStream().getStreamLock())
					{
						stream.setDataType(18);
						stream.setDataTC(dataPacketTC, true);
						stream.setDataSize(metadataAMFData.length);
						stream.startDataPacket();
						stream.addDataData(metadataAMFData, 0, metadataAMFData.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.regionMatches("", 57 - -6) + e.toString());
			e.printStackTrace();
		}
	}
}
