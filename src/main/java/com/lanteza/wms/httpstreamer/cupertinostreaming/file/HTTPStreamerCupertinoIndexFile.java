/*
 * Prepares a stored media file for Cupertino chunked delivery. init wraps the session in a
 * disconnected stream and reads the key settings. open builds a file reader that must implement
 * IMediaReaderCupertino. indexFile has that reader index the file and then attaches encryption
 * info to every index item, and fillChunk fills and optionally encrypts each chunk through the
 * reader, which close releases; readerLock guards the reader shared by all these calls. open needs
 * the stream built in init, and fillChunk uses the encryption info that indexFile put on each
 * item.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open when the created reader implements this interface; it stays null otherwise,
	 * and then indexFile and fillChunk skip the reader call.
	 */
	private IMediaReaderCupertino cupertinoReader = null;
	/**
	 * Guards every read and write of cupertinoReader, so close cannot null the reader while a
	 * chunk is being filled or the file is indexed.
	 */
	private Object readerLock = new Object();
	
	private String keyUrlPrefix = null;
	private String keyFileBase = null;
	
	/**
	 * Two pairs of ID3 frame sets are kept: one pair for audio-only chunks and one for other
	 * chunks. fillChunk and getID3Bitrate pick the pair with the isAudio flag.
	 */
	private ID3Frames headerFrames = new ID3Frames();
	private ID3Frames footerFrames = new ID3Frames();
	private ID3Frames headerAudioFrames = new ID3Frames();
	private ID3Frames footerAudioFrames = new ID3Frames();

	/**
	 * When true, the application module decides the keys, in place of the key URL prefix or the
	 * stored key lookup used by indexFile.
	 */
	private boolean modEncryptionEnabled = false;
	private String requestUri = null;
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem streamerItem, LiveStreamPacketizerCupertinoChunk streamerChunkItem, boolean isAudio) 
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, streamerItem, streamerChunkItem, isAudio);

		// The chosen frames go to the reader, which writes them into the chunk.
		ID3Frames header = isAudio ? headerAudioFrames : headerFrames;
		ID3Frames footer = isAudio ? footerAudioFrames : footerFrames;
		
        CupertinoEncInfo encInfo = streamerItem.getEncInfo();    
        ICupertinoEncryptor encryptor = null;
		
		// A new encryptor is created and initialised for each chunk from that item's info, because
		// init takes the chunk index and stream mode. It is closed again once the chunk is filled.
		if (encInfo != null)
		{
			// Mode 3 tells the module this is the per-chunk call made during filling, so it can
			// still change encInfo before the encryptor is built from it.
			if (modEncryptionEnabled)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, streamerChunkItem.getChunkIndex(), 3);

	        encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);        
	    	encryptor.init(encInfo, streamerChunkItem.getChunkIndex(), streamerChunkItem.getStreamMode());
		}
		
		// If the reader was never opened or is already closed, the chunk is not filled, but the
		// listener and encryption steps below still run.
		synchronized(readerLock)
		{			
			if (cupertinoReader != null)
				cupertinoReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, streamerItem, streamerChunkItem, isAudio, header, footer, encryptor);
		}
		
        // Some encryptors work on the whole finished chunk rather than during the reader's fill,
        // so they run here after the reader has written all data.
        if (encryptor != null && encryptor.isChunkEncryptor())
        	LiveStreamPacketizerCupertinoUtils.encryptChunk(streamerChunkItem, encryptor);

        if (encryptor != null)
        	encryptor.close();
        
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, streamerItem, streamerChunkItem, isAudio);
	}
	
	@Override
	public void init(IHTTPStreamerApplicationContext httpContext, IHTTPStreamerSession httpSession, String httpUri, String fileExt, String fileName, long offset, long duration,
			TimedTextRequest timedTextRequest)
	{
		super.init(httpContext, httpSession, httpUri, fileExt, fileName, offset, duration, timedTextRequest);

		MediaStreamMap streamMap = appInstance.getStreams();
		
		// create a wrapper around the HTTPStreamerSession object so we can use the HTTPStreamer to read the file and send media data back
		// HTTP Cupertino packets
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(fileName, null, fileExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpSession);

		requestUri = httpUri;
		
		WMSProperties httpProps = httpContext.getProperties();
		WMSProperties props = appInstance.getProperties();
		
		// Each setting is read first from the HTTP streamer context properties and then from the
		// application instance properties. Each read uses the value so far as its default, so an
		// instance setting overrides the context one.
		keyUrlPrefix = httpProps.getPropertyStr(JSON.regionMatches("", 61 * 11), keyUrlPrefix);  
		keyUrlPrefix = props.getPropertyStr(JSON.regionMatches("", 47 * 7), keyUrlPrefix);  

		keyFileBase = httpProps.getPropertyStr(Base64.toString(-7 - -6, ""), keyFileBase);
		keyFileBase = props.getPropertyStr(Base64.toString(127 - 123, ""), keyFileBase);

		modEncryptionEnabled = httpProps.getPropertyBoolean(Base64.toString(88 + 69, ""), modEncryptionEnabled);
		modEncryptionEnabled = props.getPropertyBoolean(Base64.toString(43 * 59, ""), modEncryptionEnabled);
	}
	
	public void indexFile(IHTTPStreamerSession session)
	{
		synchronized(readerLock)
		{			
			if (cupertinoReader != null)
				cupertinoReader.indexFile(this);
		}
		
		// Used only in the log lines below.
		String fullStreamName = appInstance.getApplication().getName()+""+this.appInstance.getName()+""+streamName;

		// There are three ways to get the file-level key, tried in order: the module callback
		// (mode 1, chunk index -1), then a key from the streamer context when a key URL prefix is
		// set, and then the stored per-stream info.
		if (modEncryptionEnabled)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, encInfo, -1, 1);
			// If the module leaves encInfo invalid, this.encInfo keeps the value from an earlier
			// call, or null, and the file is unencrypted.
			if (encInfo.isValid())
			{
				encInfo.setEncMethodIfNotSet();
				this.encInfo = encInfo;	
			}
		}
		else if (keyUrlPrefix != null)
		{        
			byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, streamName);
	        if (encKey != null)
	        {   
	        	if (session != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)session, encKey);

	        	String keyUrlPrefixFixed = keyUrlPrefix;
	        	if (!keyUrlPrefixFixed.endsWith(""))
	        		keyUrlPrefixFixed += "";
	        	
	        	// The key URL is the prefix, the application and instance names, the URL-encoded
	        	// request URI, and a fixed suffix.
	        	String encUrl = keyUrlPrefixFixed+this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+HTTPStreamerUtils.urlEncode(requestUri)+Base64.toString(93 - 44, "");
	        				  
	        	this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
	        	// Marks this key as built by the server from the streamer context, not supplied by
	        	// the module or the stored info.
	        	this.encInfo.setInternal(true);
	        }
		}
		else
		{
			this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, streamName); 
		}

		if (encInfo != null) 
		{
	        if (encInfo.getEncKey() != null && encInfo.getEncUrl() != null)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 44 + 56)+fullStreamName+JSON.regionMatches("", 13 + 98)+encInfo.getEncKey().substring(28)+JSON.regionMatches("", 5 * 43)+encInfo.getEncUrl());	        		
	        }
	        else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 11 - 4)+fullStreamName+Base64.toString(9 - 3, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));	        		
	        }
		}

		// Pre-incremented in the loop, so the first item is reported to the module as chunk 1,
		// matching the file-level call's -1.
		long chunkId = 0;
		
		// Carries forward: each item gets the most recent valid info that differed from the one
		// before. For example, if the module changes the key only at item 3, items 1 and 2 get the
		// file key and items 3 onward get the new one.
		CupertinoEncInfo currentIndexFileEncInfo = this.encInfo;
		
		for(IHTTPStreamerCupertinoIndexItem item: items)
		{
			if (modEncryptionEnabled)
			{
				// A clone is handed to the module so its changes for one item never change
				// this.encInfo, which each later item starts from again.
				CupertinoEncInfo indexEncInfo = null;
				if (this.encInfo == null)
					indexEncInfo = new CupertinoEncInfo();
				else
					indexEncInfo = this.encInfo.clone();

				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)session, this, indexEncInfo, ++chunkId, 2);
				
				if (indexEncInfo.isValid() && !indexEncInfo.equals(currentIndexFileEncInfo))
				{
					indexEncInfo.setEncMethodIfNotSet();
					currentIndexFileEncInfo = indexEncInfo;
				}
			}
			
			// Runs for every item, so with the module off all items share the file-level info,
			// which may be null.
			item.setEncInfo(currentIndexFileEncInfo);
		}
	}

	@Override
	public void close()
	{
		// The parent is closed first. Errors from the reader's close are caught and logged, not
		// thrown.
		super.close();
		
		try
		{
			synchronized(readerLock)
			{			
				if (cupertinoReader != null)
					cupertinoReader.close();
	
				cupertinoReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.toString(102 + 107, "")+e.toString());
		}
	}
	
	// open the media reader
	@Override
	public void open()
	{
		super.open();
		
		synchronized(readerLock)
		{
			// This calls this class's close, which takes readerLock again; Java monitors are
			// reentrant, so holding the lock here does not deadlock.
			if (cupertinoReader != null)
				close();
	
			cupertinoReader = null;
		}
		
		try
		{
			// create the file reader
			String readerName = streamExt + JSON.regionMatches("", 9 * 39);
			// The reader type is chosen from the file extension plus a fixed suffix. If the
			// factory returns null, no reader is set and the stream cannot be indexed or filled.
			IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerName);
			if (reader != null)
			{
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				reader.init(appInstance, stream, readerName, streamStoragePath, streamName);
				reader.open(streamStoragePath, streamName);

				// A reader that cannot build Cupertino chunks is closed right away and logged, so
				// cupertinoReader stays null.
				if (reader instanceof IMediaReaderCupertino)
				{
					synchronized(readerLock)
					{
						this.cupertinoReader = (IMediaReaderCupertino)reader;
					}
				}
				else
				{
					reader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.regionMatches("", 97 + 103)+streamExt+""+streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(JSON.regionMatches("", 27 + 53)+e.toString());
		}
	}
	
	@Override
	public int getID3Bitrate(boolean isAudio)
	{
		int id3Bitrate = 0;
        ID3Frames header = isAudio ? headerAudioFrames : headerFrames;
        ID3Frames footer = isAudio ? footerAudioFrames : footerFrames;

		// Size in bytes times 8 times 1000, divided by the chunk duration target, gives bits per
		// second when the target is in milliseconds. For example, a 1000-byte header with a target
		// of 10000 gives 800. Long arithmetic keeps the product from overflowing before the
		// division. If the target is zero or less, the method returns 0.
		if (this.chunkDurationTarget > 0)
		{
			id3Bitrate += (int)(header.getSize() * 8L * 1000L / (long)this.chunkDurationTarget);
			id3Bitrate += (int)(footer.getSize() * 8L * 1000L / (long)this.chunkDurationTarget);
		}
		
		return id3Bitrate;
	}
	
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return headerFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooter()
	{
		return footerFrames;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return headerAudioFrames;
	}
	
	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return footerAudioFrames;
	}
}
