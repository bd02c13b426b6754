/*
 * A manifest entry of type 999 carrying optional video and audio codec info at a single instant.
 * Start and stop are both set to the given timecode, so its duration is 0 and only the start is
 * written. serialize writes video before audio, the order the factory's 999 case reads, even
 * though the constructor takes audio first. The text form Base64-encodes each codec's bytes and
 * turns a missing codec into an empty string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	public DvrManifestCodecEntry(int index, long inTimecode, long inPacketTimeMs, long inUtcTimeMs, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		// Type 999 matches the factory's codec case; passing the timecode as both start and stop
		// makes getDuration return 0.
		super(999, index, inTimecode, inTimecode, inPacketTimeMs, inUtcTimeMs);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec() {
		return videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			
			//type, index, dvrStart (dvrStop is not written)
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			
			if (videoCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The codec writes itself into an array sized by getSerializeSize and is then
				// length-prefixed; the zero written for a null codec tells the factory to leave it
				// null.
				int size = videoCodec.getSerializeSize();
				byte[] bytes = new byte[size];
				videoCodec.serialize(bytes, 0);
				dos.writeInt(size);
				dos.write(bytes);
			}
			
			// Audio follows video, matching the factory's read order.
			if (audioCodec == null)
			{
				dos.writeInt(0);
			}
			else
			{
				int size = audioCodec.getSerializeSize();
				byte[] bytes = new byte[size];
				audioCodec.serialize(bytes, 0);
				dos.writeInt(size);
				dos.write(bytes);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.toString(58 - 18, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// A null codec passes null to encodeBytes, which yields an empty string.
		String codecStr = String.format(
				JSON.regionMatches("", 56 + 21),
				JSON.regionMatches("", 722 / 189), encodeBytes(audioCodec == null?null:audioCodec.serialize()), Base64.toString(60 - 7, ""), encodeBytes(videoCodec == null?null:videoCodec.serialize())
				);
		
		String initialRepresentation = getCommonInitialTextRepString();
		return initialRepresentation + codecStr + JSON.regionMatches("", 114 + 95);
	}
	
	@Override
	public String toString()
	{
		 return 	String.format(
				 Base64.toString(-37 - -64, ""), 
				 Base64.toString(110 + 104, ""), 
				 type, index, dvrStart, dvrStop,
				 videoCodec, 
				 audioCodec
					);
	}
}
