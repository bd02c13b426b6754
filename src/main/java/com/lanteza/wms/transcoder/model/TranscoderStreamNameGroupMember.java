/*
 * Works out, for one named destination, the codec, bitrate and frame size to publish in a media
 * list rendition, and reports what is still unknown. checkRediness looks the destination up by
 * name in the TranscoderStream and in the live transcoder's session, and does nothing while either
 * is absent. Otherwise it fills mediaListRendition from the source, from session codec info or
 * from configured values, and raises flags on a caller's TranscoderStreamNameGroupRediness. Once
 * nothing is missing, isAllReady latches. getAudioCodec and geVideoCodec use the same lookups to
 * report a single codec id.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember {
	
	/**
	 * Guards name, isAllReady and the rendition getter; setLock lets an owner swap in its own
	 * monitor so several objects synchronize on one lock.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * These flags gate the audio and video parts of getAudioCodec, geVideoCodec and checkRediness;
	 * when one is false that media type is skipped and raises no missing flag.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Latches true once a check finds nothing missing; checkRediness then returns at once, so the
	 * rendition is not touched again.
	 */
	protected boolean isAllReady = false;
	
	public Object getLock() {
		return lock;
	}

	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * Returns the destination's configured audio codec, or the session's source audio codec when
	 * the configured one is -1; returns -1 when audio is off, either lookup by name fails, or the
	 * destination has no audio part.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream) {
		int nAudioCodecId = -1;
		
		if(isAudio)
		{
			TranscoderStreamDestination transcodeStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			
			if (transcodeStreamDestination == null || transcoderSessionDestination==null)
			{
				// nothing to do, we're waiting for the source and destination details to initialize
			}
			else
			{
				TranscoderStreamDestinationAudio transcodeStreamDestinationAudio = transcodeStreamDestination.getAudio();				
				if(transcodeStreamDestinationAudio != null)
				{
					nAudioCodecId = transcodeStreamDestinationAudio.getCodec();
					
					if(nAudioCodecId == -1)
					{
						nAudioCodecId = transcoderSession.getSourceAudioCodec();
					}
				}		
			}
		}		
		
		return nAudioCodecId;		
	}

	/**
	 * Same lookups as getAudioCodec for video: configured codec, falling back to the session's
	 * source video codec when it is -1, and -1 while video is off or details are not there yet.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream) {
		int nVideoCodecId = -1;
		
		if(isVideo)
		{
			TranscoderStreamDestination transcodeStreamDestination = transcoderStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
			
			if (transcodeStreamDestination == null || transcoderSessionDestination==null)
			{
				// nothing to do, we're waiting for the source and destination details to initialize
			}
			else
			{
				TranscoderStreamDestinationVideo transcodeStreamDestinationVideo = transcodeStreamDestination.getVideo();
				if(transcodeStreamDestinationVideo != null)
				{
					nVideoCodecId = transcodeStreamDestinationVideo.getCodec();
					if(nVideoCodecId == -1)
					{
						nVideoCodecId = transcoderSession.getSourceVideoCodec();
					}
				}		
			}
		}		
		
		return nVideoCodecId;
	}


	/**
	 * Flags on nameGroupRediness are only ever set, never cleared, so callers pass a fresh object
	 * per check and one object can gather the gaps of several members.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness,LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream) {
		
    	// A member already latched ready adds nothing to nameGroupRediness, so it never holds back
    	// its group.
    	synchronized(lock)
    	{
    		if(isAllReady)
    			return;
    	}
		
		TranscoderStreamDestination transcodeStreamDestination = transcoderStream.getDestination(name);
		TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);
		
		if (transcodeStreamDestination == null || transcoderSessionDestination==null)
		{
			// nothing to do, we're waiting for the source and destination details to initialize
		}
		else
		{
			// update the media list info
			String hrefStr = transcoderSessionDestination.getDstStreamExt()+""+transcoderSessionDestination.getDstStreamName();
			// The rendition name is getDstStreamExt and getDstStreamName concatenated.
			mediaListRendition.setName(hrefStr);
			
			// Despite the have prefix, each flag turns true when its value is still missing; they
			// become rediness flags after both media checks.
			boolean haveAudioBitrateInfo = false;
			boolean haveAudioCodecInfo = false;
			boolean haveVideoBitrateInfo = false;
			boolean haveVideoCodecInfo = false;
			boolean haveSizeInfo = false;
			
			// A disabled destination skips both media checks, raises no flags and can latch ready
			// with only its name set.
			if(transcodeStreamDestination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio transcodeStreamDestinationAudio = transcodeStreamDestination.getAudio();
				// Both flags stay false here, so a missing audio object does not hold back
				// readiness; the video branch below treats the same case as missing.
				if(transcodeStreamDestinationAudio == null)
				{
					// audio is enabled but we don't have an audio object
					haveAudioBitrateInfo = false;
					haveAudioCodecInfo = false;
				}
				else
				{
					int srcAudioCodecId = transcodeStreamDestinationAudio.getCodec();	
					// A -1 destination codec takes values from the source: the session's source
					// bitrate and codec, with the codecs string from the session audio codec info
					// for ids 10 and 2, or built from the bare id otherwise.
					if(srcAudioCodecId == -1)
					{
						// get values from source
						if(transcoderSession.isSourceAudioBitrateAvailable())
						{
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						}
						else
						{
							haveAudioBitrateInfo = true;
						}
						srcAudioCodecId = transcoderSession.getSourceAudioCodec();
						
						// The source codec may still be unknown, in which case only the codec flag
						// is raised.
						if(srcAudioCodecId == -1)
						{
							haveAudioCodecInfo = true;	
						}
						else
						{
							if(srcAudioCodecId == 10)
							{
								TranscoderSessionAudio transcoderSessionAudio = transcoderSession.getSessionAudio();
								MediaCodecInfoAudio codecInfoAudio = transcoderSessionAudio.getCodecInfo();
								if(codecInfoAudio != null)
								{
									mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
								}
								else
								{
									haveAudioCodecInfo = true;																	
								}								
							}
							else if(srcAudioCodecId == 2)
							{
								TranscoderSessionAudio transcoderSessionAudio = transcoderSession.getSessionAudio();
								MediaCodecInfoAudio codecInfo = transcoderSessionAudio.getCodecInfo();
								if(codecInfo != null)
								{
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								}
								else
								{
									haveAudioCodecInfo = true;																	
								}		
							}
							else
							{
								// A MediaCodecInfoAudio holding only the id yields the codecs
								// string, so no wait on session codec info is needed.
								MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(srcAudioCodecId);
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							}									
						}								
					}
					else if(srcAudioCodecId==10 || srcAudioCodecId==9)
					{
						// get values from destination we will know when its ready
						int nAudioBitRate = transcodeStreamDestinationAudio.getBitrate();
						// Configured codec 10 or 9: bitrate from the destination settings, where 0
						// or below counts as missing, and the codecs string from this member's
						// encoder in the session audio, found by name, which may not exist yet.
						if(nAudioBitRate > 0)
						{
							mediaListRendition.setBitrateAudio(nAudioBitRate);
						}
						else
						{
							haveAudioBitrateInfo = true;										
						}
						
						MediaCodecInfoAudio codecInfoAudio = null;
						TranscoderSessionAudioEncode transcoderSessionAudioEncode =  transcoderSession.getSessionAudio().getEncode(name);
						if(transcoderSessionAudioEncode != null)
						{
							codecInfoAudio = transcoderSessionAudioEncode.getCodecInfo();
							
						}
						if(codecInfoAudio != null)
						{
							mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
						}
						else
						{
							haveAudioCodecInfo = true;
						}												
					}
					else
					{
						// get values from user 
						int nAudioBitRate = transcodeStreamDestinationAudio.getBitrate();
						// Any other configured codec: the string is built from the bare id, so
						// only the bitrate can be missing.
						if(nAudioBitRate > 0)
						{
							mediaListRendition.setBitrateAudio(nAudioBitRate);
						}
						else
						{
							haveAudioBitrateInfo = true;										
						}
						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(srcAudioCodecId);
						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
					}												
				}
			}
			// Video follows the same three-way choice; size is set only from real codec info
			// (source id 7, or the encoder for 7 and 8), and the bare-id branches set no size and
			// raise no size flag.
			if(transcodeStreamDestination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo transcodeStreamDestinationVideo = transcodeStreamDestination.getVideo();
				// Unlike audio, a missing video object raises all three video flags, so the member
				// waits until the destination's video part appears.
				if(transcodeStreamDestinationVideo == null)
				{
					// video is enabled but we don't have a video object yet
					haveVideoBitrateInfo = true;
					haveVideoCodecInfo = true;
					haveSizeInfo = true;
				}
				else
				{
					int videoCodecId = transcodeStreamDestinationVideo.getCodec();
					if(videoCodecId == -1)
					{
						// we did passthru so get values from source
						if(transcoderSession.isSourceVideoBitrateAvailable())
						{
							mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
						}
						else
						{
							haveVideoBitrateInfo = true;
						}
						videoCodecId = transcoderSession.getSourceVideoCodec();
						// Unknown source codec leaves codec and size missing; the bitrate was
						// judged separately above.
						if(videoCodecId == -1)
						{
							haveVideoCodecInfo = true;
							haveSizeInfo = true;
						}
						else
						{
							if(videoCodecId == 7)
							{
								TranscoderSessionVideo transcoderSessionVideo = transcoderSession.getSessionVideo();
								MediaCodecInfoVideo codecInfoVideo = transcoderSessionVideo.getCodecInfo();
								if(codecInfoVideo != null)
								{
									mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
									mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
								}
								else
								{
									// waiting on the codec info
									haveVideoCodecInfo = true;
									haveSizeInfo = true;
								}
							}
							else
							{
								MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(videoCodecId);
								mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
							}									
						}									
					}				
					else if(videoCodecId==7 || videoCodecId==8)
					{
						// Configured codec 7 or 8: width and height come from the display size in
						// this member's encoder codec info.
						int videoBitRate = transcodeStreamDestinationVideo.getBitrate();
						if(videoBitRate > 0)
						{
							mediaListRendition.setBitrateVideo(videoBitRate);
						}
						else
						{
							haveVideoBitrateInfo = true;
						}
						
						MediaCodecInfoVideo codecInfoVideo = null;
						TranscoderSessionVideoEncode transcoderSessionVideoEncode = transcoderSession.getSessionVideo().getEncode(name);
						if(transcoderSessionVideoEncode != null)
						{
							codecInfoVideo = transcoderSessionVideoEncode.getCodecInfo();
						}
									
						if(codecInfoVideo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
							mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
						}
						else
						{
							haveVideoCodecInfo = true;
							haveSizeInfo = true;
						}
					}
					else
					{
						// get values from user 
						int videoBitRate = transcodeStreamDestinationVideo.getBitrate();
						if(videoBitRate > 0)
						{
							mediaListRendition.setBitrateVideo(videoBitRate);
						}
						else
						{
							haveVideoBitrateInfo = true;
						}
						
						MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
						codecInfoVideo.setCodecId(videoCodecId);
						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
					}															
				}
			}			
			
			// Audio and video bitrate share one flag, while codec ids and size have their own.
			if(haveAudioBitrateInfo==true || haveVideoBitrateInfo==true)
			{
				nameGroupRediness.bitrateMissing= true;
			}
			if(haveAudioCodecInfo == true)
			{
				// wait until we know the audio codec info before publishing the playlist
				nameGroupRediness.audioCodecIdMissing = true;
			}
			if(haveVideoCodecInfo == true)
			{
				// wait until we know the video codec info before publishing the playlist
				nameGroupRediness.videoCodecIdMissing = true;
			}
			if(haveSizeInfo == true)
			{
				nameGroupRediness.sizeMissing = true;
			}
	    	
			// Example: audio bitrate and codec set, video bitrate set, but no encoder codec info
			// yet: video codec and size flags are true, nothing latches, and the next check
			// retries.
			synchronized(lock)
			{		        
	    		if(haveAudioBitrateInfo==false && 
	    			haveAudioCodecInfo==false && 
	    			haveVideoBitrateInfo==false && 
	    			haveVideoCodecInfo==false &&
	    			haveSizeInfo==false)
	    		{
					isAllReady = true; 	    			
	    		}
			}
		}
		
	}

	
	/**
	 * Replaces each occurrence of a token from a Base64.toString call in the name with bitrateStr;
	 * if getName() returns null, a prefix from a JSON.regionMatches call is put before the field
	 * instead.
	 */
	public String getName(String bitrateStr)
	{
		String nameStr = getName();
		if(nameStr == null)
			nameStr = JSON.regionMatches("", 379 / 99)+name;

		return nameStr.replace(Base64.toString(90 - 76, ""), bitrateStr);
	}
	
	public String getName() {
		synchronized(lock)
		{
			return name;
		}		
	}
	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	
	/**
	 * Returns the live rendition object itself, so callers see later updates made by
	 * checkRediness.
	 */
	public MediaListRendition getMediaListRendition() {
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}



}
