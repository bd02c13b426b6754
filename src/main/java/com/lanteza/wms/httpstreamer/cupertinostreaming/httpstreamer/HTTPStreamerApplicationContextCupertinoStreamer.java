/*
 * Holds the per-application settings for Cupertino streaming and the listeners for VOD actions.
 * init fills the settings from the application properties. Each property read uses the field's
 * current value as its fallback, so a missing key keeps the initializer default. The getters and
 * setters expose these values to callers. The notify methods each copy the listener set under its
 * lock, then call every listener outside the lock. Each one logs and swallows any exception so
 * that the remaining listeners still run. The codec string format and floating-point durations
 * fall back on EXT-X-VERSION unless they are configured explicitly.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings are only loaded from properties inside init, so values read before init returns are the
 * field initializers or whatever a setter stored.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	
	/**
	 * Used as the initial extXVersion; a property read in init can replace it.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	private boolean calculatePlaylistBitrates = true;
	
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	
	private boolean relativePlaylistPlaylists = true;
	/**
	 * Besides its own getter, this value decides getCodecStringFormatId and
	 * isFloatingPointDurations whenever their override fields are still 0.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	/**
	 * Stays null unless the property is present, so callers of getPlaylistHostDomain must handle
	 * null.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.toString(0x1DB,"");
	private String cacheControlPlaylist = Base64.toString(0x4,"");
	private String cacheControlEncKey = JSON.regionMatches("",0x24);
	private String cacheControlMediaChunk = Base64.toString(0x387,"");
	private String chunklistName = JSON.regionMatches("",0x10);
	private boolean enableOnEncKey = false;
	// 0 = derived from EXT-X-VERSION, 1 = on, -1 = off
	private int floatingPointDurationsMode = 0;
	// 0 = derived from EXT-X-VERSION
	private int codecStringFormatIdOverride = 0;
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * A HashSet, so adding the same listener twice registers it once. Every access locks on the
	 * set itself, and any new code touching it must do the same.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionNotifiers = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base init runs first, and only then are the properties read through getProperties.
		super.init(appInstance,item);

		WMSProperties props = getProperties();			
    	defaultVideoBitrate = props.getPropertyInt(JSON.regionMatches("",0x519),defaultVideoBitrate);
    	maxCalulatedVideoBitrate = props.getPropertyInt(Base64.toString(0x42,""),maxCalulatedVideoBitrate);
    	defaultAudioBitrate = props.getPropertyInt(JSON.regionMatches("",0x759),defaultAudioBitrate);
    	maxCalulatedAudioBitrate = props.getPropertyInt(JSON.regionMatches("",0x6),maxCalulatedAudioBitrate);
    	bitrateAdjustmentFactor = props.getPropertyInt(JSON.regionMatches("",0x921),bitrateAdjustmentFactor);
    	autoCreateMultibitratePlaylist = props.getPropertyBoolean(JSON.regionMatches("",0x5C),autoCreateMultibitratePlaylist);
    	useCalculatedVideoBitrate = props.getPropertyBoolean(JSON.regionMatches("",0xA05),useCalculatedVideoBitrate);
    	useCalculatedAudioBitrate = props.getPropertyBoolean(Base64.toString(0x1EF,""),useCalculatedAudioBitrate);
    	relativePlaylistPlaylists = props.getPropertyBoolean(JSON.regionMatches("",0x4),relativePlaylistPlaylists);
    	enableOnEncKey = props.getPropertyBoolean(JSON.regionMatches("",0x1D),enableOnEncKey);
    	enableDataEvents = props.getPropertyBoolean(JSON.regionMatches("",0xCC),enableDataEvents);
    	onChunkStartResetCounter = props.getPropertyBoolean(JSON.regionMatches("",0x5),onChunkStartResetCounter);
    	calculateCodecs = props.getPropertyBoolean(JSON.regionMatches("",0x4F),calculateCodecs);
    	calculateResolution = props.getPropertyBoolean(Base64.toString(0x57,""),calculateResolution);
    	playlistHostDomain = props.getPropertyStr(Base64.toString(0x5,""),playlistHostDomain);
    	playlistHostProtocol = props.getPropertyStr(Base64.toString(-0x66,""),playlistHostProtocol);
    	cacheControlPlaylist = props.getPropertyStr(Base64.toString(0x17,""),cacheControlPlaylist);
    	cacheControlEncKey = props.getPropertyStr(JSON.regionMatches("",0xB7),cacheControlEncKey);
    	cacheControlMediaChunk = props.getPropertyStr(Base64.toString(0x27,""),cacheControlMediaChunk);
    	chunklistName = props.getPropertyStr(Base64.toString(0x36,""),chunklistName);
    	extXVersion = props.getPropertyInt(Base64.toString(-0x26,""),extXVersion);
    	packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.regionMatches("",0x27),packetizeAllStreamsAsTS);

		// Derived only here, after both flags are read: video true and audio false gives true;
		// both false gives false. Setting either flag later does not recompute it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate | useCalculatedAudioBitrate;
    	
    	// The mode leaves 0 ("derived") only when this key is present. The stored boolean then
    	// maps to 1 or -1. A configured false therefore gives -1, and isFloatingPointDurations
    	// returns false even at version 3.
    	if (props.containsKey(JSON.regionMatches("",0x75)))
    	{
    		floatingPointDurationsMode = props.getPropertyBoolean(Base64.toString(0x66,""),false)?1:-1;
    	}
    	// Only when this key is present is an override stored, with a fallback of 1. A configured
    	// 0 leaves the format derived from extXVersion.
    	if (props.containsKey(JSON.regionMatches("",0x6)))
    	{
    		codecStringFormatIdOverride = props.getPropertyInt(JSON.regionMatches("",-0x52),1);
    	}
	}
	
	/**
	 * Runs under the set's lock, so it may be called while a notification is in progress; the new
	 * listener is seen from the next snapshot on.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionNotifiers)
		{
			vodActionNotifiers.add(listener);
		}
	}

	/**
	 * Returns true only if the listener was registered. A listener removed during a notification
	 * can still receive that notification's call, because the snapshot was already taken.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		synchronized(vodActionNotifiers)
		{
			return vodActionNotifiers.remove(listener);
		}	
	}
	
	/**
	 * Returns null rather than an empty list when nothing is registered, so callers can return
	 * early without allocating. The copy lets listeners add or remove themselves inside a callback
	 * without a ConcurrentModificationException, and the lock is not held while foreign code runs.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionNotifiers()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = null;
		synchronized(vodActionNotifiers)
		{
			if (vodActionNotifiers.size()>0)
				notifyList = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionNotifiers);
		}
		return notifyList;
	}
	
	/**
	 * Calls onCreate on every listener in the snapshot with the arguments unchanged. Listeners run
	 * in HashSet iteration order, not in registration order.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String filePath, String elementPath, String subPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;
		
		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onCreate(index, ctx, httpSession, filePath, elementPath, subPath);
			}
			catch(Exception e)
			{
				// The error is logged as a fixed prefix plus the exception's toString. The loop
				// then continues with the next listener, and the exception does not reach the
				// caller.
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.toString(0x8D,"")+e.toString());
			}
		}
	}

	/**
	 * Same snapshot-and-call pattern as notifyVODListenerOnCreate, but calls onInit with the same
	 * six arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String filePath, String elementPath, String subPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onInit(index, ctx, httpSession, filePath, elementPath, subPath);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("",0x6)+e.toString());
			}
		}
	}

	/**
	 * Calls onOpen on each snapshot listener; a failure in one is logged and the rest still run.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String filePath, String elementPath, String subPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onOpen(index, ctx, httpSession, filePath, elementPath, subPath);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.toString(0x3,"")+e.toString());
			}
		}
	}

	/**
	 * Calls onIndex on each snapshot listener with the index, context, session and the three path
	 * strings.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession httpSession, String filePath, String elementPath, String subPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onIndex(index, ctx, httpSession, filePath, elementPath, subPath);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.toString(0x27,"")+e.toString());
			}
		}
	}
	
	/**
	 * Forwards the chunk start for one index item to every listener, with firstPacket passed
	 * through unchanged.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean firstPacket)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onFillChunkStart(index, indexItem, chunk, firstPacket);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.toString(0xF,"")+e.toString());
			}
		}
	}

	
	/**
	 * Counterpart of notifyVODListenerOnFillChunkStart: it calls onFillChunkEnd with the same four
	 * arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean firstPacket)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onFillChunkEnd(index, indexItem, chunk, firstPacket);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.toString(0x52,"")+e.toString());
			}
		}
	}
	
	/**
	 * Unlike the other notify methods, this one reaches only listeners that also implement
	 * IHTTPStreamerCupertinoVODActionNotify2. Listeners of the plain interface are skipped without
	 * any log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean firstPacket, AMFPacket packet, ID3Frames frame)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				// The type check is inside the try, so only an exception thrown by
				// onFillChunkDataPacket itself is logged.
				if (notify instanceof IHTTPStreamerCupertinoVODActionNotify2)
					((IHTTPStreamerCupertinoVODActionNotify2)notify).onFillChunkDataPacket(index, indexItem, chunk, firstPacket, packet, frame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("",0x6)+e.toString());
			}
		}
	}

	
	
	/**
	 * Takes only the index, and calls onDestroy on every listener in the snapshot.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> notifyList = snapshotVODActionNotifiers();
		if (notifyList == null)
			return;

		for(IHTTPStreamerCupertinoVODActionNotify notify : notifyList)
		{
			try
			{
				notify.onDestroy(index);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.regionMatches("",0x4)+e.toString());
			}
		}
	}
	
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Changes only this flag; it does not affect anything derived from the properties.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	/**
	 * Does not update calculatePlaylistBitrates, which keeps the value computed in init unless
	 * setCalculatePlaylistBitrates is called.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	/**
	 * Like setUseCalculatedVideoBitrate, this leaves calculatePlaylistBitrates as it is.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value derived in init from the two calculated-bitrate flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	/**
	 * Returns the configured value, or 0 when the property is absent.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}
	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}
	
	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}
	/**
	 * Stored as given, without any range check.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Configures the EXT-X-VERSION. Defined versions are EXTXVERSION3 (3), EXTXVERSION4 (4) and EXTXVERSION5 (5). The default is 3.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * No range check is made. Changing the version also changes the results of
	 * getCodecStringFormatId and isFloatingPointDurations where their overrides are unset. Moving
	 * from 3 to 4 switches the derived codec format from 1 to 2.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	// Without an override, EXT-X-VERSION 4 and above select format 2, older versions format 1
	public int getCodecStringFormatId()
	{
		// Worked examples: override 0 with version 5 gives 2; override 0 with version 3 gives 1;
		// override 3 gives 3 at any version.
		return codecStringFormatIdOverride!=0 ? codecStringFormatIdOverride : ((extXVersion>=EXTXVERSION4) ? 2 : 1);
	}
	
	/**
	 * Worked examples: mode 0 with version 3 gives true; mode 0 with version 2 gives false; mode 1
	 * gives true and mode -1 gives false, whatever the version.
	 */
	public boolean isFloatingPointDurations()
	{
		return (floatingPointDurationsMode == 0) ? (extXVersion >= EXTXVERSION3) : (floatingPointDurationsMode>0);
	}
	
	/**
	 * There is no setter, so this value can only come from init's property read, or from its false
	 * default.
	 */
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

}
