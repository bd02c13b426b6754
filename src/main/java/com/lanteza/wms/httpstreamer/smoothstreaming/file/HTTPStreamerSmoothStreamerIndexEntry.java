/*
 * Represents one audio or video track of a Smooth Streaming index, identified by stream name,
 * extension and bitrate, and wraps the media reader that serves its fragments. open builds a
 * disconnected media stream, obtains a reader for a container type derived from the extension,
 * configures and opens it, and then publishes it to the fields under mediaReaderLock.
 * getAudioFragment and getVideoFragment read through that reader under the same lock, and close
 * releases it. Until open succeeds, or after close, fragment requests return null. The remaining
 * members carry per-entry metadata set by the index builders.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	/**
	 * Track flags passed to the reader in open; open clears both when no reader is obtained.
	 */
	protected boolean isVideo=false;;
	protected boolean isAudio=false;;
	protected String streamName=null;
	protected String streamExt=null;
	protected String bitrate=null;
	protected String playlistBitrate=null;
	protected int entryBitrateAudio=0;
	protected int entryBitrateVideo=0;
	protected int entryBitrateTotal=0;
	/**
	 * Defaults to 9, the rendition type the playlist index treats as video; the playlist builder
	 * overwrites it with each rendition's type.
	 */
	protected int entryType=9;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Null until set through setVideoFrags or setAudioFrags; nothing in this class fills them.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream=null;
	/**
	 * baseReader and mediaReader end up referring to the same object once open succeeds; both are
	 * written and cleared only while holding mediaReaderLock.
	 */
	protected IMediaReader baseReader=null;
	protected IMediaReaderSmoothStreamer mediaReader=null;
	/**
	 * Guards both reader fields so fragment reads cannot run at the same time as close or the
	 * publishing step of open.
	 */
	protected Object mediaReaderLock=new Object();
	protected int index=0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex=null;
	protected long playStart = 0;
	/**
	 * Stays -1 until an index builder copies a duration from the index or a rendition.
	 */
	protected long playDuration = -1;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName=streamName;
		this.streamExt=streamExt;
		this.bitrate=bitrate;
	}

	/**
	 * True only when this entry's name and extension are non-null and equal to the other entry's;
	 * bitrate and track flags are ignored, so the audio and video entries of one file count as the
	 * same file.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry fsse)
	{
		if (streamName==null)
			return false;
		
		if (streamExt==null)
			return false;
		
		if (streamName.equals(fsse.streamName) && streamExt.equals(fsse.streamExt))
		{
			return true;
		}
		return false;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}
	
	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Clears both reader fields even when the reader's own close throws, because that exception is
	 * swallowed; afterwards isOpen is false and the fragment getters return null.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader!=null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{}
				}
				baseReader=null;
				mediaReader=null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.regionMatches("", 5 * 7)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under the lock so the answer reflects any open or close that has already finished.
	 */
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			return (mediaReader!=null);
		}
	}
	
	/**
	 * Each call builds a new stream and reader; majorVersion and minorVersion are passed to the
	 * reader before it is initialized.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
			String streamName=getStreamName();
			String streamExt=getStreamExt();

			MediaStreamMap streams=appInstance.getStreams();
			// The disconnected stream is named after this entry and bound to the HTTP session, and
			// the factory call below reaches the application instance and virtual host through it.
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);

			// The entry's extension with a fixed suffix appended selects the reader implementation
			// from the virtual host's reader list.
			String containerType=this.streamExt+Base64.toString(67 + 55, "");
			// These locals shadow the fields, so the reader stays invisible to other threads until
			// it has been initialized and opened.
			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer mediaReader=null;
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), containerType);
			// A reader of any other type is dropped, which leaves the entry closed.
			if(baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String bypassStorageDir = appInstance.getStreamStoragePath();
				mediaReader=(IMediaReaderSmoothStreamer)baseReader;
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				// init must come before open; indexEntry then hands this entry to the reader, and
				// fragment calls later pass it back.
				mediaReader.init(appInstance, stream, containerType, bypassStorageDir, streamName);
				mediaReader.open(bypassStorageDir, streamName);
				mediaReader.indexEntry(this);
				synchronized (mediaReaderLock)
				{
					this.baseReader=baseReader;
					this.mediaReader=mediaReader;
				}
			}

			// without a reader this entry carries neither video nor audio
			boolean hasReader = false;
			synchronized(mediaReaderLock)
			{
				hasReader = (this.mediaReader != null);
			}
			
			if (!hasReader)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			// An exception anywhere above lands here: the reader fields keep their values from
			// before the call, and because the flag-clearing step is skipped, isVideo and isAudio
			// also keep their earlier values.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.toString(99 - 11, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the first fragment, with the same buffer and offset but a length 8 shorter, so
	 * its last 8 bytes and any later fragments are dropped. Example: a first fragment at offset 20
	 * with length 100 becomes offset 20, length 92. An empty list, or a first fragment of 8 bytes
	 * or fewer, yields an empty list rather than null.
	 */
	private final PacketFragmentList stripHeader(PacketFragmentList pl)
	{
		PacketFragmentList ret = new PacketFragmentList();
		
		List<IPacketFragment> fragments=pl.getFragments();
		if (fragments.size()>0)
		{
			IPacketFragment fragment=fragments.get(0);
			if (fragment.getLen()>8)
				ret.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()-8));
		}
		
		return ret;
	}
	
	/**
	 * The reader call runs under the lock so it cannot overlap close; with no reader the result is
	 * null. For manifest requests a non-null result is cut down by stripHeader, which runs outside
	 * the lock.
	 */
	public PacketFragmentList getAudioFragment(long fragmentTime, boolean isManifestRequest)
	{
		PacketFragmentList packetFragments = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				packetFragments = mediaReader.getAudioFragment(this, fragmentTime);
		}
		
		if (packetFragments != null && isManifestRequest)
		{
			return stripHeader(packetFragments);
		}
		return packetFragments;
	}

	/**
	 * Same locking and manifest handling as getAudioFragment, applied to video fragments.
	 */
	public PacketFragmentList getVideoFragment(long fragmentTime, boolean isManifestRequest)
	{
		PacketFragmentList packetFragments = null;
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				packetFragments = mediaReader.getVideoFragment(this, fragmentTime);
		}
		
		if (packetFragments != null && isManifestRequest)
		{
			return stripHeader(packetFragments);
		}
		return packetFragments;
	}
	

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		// An empty string is stored as null, so callers need to test only for null.
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}
}
