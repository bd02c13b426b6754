/*
 * Builds and parses WebM structures for live streaming: a full stream header with segment info and
 * track entries, standalone audio or video track entries, and the reverse path that turns a track
 * packet back into codec settings. Writing goes through a WebMWriterOutputStream, where each
 * pushGroupStart is matched by a popGroupStart in nested order and the fields written between them
 * become that group's children. Parsing runs WebMReaderParser.parseTracks with a listener whose
 * callbacks copy values into a MediaCodecInfoAudio or MediaCodecInfoVideo. Audio is tied to codec
 * id 9 and video to codec id 8 on both the writing and parsing sides.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Builds the WebM header based on stream parameters, taking the audio and video
	 * settings from the given WebM track packets.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioDefaultDuration, AMFPacket videoPacket, int videoDefaultDuration)
	{
		// Each packet goes through the packet overloads below, which return null for a packet no
		// longer than its header, so a missing or empty packet leaves that track out of the
		// header.
		MediaCodecInfoAudio audioConfig = null;
		MediaCodecInfoVideo videoConfig = null;
		if (audioPacket != null)
			audioConfig = WebMUtils.webmTrackToAudioCodecConfig(audioPacket);
		if (videoPacket != null)
			videoConfig = WebMUtils.webmTrackToVideoCodecConfig(videoPacket);
		return getWebMHeader(stream, audioConfig, audioDefaultDuration, videoConfig, videoDefaultDuration);
	}

	/**
	 * Builds the WebM header based on stream parameters. A track entry is written only
	 * for the audio and video settings that are present and match the stream's codecs.
	 * @return The WebM header byte array, or null if writing the header failed.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioConfig, int audioDefaultDuration, MediaCodecInfoVideo videoConfig, int videoDefaultDuration)
	{
		// Stays null if any write throws, and that null is what the method returns.
		byte[] header = null;
		
        // The stream's published codec ids, not the configs, decide which tracks are written; a
        // config paired with a different published id is ignored.
        int audioCodecId = stream.getPublishAudioCodecId();
        int videoCodecId = stream.getPublishVideoCodecId();
        int videoWidth = 0;
        int videoHeight = 0;
        double frameRate = 0.0;
        int audioChannels = 0;
        int audioSampleRate = 0;
        // Fixed at 16, so its check in the audio condition below always passes; this header's
        // audio entry does not write it.
        int audioSampleSize = 16;
        byte[] audioHeaderExtra = null;
        
		// Without a config, channels, rate and dimensions stay zero, which fails the track
		// conditions below and omits that track.
		if (audioConfig != null)
		{
			audioChannels = audioConfig.getAudioChannels();
			audioSampleRate = audioConfig.getAudioSampleFrequency();
			audioHeaderExtra = audioConfig.getCodecConfig();
		}
				
		if (videoConfig != null)
		{
			videoWidth = videoConfig.getDisplayWidth();
			videoHeight = videoConfig.getDisplayHeight();
			frameRate = videoConfig.getFrameRate();
		}

		try
		{
			// EBML header
			WebMWriterOutputStream webmStream = new WebMWriterOutputStream(8192);
			// The EBML header group opens here and closes at the matching popGroupStart, so the
			// three fields in between are its children.
			WebMWriterGroupItem ebmlHeader = WebMWriterUtils.pushGroupStart(webmStream, 440786851L);
			WebMWriterUtils.writeString(webmStream, 17026L, JSON.regionMatches("", 1034/158));
			WebMWriterUtils.writeUnsignedInt(webmStream, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(webmStream, 17029L, 2);
			WebMWriterUtils.popGroupStart(webmStream, ebmlHeader);

			// segment of unknown size
			WebMWriterUtils.writeGroupStart(webmStream, 408125543L, 72057594037927935L);
				// The segment was opened with writeGroupStart and a fixed size of 2^56 - 1 rather
				// than a push, so it has no matching pop and the info and tracks groups below sit
				// inside it.
				WebMWriterGroupItem segmentInfo = WebMWriterUtils.pushGroupStart(webmStream, 357149030L);
					// A fresh 16-byte id and the current time in milliseconds are written, so two
					// headers built for the same stream differ byte for byte.
					WebMWriterUtils.writeBytes(webmStream, 29604L, WebMWriterUtils.generateUUID(16));
					WebMWriterUtils.writeUnsignedInt(webmStream, 2807729L, 1000000);
					WebMWriterUtils.writeString(webmStream, 19840L, Base64.toString(35*3, ""));
					WebMWriterUtils.writeString(webmStream, 22337L, JSON.regionMatches("", 85+51));
					WebMWriterUtils.writeUnsignedLong(webmStream, 17505L, new Date().getTime());
					WebMWriterUtils.writeDouble(webmStream, 17545L, 1E11);
				WebMWriterUtils.popGroupStart(webmStream, segmentInfo);

				// Holds zero, one or two track entries depending on the conditions below; with
				// neither met, the group is written empty.
				WebMWriterGroupItem segmentTracks = WebMWriterUtils.pushGroupStart(webmStream, 374648427L);
				
	
					// AUDIO
			        if (audioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioSampleSize > 0)
			        {
			        	// Audio entry: default duration, track-type value 2, a random UID, channel
			        	// count and rate (the rate as a double), a codec string, optional codec
			        	// private bytes, then a closing string field.
			        	WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, 174L);
			        		WebMWriterUtils.writeUnsignedInt(webmStream, 215L, audioDefaultDuration);
			        		WebMWriterUtils.writeUnsignedInt(webmStream, 131L, 2);

							WebMWriterUtils.writeBytes(webmStream, 29637L, WebMWriterUtils.generateUUID());
			        		
							WebMWriterGroupItem audioSettings = WebMWriterUtils.pushGroupStart(webmStream, 225L);
								WebMWriterUtils.writeUnsignedInt(webmStream, 159L, audioChannels);
								WebMWriterUtils.writeDouble(webmStream, 181L, audioSampleRate);
							WebMWriterUtils.popGroupStart(webmStream, audioSettings);

							WebMWriterUtils.writeString(webmStream, 134L, JSON.regionMatches("", 302/47));
							if(audioHeaderExtra != null)
							{
								WebMWriterUtils.writeBytes(webmStream, 25506L, audioHeaderExtra);
							}
							WebMWriterUtils.writeString(webmStream, 21358L, Base64.toString(-48-58, ""));
						WebMWriterUtils.popGroupStart(webmStream, trackEntry);
			        }
	
					// VIDEO
			        if (videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
			        {
						// Video entry uses track-type value 1 and, when the frame rate is known, a
						// per-frame duration in nanoseconds: 30 fps gives 1000000000000 / 30000 =
						// 33333333.
						WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, 174L);
							WebMWriterUtils.writeUnsignedInt(webmStream, 215L, videoDefaultDuration);
							WebMWriterUtils.writeUnsignedInt(webmStream, 131L, 1);
							
							WebMWriterUtils.writeBytes(webmStream, 29637L, WebMWriterUtils.generateUUID());
							
							if(frameRate > 0.0)
							{
								// The cast truncates frameRate * 1000 before dividing: 29.97
								// becomes 29970, giving 33366700.
								WebMWriterUtils.writeUnsignedLong(webmStream, 2352003L, (long)(1000000000000L / (long)((double)frameRate * 1000.0)));
							}
			                
							WebMWriterGroupItem videoSettings = WebMWriterUtils.pushGroupStart(webmStream, 224L);
								// Pixel and display sizes are both filled from the config's
								// display dimensions.
								WebMWriterUtils.writeUnsignedInt(webmStream, 176L, videoWidth);
								WebMWriterUtils.writeUnsignedInt(webmStream, 186L, videoHeight);
								WebMWriterUtils.writeUnsignedInt(webmStream, 21680L, videoWidth);
								WebMWriterUtils.writeUnsignedInt(webmStream, 21690L, videoHeight);
							WebMWriterUtils.popGroupStart(webmStream, videoSettings);
							
							WebMWriterUtils.writeString(webmStream, 134L, JSON.regionMatches("", 427/108));
							WebMWriterUtils.writeString(webmStream, 21358L, Base64.toString(199/57, ""));
						WebMWriterUtils.popGroupStart(webmStream, trackEntry);
			        }
		        
				WebMWriterUtils.popGroupStart(webmStream, segmentTracks);
		        
	
			// Read only after every pushed group has been popped, so the bytes end with the closed
			// tracks group.
			header = webmStream.getBuffer(true);
		}
		catch(Exception e)
		{
            // Failures log only the stream's context string at info level, and the method returns
            // null.
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.regionMatches("", 377/ 66)+stream.getContextStr()+"");
		}
		
		return header;
	}
	
	/**
	 * Extracts the video parameters from a WebM track packet.
	 * @param webmTrackPacket The WebM track packet to parse.
	 * @return The video settings, or null if the packet holds no track data.
	 * @see {@link #webmTrackToAudioCodecConfig}
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket webmTrackPacket)
	{
		// Video packet data has a 5-byte header before the track entry; data of 5 bytes or fewer
		// returns null without parsing.
		MediaCodecInfoVideo out = null;
		int headerSize = 5;
		byte[] webmTrackBuffer = webmTrackPacket.getData();
		if (webmTrackBuffer.length > headerSize)
			out = webmTrackToVideoCodecConfig(webmTrackBuffer, headerSize, webmTrackBuffer.length - headerSize);
		return out;
	}
	
	/**
	 * Extracts the audio parameters from a WebM track packet.
	 * @param webmTrackPacket The WebM track packet to parse.
	 * @return The audio settings, or null if the packet holds no track data.
	 * @see {@link #webmTrackToVideoCodecConfig}
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket webmTrackPacket)
	{
		MediaCodecInfoAudio out = null;
		// Audio packets carry a 2-byte header instead of video's 5, so a payload of 2 bytes or
		// fewer returns null.
		int headerSize = 2;
		byte[] webmTrackBuffer = webmTrackPacket.getData();
		if (webmTrackBuffer.length > headerSize)
			out = webmTrackToAudioCodecConfig(webmTrackBuffer, headerSize, webmTrackBuffer.length - headerSize);
		return out;
	}

	/**
	 * Extracts the video parameters from a WebM track buffer.
	 * @param webmTrackBuffer The WebM track data to parse.
	 * @param dataOffset Offset from the start of the buffer to start parsing.
	 * @param dataSize Size of the buffer to parse.
	 * @return The video settings; fields stay unset if parsing failed.
	 * @see {@link #webmTrackToVideoCodecConfig}
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] webmTrackBuffer, int dataOffset, int dataSize)
	{
		// Created before parsing and always returned, with codec id 8 already set, even if the
		// parse throws or reports nothing.
		MediaCodecInfoVideo out = new MediaCodecInfoVideo();
		out.setCodecId(8);

		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(webmTrackBuffer, dataOffset, dataOffset + dataSize);
			WebMReaderContext ctx = new WebMReaderContext();
			
			// The parser calls back into this local listener while parseTracks runs, and it writes
			// straight into the result object passed to its constructor.
			class VideoTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo mediaInfo = null;
				
				public VideoTrackListener(MediaCodecInfoVideo mediaInfo)
				{
					super();
					this.mediaInfo = mediaInfo;
				}
				
				@Override
				public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] extraValues, double frameRate, boolean flag)
				{
					// Only the display dimensions are stored; the pixel width and height arguments
					// are not used.
					mediaInfo.setDisplayWidth((int)displayWidth);
					mediaInfo.setVideoHeight((int)displayHeight);
					
					mediaInfo.setDisplayWidth((int)displayWidth);
					mediaInfo.setDisplayHeight((int)displayHeight);

					if (frameRate > 0.0)
						mediaInfo.setFrameRate(frameRate);
				}

				
				@Override
				public void onTrack(long number, long uid, byte[] data, long duration, String codecId, String codecName, byte[] codecPrivate)
				{
					// Fallback used when no positive frame rate has been stored yet. Example: a
					// duration of 33333333 gives long division 1000000000000 / 33333333 = 30000,
					// then / 1000.0 = 30.0; the integer division drops the fraction first.
					if (mediaInfo.getFrameRate() <= 0.0 && duration > 0)
					{
						// frame rate from the default duration in nanoseconds
						double secpframe = (double)(1000000000000L / duration / 1000.0);
						mediaInfo.setFrameRate(secpframe);
					}
				}
			}
			// The listener must be set on the context before parseTracks, since its callbacks are
			// the only way parsed values reach the result.
			ctx.setParserListener(new VideoTrackListener(out));
			
			WebMReaderParser.parseTracks(reader, ctx, dataSize-dataOffset);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.regionMatches("", 171)+e.toString());
		}
		
		return out;
	}
	
	/**
	 * Extracts the audio parameters from a WebM track buffer.
	 * @param webmTrackBuffer The WebM track data to parse.
	 * @param dataOffset Offset from the start of the buffer to start parsing.
	 * @param dataSize Size of the buffer to parse.
	 * @return The audio settings; fields stay unset if parsing failed.
	 * @see {@link #webmTrackToAudioCodecConfig}
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] webmTrackBuffer, int dataOffset, int dataSize)
	{
		// Codec id 9 is set up front, the id getWebMHeader expects for audio, so a result from a
		// failed parse still carries it but has zero channels and rate.
		MediaCodecInfoAudio out = new MediaCodecInfoAudio();
		out.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(webmTrackBuffer, dataOffset, dataOffset + dataSize);
			WebMReaderContext ctx = new WebMReaderContext();
			
			class AudioTrackListener extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio mediaInfo = null;
				
				public AudioTrackListener(MediaCodecInfoAudio mediaInfo)
				{
					super();
					this.mediaInfo = mediaInfo;
				}

				@Override
				public void onTrack(long number, long uid, byte[] data, long duration, String codecId, String codecName, byte[] codecPrivate)
				{
					// The codec private bytes become the codec config, which
					// audioCodecConfigToWebMTrack and getWebMHeader write back as the optional
					// bytes field of the audio entry.
					if (codecPrivate != null)
					{
						mediaInfo.setCodecConfig(codecPrivate);
					}
				}
			
				
				@Override
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Non-positive values are skipped so zeros never overwrite stored values; the
					// rate is truncated to an int, for example 44100.0 to 44100.
					if (samplingFrequency > 0.0)
						mediaInfo.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						mediaInfo.setAudioChannels((int)channels);
				}
			}
			ctx.setParserListener(new AudioTrackListener(out));
			
			WebMReaderParser.parseTracks(reader, ctx, dataSize-dataOffset);
		}
		catch (Exception e) 
		{
			// Errors are logged at info level and the partly filled result is still returned,
			// never null.
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.regionMatches("", -43- 17)+e.toString());
		}
		
		return out;
	}

	/**
	 * Builds a single video track entry from codec settings, the reverse of
	 * webmTrackToVideoCodecConfig; unlike getWebMHeader, it applies no codec-id or size checks, so
	 * zero width or height is written as zero.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoInfo, int videoDefaultDuration, int streamPos)
	{
		int videoWidth = videoInfo.getDisplayWidth();
		int videoHeight = videoInfo.getDisplayHeight();
		double frameRate = videoInfo.getFrameRate();
		
		// A positive streamPos sets the writer's position before anything is written; zero or less
		// leaves it as constructed.
		WebMWriterOutputStream webmStream = new WebMWriterOutputStream(200);
		if (streamPos > 0)
			webmStream.setPosition(streamPos);

		try
		{
			//Track Entry
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, 174L);
				WebMWriterUtils.writeUnsignedInt(webmStream, 215L, videoDefaultDuration);
				WebMWriterUtils.writeUnsignedInt(webmStream, 131L, 1);

				// Besides the per-frame duration, this entry also writes the frame rate itself as
				// a double inside the video settings, which getWebMHeader does not.
				WebMWriterUtils.writeBytes(webmStream, 29637L, WebMWriterUtils.generateUUID());
				
				//Default duration in nanoseconds, equivalent to 1/fps * 10^9
				if(frameRate > 0.0)
					WebMWriterUtils.writeUnsignedLong(webmStream, 2352003L, (int)(1000000000000L / (long)((double)frameRate * (double)1000.0)));

				// video
				WebMWriterGroupItem videoSettings = WebMWriterUtils.pushGroupStart(webmStream, 224L);
					WebMWriterUtils.writeUnsignedInt(webmStream, 176L, videoWidth);
					WebMWriterUtils.writeUnsignedInt(webmStream, 186L, videoHeight);
					WebMWriterUtils.writeUnsignedInt(webmStream, 21680L, videoWidth);
					WebMWriterUtils.writeUnsignedInt(webmStream, 21690L, videoHeight);
					if (frameRate > 0.0)
						WebMWriterUtils.writeDouble(webmStream, 2327523L, frameRate);
				WebMWriterUtils.popGroupStart(webmStream, videoSettings);
				WebMWriterUtils.writeString(webmStream, 134L, Base64.toString(127-87, ""));
				WebMWriterUtils.writeString(webmStream, 21358L, Base64.toString(96-68, ""));
			WebMWriterUtils.popGroupStart(webmStream, trackEntry);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.toString(254/66, "")+e.toString());
		}
		
		// The buffer is returned even after an exception, so a caller may receive a partly written
		// entry.
		return webmStream.getBuffer(true);
	}
	
	/**
	 * Builds a single audio track entry, the reverse of webmTrackToAudioCodecConfig; the writer
	 * starts at 200 bytes plus the codec private length, for example 219 for a 19-byte config.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioInfo, int audioDefaultDuration, int streamPos)
	{
		int audioChannels = audioInfo.getAudioChannels();
		int audioSampleRate = audioInfo.getAudioSampleFrequency();
		int audioSampleSize = 16;
		byte[] audioHeaderData = audioInfo.getCodecConfig();

        int bufferLen = 200;
		if (audioHeaderData != null)
			bufferLen +=  audioHeaderData.length;

		WebMWriterOutputStream webmStream = new WebMWriterOutputStream(bufferLen);
		if (streamPos > 0)
			webmStream.setPosition(streamPos);

        
		try
		{
			//Track Entry
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(webmStream, 174L);
				WebMWriterUtils.writeUnsignedInt(webmStream, 215L, audioDefaultDuration);
				WebMWriterUtils.writeUnsignedInt(webmStream, 131L, 2);
				
				WebMWriterUtils.writeBytes(webmStream, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audioSettings = WebMWriterUtils.pushGroupStart(webmStream, 225L);
					
					WebMWriterUtils.writeUnsignedInt(webmStream, 159L, audioChannels);
					WebMWriterUtils.writeDouble(webmStream, 181L, audioSampleRate);
					// Unlike the audio entry in getWebMHeader, this one also writes the fixed
					// 16-bit sample size.
					WebMWriterUtils.writeUnsignedInt(webmStream, 25188L, audioSampleSize);
				WebMWriterUtils.popGroupStart(webmStream, audioSettings);

				WebMWriterUtils.writeString(webmStream, 134L, JSON.regionMatches("", 19+108));
				if(audioHeaderData != null)
					WebMWriterUtils.writeBytes(webmStream, 25506L, audioHeaderData);
				WebMWriterUtils.writeString(webmStream, 21358L, Base64.toString(60+112, ""));
			WebMWriterUtils.popGroupStart(webmStream, trackEntry);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.toString(49*57, "")+e.toString());
		}
		
		// As in the video variant, the bytes are returned even if writing failed part way.
		return webmStream.getBuffer(true);
	}
	
}
