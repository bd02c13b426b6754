/*
 * Manages one output of a transcoding session: it publishes a new stream for the destination
 * through a Publisher and builds the onMetadata packets that describe that output's encoded audio
 * and video. The constructor splits the configured stream name into a name and an extension, and
 * init(IMediaStream) expands that name with the source stream's name and publishes. The update
 * methods store the latest encoder codec info or incoming metadata bytes, then rebuild the
 * metadata and queue it as pending. sendOnMetadataUpdate later serializes the pending list and
 * hands it to the session's data encoder worker. All mutable state is guarded by the single lock
 * object, and reset, close and shutdown release the output to increasing degrees.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-destination state for one session; every accessor and mutator synchronizes on the same lock.
 */
public class TranscoderSessionDestination
{
	/**
	 * Starts as the destination's name; it is the key used to look up the data encoder worker when
	 * metadata is sent, and it appears in log messages.
	 */
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;	// the destination stream name of this destination output
	private String dstStreamExt = null;		// the destination stream file extension
	private String srcStreamName = null;	// the source stream name of stream being transcoded 

	/**
	 * Null until init installs one, replaced when init runs again, and set back to null by
	 * shutdown.
	 */
	private Publisher publisher = null;

	/**
	 * The one monitor for all mutable fields; getLock exposes it so callers can group several
	 * calls under the same lock.
	 */
	private Object lock = new Object();
	/**
	 * Latest encoder codec info for video; while null, a re-encoded output carries no video fields
	 * in its metadata.
	 */
	private MediaCodecInfoVideo encodeCodecInfoVideo = null;
	private MediaCodecInfoAudio encodeCodecInfoAudio = null;
	/**
	 * Raw bytes of the most recent incoming onMetadata packet, parsed again on every rebuild so
	 * that earlier removals and additions never accumulate.
	 */
	private byte[] onMetadataPacketData = null;
	/**
	 * Serialized metadata as recorded at send time, before any leading item is prepended; rebuilds
	 * compare against it to skip unchanged metadata.
	 */
	private byte[] lastSentMetadata = null;
	/**
	 * Set by updateWaitingOnMetadata when something should go out, and consumed and cleared by
	 * sendOnMetadataUpdate; a newer update overwrites it, so only the latest list is sent.
	 */
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode of the update that queued pendingMetadata; it stays -1 until the first update
	 * queues something.
	 */
	private long absTimecode = -1L;
	/**
	 * True when the pending list came from a passthrough update; sendOnMetadataUpdate then sends
	 * it as is, without prepending a leading item.
	 */
	private boolean hasNamedDataFrame = false;
	/**
	 * Both codec-config flags start true and are set back to true by reset and close; other code
	 * reads and clears them through the accessors.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * One-shot flags read through getAndClearLogEncoderStart*, so each is reported true once until
	 * it is set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	

	/**
	 * The name part may still contain a variable that init expands; the extension is given to the
	 * Publisher.
	 */
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = transcoderSession;
		this.name = destination.getName();
	
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.toString(35*51, ""));
		dstStreamName = streamNameParts[0];
		dstStreamExt = streamNameParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	/**
	 * Records the source, expands the destination name, then creates, configures and publishes a
	 * new stream before swapping it in for any previous publisher.
	 */
	public void init(IMediaStream iMediaStream)
	{
		IApplicationInstance appInstance = null;
		Publisher newPublisher = null;

		synchronized(lock)
		{
			srcStreamName = iMediaStream.getName();
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(JSON.regionMatches("",3*0x3f), srcStreamName);
			// The expanded result overwrites dstStreamName, so a later init starts from the
			// already expanded name.
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, paramMap);
		}

		// Publisher creation runs outside the lock, so other threads can keep using this object
		// while the stream is created and published.
		appInstance = iMediaStream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(JSON.regionMatches("",79-17)+appInstance.getContextStr()+""+iMediaStream.getName()+Base64.toString(519/0xa0,"") + dstStreamName);

		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);

			String streamType = appInstance.getStreamType();
			newPublisher.setStreamType(streamType);

			newPublisher.createStream();

			IMediaStream newPublishStream = newPublisher.getStream();
			newPublishStream.setTranscodeResult(true);
			// Hashes the extension, the stream name, the hex of a shared BigInteger value and a
			// constant string into an int. In the loop, + binds tighter than ^, so each step is
			// (tss + shifted sum) ^ byte. Bytes are signed and sign-extend in the xor, and int
			// overflow wraps silently.
			byte[] siBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] tssBytes = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(siBytes)+JSON.regionMatches("",33*43)).getBytes();
			int tss = Integer.MAX_VALUE;
			for (int i = 0; i < tssBytes.length; i++)
				tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ tssBytes[i];
			((MediaStream)newPublishStream).setTss(tss&0x7fffffff);

			// Publishing comes last, after the extension, the stream type and the transcode flags
			// are set on the stream.
			newPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(newPublishStream, 2);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("",17*11)+appInstance.getContextStr()+""+iMediaStream.getName()+JSON.regionMatches("",-63-23) + dstStreamName+JSON.regionMatches("",45*5)+e.toString());
			e.printStackTrace();
		}

		// Under the lock, the old publisher is unpublished and closed before the reference
		// changes, so getPublisher returns either the old publisher or the new one, never a
		// half-swapped state.
		synchronized(lock)
		{
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					} 
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(248/57,"")+ dstStreamName+JSON.regionMatches("",-23-44)+e.toString());
						e.printStackTrace();
					}
				}

				publisher = newPublisher;
			}
		}
	}
	
	/**
	 * A lighter restart than close: it re-arms the codec-config flags and resets the published
	 * stream's timecodes when the stream supports IMediaStreamTimecodeControl, leaving the stream
	 * published.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null && pubStream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)pubStream).resetTimecodes();
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(9*49,"")+ dstStreamName+Base64.toString(633/147,"")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Closes the published stream but keeps the publisher itself, so a later output can reuse it;
	 * only shutdown unpublishes.
	 */
	public void close()
	{
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null)
					{
						pubStream.close();
						pubStream.setOpen(true);	// make stream re-usable
					}
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("",47*5)+dstStreamName+JSON.regionMatches("",11*3) +e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unpublishes and closes the publisher, and clears the reference even when that fails, so
	 * getPublisher returns null until init runs again.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.toString(187/47,"")+ dstStreamName+JSON.regionMatches("",195/38)+e.toString());
					e.printStackTrace();
				}
			}

			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	/**
	 * Later metadata rebuilds read passthrough flags, bitrates and codec settings from the new
	 * destination.
	 */
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * The info is stored under the lock, then the rebuild takes the lock again; passing false
	 * queues metadata only when its serialized form differs from the last one sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo encodeCodecInfoVideo)
	{
		synchronized(lock)
		{
			this.encodeCodecInfoVideo = encodeCodecInfoVideo;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio encodeCodecInfoAudio)
	{
		synchronized(lock)
		{
			this.encodeCodecInfoAudio = encodeCodecInfoAudio;
		}
		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * When passthrough is true, the rebuilt metadata is queued even if unchanged and is sent
	 * without a prepended leading item.
	 */
	public void updateOnMetadata(AMFPacket metadataPacket, long timecode, boolean passthrough)
	{
		synchronized(lock)
		{
			this.onMetadataPacketData = metadataPacket.getData();
		}
		updateWaitingOnMetadata(timecode, passthrough);
	}
	
	/**
	 * Rebuilds the whole outgoing metadata on each call. It parses the stored incoming packet or
	 * falls back to a fresh list, rewrites the video fields and the audio fields for each track
	 * that is re-encoded rather than passed through, and optionally adds transcoder settings. It
	 * then serializes the list and queues it when it changed or when passthrough is requested.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean passthroughMetadata)
	{
		synchronized(lock)
		{
			int mdItemIndex = 0;
			AMFDataList inMetadata = null;
			IAMFDataObj inMixedArray = null;
			AMFDataArray inMetaArray = null;
	
			if (onMetadataPacketData != null)
			{
				try
				{
					byte[] packetData = this.onMetadataPacketData;
					if (packetData.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped; for example, a 40-byte packet starting
						// with 0x00 is decoded from offset 1 for 39 bytes.
						if (packetData[0] == 0x00)
							offset += 1;
						
						AMFDataList dataList = new AMFDataList(packetData, offset, packetData.length-offset);
						// The incoming list is used only when it has at least two entries and
						// starts with a type-2 item; one specific leading string is skipped so the
						// next string is tested against the expected name instead.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							String item = dataList.getString(mdItemIndex);
							if (item.equals(JSON.regionMatches("",827/236)))
								mdItemIndex++;
	
							if (dataList.size() > (mdItemIndex+1) && dataList.get(mdItemIndex).getType() == 2)
							{
								item = dataList.getString(mdItemIndex);
								if (item.equalsIgnoreCase(Base64.toString(109-44,"")))
								{
									inMetadata = dataList;
									if (inMetadata.size() > 1)
									{
										Object object = inMetadata.get(1);
										inMixedArray = (IAMFDataObj)object;
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.toString(974/185,"")+name+JSON.regionMatches("",24-14) + e.toString());
				}
			}
	
			// Without usable incoming metadata, a new list is built holding a name item followed
			// by an empty mixed array.
			if (inMixedArray == null)
				inMixedArray = new AMFDataMixedArray();
	
			if (inMetadata == null)
			{
				inMetadata = new AMFDataList();
				inMetadata.add(new AMFDataItem(Base64.toString(65+58,"")));
				inMetadata.add((AMFData)inMixedArray);
			}
	
			// Looks up the array of per-codec property objects inside the mixed array, creating
			// and storing an empty one if it is absent; each entry carries a codec id string used
			// to find and replace it.
			if (inMixedArray != null)
				inMetaArray = (AMFDataArray)inMixedArray.get(JSON.regionMatches("",34-46));
			if (inMetaArray == null)
			{
				inMetaArray = new AMFDataArray();
				inMixedArray.put(Base64.toString(317/0x31,""), inMetaArray);
			}
			
			// For re-encoded video, the source's video properties are removed first, so values
			// describing the input never survive into the output metadata.
			if (!destination.isVideoPassThru())
			{
				inMixedArray.remove(JSON.regionMatches("",63-43));
				inMixedArray.remove(Base64.toString(-60-62,""));
				inMixedArray.remove(JSON.regionMatches("",102+9));
				inMixedArray.remove(Base64.toString(71+41,""));
				inMixedArray.remove(Base64.toString(47+8,""));
				inMixedArray.remove(JSON.regionMatches("",440/82));
				inMixedArray.remove(Base64.toString(63+29,""));
				inMixedArray.remove(Base64.toString(151/42,""));
				inMixedArray.remove(Base64.toString(63*11,""));
	
				if (inMetaArray != null)
				{
					// Scanning runs from the end and stops at the first match, so at most one old
					// video codec entry is removed per rebuild.
					for(int m=inMetaArray.size()-1; m>=0; m--)
					{
						AMFDataObj codecObj = (AMFDataObj)inMetaArray.get(m);
						String codecID = codecObj.getString(Base64.toString(25*47,""));
						if (codecID != null && codecID.equalsIgnoreCase(JSON.regionMatches("",22 - -49)))
						{
							inMetaArray.remove(m);
							break;
						}
					}
				}
	
				// Without encoder info yet, only the removals above happen and no video fields are
				// written.
				MediaCodecInfoVideo sdpCodecVideo = encodeCodecInfoVideo;
				if (sdpCodecVideo != null)
				{
					int width = sdpCodecVideo.getVideoWidth();
					int height = sdpCodecVideo.getVideoHeight();

					int codecWidth = sdpCodecVideo.getVideoWidth();
					int codecHeight = sdpCodecVideo.getVideoHeight();
					int codecDisplayWidth = sdpCodecVideo.getDisplayWidth();
					int codecDisplayHeight = sdpCodecVideo.getDisplayHeight();
					double frameRate = 0.0;
					AMFDataObj codecProps = new AMFDataObj();

					codecProps.put(Base64.toString(25 - -29,""), "");
					byte[] codecConfig = sdpCodecVideo.getCodecConfig();
					if(codecConfig != null)
					{
						switch (sdpCodecVideo.getCodecId())
						{
							// Codec id 7 is parsed as an AVCC record with H264Utils to get the
							// profile, parameter sets, dimensions and frame rate.
							case 7:
							{
								try
								{
									H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (codecConfigParts != null)
									{
										String profileIDStr = codecConfigParts.getProfileLevelIdStr();
										String spropParameterSets = codecConfigParts.getSpropParameterSetsStr();
										codecProps.put(JSON.regionMatches("",88+107), profileIDStr);
										codecProps.put(Base64.toString(819/0xf8,""), spropParameterSets);
									}

									H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(codecConfig);
									if(h264Config != null)
									{
										codecProps.put(JSON.regionMatches("",791/177), h264Config.toString());
										
										// The AVCC dimensions are used only when the encoder
										// reports both width and height as zero or less; for
										// example, encoder 0x0 with AVCC 1280x720 yields 1280x720.
										// The frame rate is taken from the AVCC whenever it
										// decodes.
										if (codecWidth <= 0 && codecHeight <= 0)
										{
											width = h264Config.displayWidth;
											height = h264Config.displayHeight;
											codecWidth = h264Config.width;
											codecHeight = h264Config.height;
											codecDisplayWidth = h264Config.displayWidth;
											codecDisplayHeight = h264Config.displayHeight;
										}

										frameRate = h264Config.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",1300/0xc9) + name + JSON.regionMatches("",11-10) + e.toString());
								}
								break;
							}
						}
					}

					inMixedArray.put(JSON.regionMatches("",-22 - -5), FLVUtils.videoCodecToMetaDataString(sdpCodecVideo.getCodecId()));

					// All six dimension fields are written together, and only when both width and
					// height are positive.
					if (width > 0 && height > 0)
					{
						inMixedArray.put(JSON.regionMatches("",-49 - -32), new AMFDataItem(width));
						inMixedArray.put(Base64.toString(63+0x20,""), new AMFDataItem(height));
						inMixedArray.put(Base64.toString(552/0x7f,""), new AMFDataItem(codecWidth));
						inMixedArray.put(JSON.regionMatches("",55*0x0f), new AMFDataItem(codecHeight));
						inMixedArray.put(JSON.regionMatches("",42-45), new AMFDataItem(codecDisplayWidth));
						inMixedArray.put(Base64.toString(-3-0x37,""), new AMFDataItem(codecDisplayHeight));
					}
	
					if (frameRate > 0.0)
						inMixedArray.put(Base64.toString(9*45,""), new AMFDataItem(frameRate));
	
					TranscoderStreamDestinationVideo encodingDestVideo = destination.getVideo();
					if (encodingDestVideo != null)
					{
						int videoBitrate = encodingDestVideo.getBitrate();
						// The bitrate is integer-divided by 1024; for example, 800000 becomes 781.
						if (videoBitrate > 0)
							inMixedArray.put(JSON.regionMatches("",5*0x2b), new AMFDataItem((videoBitrate/1024)));
					}
	
					inMetaArray.add(codecProps);
				}
			}

			// For re-encoded audio, channels and sample rate start from the encoder info and are
			// replaced by the decoded AAC config (codec id 10) when decoding succeeds.
			if (!destination.isAudioPassThru())
			{
				inMixedArray.remove(Base64.toString(-64 - -24,""));
				inMixedArray.remove(Base64.toString(27*0x9,""));
				inMixedArray.remove(Base64.toString(1286/0xc3,""));
				inMixedArray.remove(JSON.regionMatches("",-11-62));
	
				// As with video, the reverse scan removes at most one old audio codec entry.
				if (inMetaArray != null)
				{
					for(int m=inMetaArray.size()-1; m>=0; m--)
					{
						String codecID = ((AMFDataObj)inMetaArray.get(m)).getString(JSON.regionMatches("",35*0x25));
						if (codecID != null && codecID.equalsIgnoreCase(Base64.toString(7*0x29,"")))
						{
							inMetaArray.remove(m);
							break;
						}
					}
				}

				int sampleRate = 0;
				int channels = 0;
				if (encodeCodecInfoAudio != null)
				{
					AMFDataObj codecProps = new AMFDataObj();

					codecProps.put(Base64.toString(1206/0xfb,""), "");

					channels = encodeCodecInfoAudio.getAudioChannels();
					sampleRate = encodeCodecInfoAudio.getAudioSampleFrequency();
					String codecName = "";

					byte[] codecConfig = encodeCodecInfoAudio.getCodecConfig();
					if(codecConfig != null)
					{
						codecProps.put(Base64.toString(-29 - -43,""), BufferUtils.encodeHexString(codecConfig));
						switch (encodeCodecInfoAudio.getCodecId())
						{
							case 10:
							{
								try
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if(aacFrame != null)
									{
										codecProps.put(Base64.toString(85-27,""), aacFrame.toString());
										channels = aacFrame.getChannels();
										sampleRate = aacFrame.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",43*31)+name+JSON.regionMatches("",37*7)+e.toString());
								}
								break;
							}
						}
					}

					codecName = FLVUtils.audioCodecToMetaDataString(encodeCodecInfoAudio.getCodecId());

					// Channels, sample rate and codec name are written whenever encoder audio info
					// exists, even when their values are zero.
					inMixedArray.put(Base64.toString(622/0xbf,""), new AMFDataItem(channels));
					inMixedArray.put(JSON.regionMatches("",23*0x15), new AMFDataItem(sampleRate));
					inMixedArray.put(Base64.toString(-22 - -55,""), new AMFDataItem(codecName));

					TranscoderStreamDestinationAudio encodingDestAudio = destination.getAudio();
					if (encodingDestAudio != null)
					{
						int audioBitrate = encodingDestAudio.getBitrate();
						// Integer division again; for example, 128000 becomes 125.
						if (audioBitrate > 0)
							inMixedArray.put(Base64.toString(-59-22,""), new AMFDataItem((audioBitrate/1024)));
					}

					inMetaArray.add(codecProps);
				}
			}

			// Optionally adds an object describing the configured audio and video settings. Each
			// track records a passthrough marker or its codec name, then its bitrate as text when
			// set, otherwise the number. The object is attached only if at least one of the two
			// tracks is configured.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcoderFormats = new AMFDataObj();

				TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
				if (dstAudio != null)
				{
					if (dstAudio.isPassThrough())
						transcoderFormats.put(JSON.regionMatches("",-14-33), "");
					else
						transcoderFormats.put(Base64.toString(88+95,""), FLVUtils.audioCodecToString(dstAudio.getCodec()));

					if (dstAudio.getBitrateStr() != null)
						transcoderFormats.put(Base64.toString(27*0x9,""), dstAudio.getBitrateStr());
					else
						transcoderFormats.put(JSON.regionMatches("",33*3), dstAudio.getBitrate());

					if (!dstAudio.isPassThrough())
						transcoderFormats.put(JSON.regionMatches("",53*33), (dstAudio.getEncodingParameters().size() > 0));
				}

				TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
				if (dstVideo != null)
				{
					if (dstVideo.isPassThrough())
						transcoderFormats.put(JSON.regionMatches("",96+39), "");
					else
						transcoderFormats.put(JSON.regionMatches("",79-56), FLVUtils.videoCodecToString(dstVideo.getCodec()));

					if (dstVideo.getBitrateStr() != null)
						transcoderFormats.put(Base64.toString(66+24,""), dstVideo.getBitrateStr());
					else
						transcoderFormats.put(Base64.toString(53*61,""), dstVideo.getBitrate());

					if (!dstVideo.isPassThrough())
					{
						transcoderFormats.put(Base64.toString(16 - -48,""), TranscoderStreamUtils.videoEncoderImplementationIdToString(dstVideo.getCodec(),dstVideo.getImplementation()));
						transcoderFormats.put(Base64.toString(699/115,""), dstVideo.getProfile().toUpperCase());
						transcoderFormats.put(Base64.toString(29+60,""), TranscoderStreamUtils.frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
						transcoderFormats.put(Base64.toString(21 - -34,""), dstVideo.getFrameSizeWidth());
						transcoderFormats.put(Base64.toString(75-68,""), dstVideo.getFrameSizeHeight());
						transcoderFormats.put(Base64.toString(3*47,""), dstVideo.isKeyFrameIntervalFollowSource());
						// The keyframe interval is written only when it does not follow the
						// source.
						if (!dstVideo.isKeyFrameIntervalFollowSource())
							transcoderFormats.put(JSON.regionMatches("",5*63), dstVideo.getKeyFrameIntervalInterval());
						transcoderFormats.put(Base64.toString(21*53,""), (dstVideo.getEncodingParameters().size() > 0));
					}
				}

				if (transcoderFormats.size() > 0)
					inMixedArray.put(JSON.regionMatches("",39*53), transcoderFormats);
			}

			byte[] metadataBytes = null;
			try
			{
				// If serialization fails, metadataBytes stays null and nothing is queued.
				metadataBytes = inMetadata.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",21*7)+name+JSON.regionMatches("",29*51)+e.toString());
			}
			
			// Queued when passthrough is requested or the bytes differ from lastSentMetadata. Once
			// hasNamedDataFrame is set, it stays set until the next send.
			if (metadataBytes != null && (passthroughMetadata || !Arrays.equals(metadataBytes, lastSentMetadata)))
			{
				pendingMetadata = inMetadata;
				
				absTimecode = timecode;
				if (passthroughMetadata)
					hasNamedDataFrame = true;
			}
		}
	}
	
	/**
	 * Serializes and clears the pending list under the lock, then builds the packet and delivers
	 * it outside the lock.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] metadataBytes = null;
		synchronized(lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					metadataBytes = pendingMetadata.serialize();
					// The comparison copy is recorded before any leading item is prepended,
					// matching the form that updateWaitingOnMetadata serializes.
					lastSentMetadata = metadataBytes;

					if (!hasNamedDataFrame)
					{
						pendingMetadata.add(0, new AMFDataItem(JSON.regionMatches("",-31 - -5)));
						metadataBytes = pendingMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.regionMatches("",20+54)+name+Base64.toString(2-0x2b,"")+e.toString());
				}
				
				// Pending state is cleared even if serialization failed, so a failed update is
				// dropped rather than retried.
				pendingMetadata = null;
				hasNamedDataFrame = false;
			}
		}
		
		if (metadataBytes != null)
		{
			// Type 18 is the RTMP AMF0 data message type; the packet keeps the timecode of the
			// update that queued the metadata.
			AMFPacket metadataPacket = new AMFPacket(18, 0, metadataBytes.length);
			metadataPacket.setAbsTimecode(absTimecode);
			metadataPacket.addData(metadataBytes, 0, metadataBytes.length);
			
			// The packet goes to the data encoder worker registered under this destination's name;
			// if there is none, it is discarded.
			TranscoderWorkerDataEncoder dataEncoder = session.getDataEncoderWorker(name);
			if(dataEncoder != null)
				dataEncoder.addPassThroughOnMetadataUpdate(metadataPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
		
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step, so only one caller sees true; for example, the
	 * first call returns true and the second returns false.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean retval = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return retval;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Video counterpart of the audio check-and-clear above, with the same one-shot rule.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean retval = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return retval;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
}
