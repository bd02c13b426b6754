/*
 * Serves stored DVR recordings over HTTP streaming in three forms: a binary bootstrap box with
 * fragment timing, an F4M XML manifest for one stream or for several bitrate renditions, and media
 * fragments built from stored DVR chunks. The playlist methods look up manifest entries in the
 * stream store, convert the request into the store's time scale, shift the entries through the
 * base class and serialize the result. convertDvrChunks turns video, audio and data chunks into
 * AMF packets, wraps them as holders and appends their blocks to a packetizer chunk. The encryptor
 * field is set up at the start of each chunk conversion and read by addEncryptedHolder. The
 * sequence field counts bootstrap builds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Player adapter whose methods lean on DvrPlayerAdapterBase for entry lookup (getEntries),
 * shifting across renditions (dvrEntriesToShiftedEntries), DVR properties and the base debug flag.
 * Each playlist or chunk request builds a fresh context from the application properties, so
 * property changes apply to the next call.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;
	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	/**
	 * Encryptor for the chunk currently being converted. convertDvrChunks resets it to null and
	 * creates a new one only when the store's application instance has encryption info for the
	 * stream, so each chunk's encryption state comes from that one call.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Counter written as the bootstrap version field. It is incremented on every buildAbstBytes
	 * call, so successive bootstraps from the same adapter instance carry increasing numbers.
	 */
	private int sequence = 0;
	
	/**
	 * Starts from the base class's debug flag and, when an application context exists, lets a
	 * boolean application property override it, with the base value as the default.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		
		if (appContext != null)
			debug = appContext.getProperties().getPropertyBoolean(JSON.regionMatches("", 514 / 126), debug);

		return debug;
	}
	
	/**
	 * Turns a packet holder into a block, wraps it in a TS holder with the same type, codec,
	 * timecode and payload length, and passes it on for optional encryption. Audio (type 8) and
	 * video (type 9) holders flagged as codec config are dropped, so config data reaches a chunk
	 * only through holders built with the config flag off. A null block from holderToRTMPBlock
	 * means nothing is added.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
	{
		SanJoseTSHolder tsHolder = null;
		// Audio branch: only non-config holders get a block; the key-frame flag is not copied for
		// audio.
		if (packetHolder.getType() == 8)
		{
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					
					addEncryptedHolder(chunk, tsHolder);
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Video branch: like audio, but the key-frame flag is carried over so addBlockToChunk
			// can count key frames.
			if (!packetHolder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
					tsHolder.setDataLen(packetHolder.getDataLen());
					if ((packetHolder.getType() == 9))
						tsHolder.setKey(packetHolder.isKey());
					
					addEncryptedHolder(chunk, tsHolder);
				}
			}
		}
		else
		{
			// Every other type, such as data type 18, is added whatever its config flag.
			byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
				tsHolder.setDataLen(packetHolder.getDataLen());
				
				addEncryptedHolder(chunk, tsHolder);
			}
		}
	}
	
	/**
	 * encrypt the holder's block if an encryptor is set and add the holder to the chunk
	 * @param chunk the chunk data
	 * @param holder the holder data
	 */
	private final void addEncryptedHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		// A null holder is ignored and nothing is added to the chunk.
		if (holder != null)
		{
			if (encryptor != null)
			{
				byte[] block = holder.getBlock();
				int offset = holder.getOffset();
				int len = holder.getLen();
				// Only the holder's offset and length range is encrypted. If encryptChunk returns
				// null the holder keeps its original block, offset and length and is added as is.
				byte[] encBlock = encryptor.encryptChunk(block, offset, len, true);
				if (encBlock != null)
				{
					holder.setBlock(encBlock);
					holder.setOffset(0);
					holder.setLen(encBlock.length);
				}
			}

			addBlockToChunk(chunk, holder);
		}
	}
	
	/**
	 * Updates the chunk's counters by holder type and appends the holder's current byte range.
	 * Type 8 counts as audio, type 9 as video (and as a key frame when flagged); type 18 and any
	 * other type add bytes without touching a counter. A null chunk leaves everything unchanged.
	 */
	private final void addBlockToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] data = holder.getBlock();
			
    		switch (holder.getType())
    		{
	    		case 8:
	    			chunk.incAudioCount();
	    			break;
	    		case 9:
	    			chunk.incVideoCount();
	    			if (holder.isKey())
	    				chunk.incVideoKeyCount();
	    			break;
	    		case 18:
	    			break;
    		}
    		
			// The block length may differ from the payload size after framing or encryption, so
			// the data size is raised by the holder's stored payload length, not by the bytes just
			// appended.
			chunk.addBlock(data, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}
	
	/**
	 * Builds bootstrap bytes for one rendition of a multi-bitrate set. It differs from
	 * getPlaylistAbst only in the flag passed to getEntries and in handing the alignment data on
	 * to buildAbstBytes. A null store, a null manifest or no matching entries give null; any
	 * exception is logged and also gives null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignmentData)
	{
		try
		{
	        if (dvrStore == null)
	        	return null;

	        if (mbrPlaylistAlignmentData != null)
	        	mbrPlaylistAlignmentData.get(dvrStore.getStreamName());

			IDvrManifest manifest = dvrStore.getManifest();
	        if (manifest == null)
	        	return null;
	        
			// get the manifest entries based on the request
	        List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest), false);
	        if(dvrEntries == null || dvrEntries.isEmpty())
	        	return null;
			
			return buildAbstBytes(appContext, dvrStore, dvrEntries, dvrStore.getStreamName(), dvrPlaylistRequest, mbrPlaylistAlignmentData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(689 / 123, ""), JSON.regionMatches("", 45 - 48), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Single-stream bootstrap: converts the request into the store's time scale, fetches the
	 * entries and builds the box without alignment data. A missing store, manifest or entries, or
	 * any exception, gives null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
        try
        {        	
			if (dvrStore == null)
				return null;
			
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return null;
			
			// get the manifest entries based on the request
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest), true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return buildAbstBytes(appContext, dvrStore, dvrEntries, dvrStore.getStreamName(), dvrPlaylistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(1085 / 160, ""), JSON.regionMatches("", 55 - -34), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
        return null;
	}
	
	/**
	 * Serializes the bootstrap box into a preallocated buffer. The entries are first shifted
	 * through the base class; if none remain it returns null, after logging details when the MBR
	 * debug option is on. It then writes the header fields, one segment run box covering every
	 * shifted entry, and one fragment run box from buildFragmentEntries. Each box starts with a
	 * size placeholder that is filled once its contents are written. Any exception during writing
	 * is logged and gives null.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> dvrEntries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignField)
	{
		boolean debug = isDebug(appContext);

		if (CollectionUtils.isEmpty(dvrEntries) || store == null)
			return null;
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);

		// Converts millisecond entry times into units of the timescale field, which is maxChunks.
		// With maxChunks 1000 the scale is 1.0, so 12,345 ms stays 12345; with maxChunks 90000 the
		// scale is 90, so 12,345 ms becomes 1,111,050.
		double scale = (((1.0 * context.maxChunks) / 1000.0));
		
		ABSTData abstData = null;
        SanJoseRandomAccessBuffer ra = null;
        long aoffset = -1;
		long aend = -1;
		
		// Later fields read start, stop and index from these shifted entries, not from the raw
		// manifest entries.
		List<DvrMbrShiftedEntry> dvrMbrEntries = dvrEntriesToShiftedEntries(appContext, store, dvrEntries, playlistRequest, mbrPlaylistAlignField);
		if (CollectionUtils.isEmpty(dvrMbrEntries))
		{
			if (isMbrDebugOnEmptyShiftedEntries(appContext))
				logDetailsWhenShiftingFails(store, dvrEntries, playlistRequest, mbrPlaylistAlignField);
			
			return null;
		}
		
		int dvrMbrEntriesSize = dvrMbrEntries.size();
		
		// The box is marked live only when both the request and the store are live.
		boolean live = playlistRequest.isLiveRequest();
		if (store != null)
			live = live && store.isLive();

		int abstBoxLen = 0;
		
		try
		{
			byte[] buf = null;
			byte[] lbuf = null; // long
			int profile = 0;

			// Exactly one segment run entry is written, so this count fixes both the size estimate
			// and the segment loop.
			int availabilitySegmentRunTableCount = 1;

			String movieId = streamName;

			String SanJoseId = Base64.toString(39 * 53, "");
			String summary = "";
			String rating = "";
			String title = "";
			String copyRight = "";

			DvrMbrShiftedEntry firstEntry = dvrMbrEntries.get(0);
			DvrMbrShiftedEntry lastEntry = dvrMbrEntries.get(dvrMbrEntriesSize-1);

			if (debug)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(55 + 86, ""), store.getContextStr(), firstEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 531 / 93), store.getContextStr(), lastEntry));
			}
			
			// The size estimate reserves a fragment slot for every shifted entry;
			// buildFragmentEntries may emit fewer, so this count covers the largest case.
			int abstCount = dvrMbrEntriesSize;

			// Adds up the byte size of each field in write order so the buffer can be allocated at
			// once. The comments name the field that each addition matches.
			abstBoxLen += 8; // box
			abstBoxLen += 4; // fullbox
			abstBoxLen += 4; // bootstrapinfo version
			abstBoxLen += 1; // profile, live, update
			abstBoxLen += 4; // timescale
			abstBoxLen += 8; // currentmedia timestamp
			abstBoxLen += 8; // smptetimecodeoffset

			abstBoxLen += SanJoseUtilities.getABSTStringLength(movieId); // movieidentifer
			abstBoxLen += 1;
			abstBoxLen += 1;
			abstBoxLen += 1;

			abstBoxLen += SanJoseUtilities.getABSTStringLength(SanJoseId);
			abstBoxLen += SanJoseUtilities.getABSTStringLength(summary);
			abstBoxLen += SanJoseUtilities.getABSTStringLength(rating);
			abstBoxLen += 1; // segment run table count
			
			abstBoxLen += 8; // segment run box
			abstBoxLen += 4; // fullbox
			abstBoxLen += 1;
			abstBoxLen += SanJoseUtilities.getABSTStringLength(title);
			abstBoxLen += 4; // segment entry count
			abstBoxLen += (availabilitySegmentRunTableCount * 8); // first segment, fragments per segment
			abstBoxLen += 1;

			abstBoxLen += 8; // fragment run box
			abstBoxLen += 4; // fullbox
			abstBoxLen += 4; // timescale
			abstBoxLen += 1;
			abstBoxLen += SanJoseUtilities.getABSTStringLength(copyRight);
			abstBoxLen += 4; // fragment entry count
			
			// Each fragment entry is a 4-byte id, an 8-byte start timestamp and a 4-byte duration,
			// hence 16 bytes each; with 30 entries this adds 480 bytes.
			abstBoxLen += (abstCount * 16); // (first fragment, first fragment timestamp, fragment duration) * abstCount
			
			ra = new SanJoseRandomAccessBuffer(abstBoxLen);

			// bootstrap box
			buf = new byte[4];
			lbuf = new byte[8];
			
			// bootstrap box tag
			long pos = ra.getFilePointer();
			ra.write(buf);
			ra.write(Base64.toString(-1 - -63, "").getBytes());
			
			// version
			BufferUtils.longToByteArray(1, buf, 0, 1);
			ra.write(buf, 0, 1);
			
			// flag
			BufferUtils.longToByteArray(0, buf, 0, 3);
			ra.write(buf, 0, 3);
		
			// bootstrap version
			BufferUtils.intToByteArray(sequence++, buf, 0, 4);
			ra.write(buf);
			
			// profile/live/update
			profile = 0;
			boolean isLive = live;
			boolean isUpdate = true;
			// Packs profile into the top two bits, the live flag as 0x20 and the update flag as
			// 0x01. With profile 0 and update always true, a live box gets 0x21 (33) and a
			// non-live box gets 0x01.
			int tag = (profile << 6) + (isLive?0x20:0) + (isUpdate?0x01:0x00);
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-62 - 63, ""), store.getContextStr(), profile, isLive, isUpdate, tag));
			
			BufferUtils.intToByteArray(tag, buf, 0, 1);
			ra.write(buf, 0, 1);
			
			// timescale
			long timeScale = context.maxChunks;
			// Only the low four bytes of the timescale go into the box.
			BufferUtils.longToByteArray(timeScale, lbuf, 0, 4);
			ra.write(lbuf, 0, 4);
			
			// currentmedia timestamp
			// lastEntry start timestamp
			long currentTime = Math.round(scale*lastEntry.start);
			BufferUtils.longToByteArray(currentTime, lbuf, 0, 8);
			ra.write(lbuf);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(580 / 92, ""), store.getContextStr(), currentTime));
			
			// smtpetimecodeoffset
			BufferUtils.longToByteArray(0, lbuf, 0, 8);
			ra.write(lbuf);
			
			// movieidentifier
			ra.write(movieId.getBytes());
			ra.write(0); // null

			ra.write(1);
			ra.write(0);
			ra.write(1);
			
			ra.write(SanJoseId.getBytes());
			ra.write(0);
			ra.write(summary.getBytes());
			ra.write(0);
			ra.write(rating.getBytes());
			ra.write(0);
			
			// segment run table count
			ra.write(1);
			
			// segment run box
			long segmentTablePos = ra.getFilePointer();
			ra.write(buf);
			ra.write(JSON.regionMatches("", 203 / 48).getBytes());
			
			// version
			BufferUtils.longToByteArray(1, buf, 0, 1);
			ra.write(buf, 0, 1);
			
			// flag
			BufferUtils.longToByteArray(isUpdate?1:0, buf, 0, 3);
			ra.write(buf, 0, 3);
			
			ra.write(1);
			ra.write(title.getBytes());
			ra.write(0);
			
			// segment entry count
			BufferUtils.longToByteArray(availabilitySegmentRunTableCount, buf, 0, 4);
			ra.write(buf);

			int entryId = 1; // id is 1 based

			// build each entry for the segment run box
			for (int segmentId = 0; segmentId < availabilitySegmentRunTableCount; segmentId++)
			{
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 1022 / 152), store.getContextStr(), segmentId, entryId, dvrMbrEntriesSize));
				
				// first segment
		        BufferUtils.longToByteArray(entryId, buf, 0, 4);
		        ra.write(buf);
		       
		        // fragments per segment
		        BufferUtils.longToByteArray(dvrMbrEntriesSize, buf, 0, 4);
		        ra.write(buf);
		        
		        entryId++;
			}
			
			// The segment run box is closed before the fragment run box starts, so its size covers
			// only its own fields.
			ra.writeAtomSize(segmentTablePos);

			// fragment run table count
			ra.write(1);
			
			// fragment run box
			long fragmentTablePos = ra.getFilePointer();
			ra.write(buf); // box length
			ra.write(JSON.regionMatches("", 10 - -47).getBytes());
			
			ra.write(1); // version		    
			
			BufferUtils.longToByteArray(isUpdate?1:0, buf, 0, 3); // flag
			ra.write(buf, 0, 3);
			
			// The fragment table uses the same timescale as the header, so the scale factor
			// applies to both.
			BufferUtils.intToByteArray(context.maxChunks, buf, 0, 4);
			ra.write(buf);
			
			ra.write(1);
			ra.write(copyRight.getBytes());
			ra.write(0);
			
			// The storage window from the context sets how far durations may drift before a new
			// fragment entry is written.
			FragmentEntries fragmentEntries = buildFragmentEntries(dvrMbrEntries, context.windowSize);
			
			int fragmentCount = fragmentEntries.entries.size();
			
			// write the fragmentcount
			BufferUtils.longToByteArray(fragmentCount, buf, 0, 4);
			ra.write(buf);

			for (FragmentEntry entry : fragmentEntries.entries)
			{
				BufferUtils.longToByteArray(entry.id, buf, 0, 4);
				ra.write(buf);
	   
				// Start and duration are scaled and rounded separately. With scale 1.0 an entry at
				// 8,000 ms lasting 4,000 ms writes 8000 and 4000; with scale 90 it writes 720000
				// and 360000.
				long startTime = Math.round(scale*entry.startTime);
				int duration = (int)Math.round(scale*entry.duration);
				
				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 834 / 212), store.getContextStr(), entry.id, entry.startTime, startTime, entry.duration, duration));
				
				BufferUtils.longToByteArray(startTime, lbuf, 0, 8);
				ra.write(lbuf);

				BufferUtils.intToByteArray(duration, buf, 0, 4);
				ra.write(buf);
			}
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(151 / 37, ""), store.getContextStr(), fragmentEntries.totalDuration));
			
			// The inner fragment box is closed first, then the outer bootstrap box, so the outer
			// size includes both nested boxes.
			ra.writeAtomSize(fragmentTablePos);
			
			// pos is the offset of the bootstrap box
			ra.writeAtomSize(pos);
			
			ra.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(18 - -43, ""), JSON.regionMatches("", 719 / 110), streamName), e);
			e.printStackTrace();
			return null;
		}
		
		if (ra != null)
		{
			abstData = new ABSTData();
			abstData.data = ra.toArray();
			
			abstData.startOffset = aoffset;
			abstData.endOffset = aend;
		}
		
		// The returned value is the full buffer content, with every size placeholder already
		// filled.
		return ra.toArray();
	}

	/**
	 * Collapses the shifted entries into fragment run entries. A new entry is written for the
	 * first input and whenever an entry's duration differs from the last written duration by more
	 * than windowSeconds. The threshold is compared directly against millisecond differences.
	 * totalDuration sums every input, including entries that were not written.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> dvrEntries, int windowSeconds)
	{
		FragmentEntries fragmentInfo = new FragmentEntries();
		
		long prevDuration = -1;
		long totalDuration = 0;
		
		for (DvrMbrShiftedEntry entry : dvrEntries)
		{
			long duration = (entry.stop - entry.start);

			totalDuration += duration;

			// With durations 4000, 4000, 4100, 6000 and a threshold of 200, only the first and the
			// fourth are written: 4100 differs from 4000 by 100, while 6000 differs by 2000.
			// prevDuration changes only when an entry is written, so small drifts can add up until
			// they cross the threshold.
			if(prevDuration == -1 || Math.abs(duration - prevDuration) > windowSeconds)
			{
				long startTime = entry.start;

				// Fragment ids are the entry's index plus one, keeping ids 1-based to match the
				// segment table's first fragment.
				FragmentEntry fragmentEntry = new FragmentEntry(entry.index + 1L, startTime, duration);
				fragmentInfo.entries.add(fragmentEntry);

				prevDuration = duration;
			}			
		}

		fragmentInfo.totalDuration = totalDuration;

		return fragmentInfo;
	}
	
	/**
	 * Builds one playable chunk from the stored video, audio and data chunks. The order is fixed:
	 * an 8-byte prefix block, a generated video config, a generated audio config, video media,
	 * audio media, then data. Returns null when the store is missing or when neither audio nor
	 * video has both a definition and data.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, int chunkId, DvrManifestEntry videoChunkDef, DvrChunk videoChunk, DvrManifestEntry audioChunkDef, DvrChunk audioChunk, DvrManifestEntry dataChunkDef, DvrChunk dataChunk, long tcOffset)
	{
		if (dvrStore == null)
			return null;
		
		boolean debug = isDebug(appContext);
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 651 / 143), JSON.regionMatches("", 401 / 117), dvrStore.getContextStr(), chunkId, videoChunkDef, audioChunkDef, dataChunkDef, tcOffset));
		
		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;
		
		if (videoChunkDef != null && videoChunk != null)
			hasVideo = true;

		if (audioChunkDef != null && audioChunk != null)
			hasAudio = true;
		
		// A data chunk alone never produces output.
		if (!hasAudio && !hasVideo)
			return null;
		
		if (dataChunkDef != null && dataChunk != null)
			hasData = true;
		
		int streamMode = 1;
		
		long startTimecode = 0;
		long stopTimecode = 0;
		
		// use the video timecodes if video is available, otherwise the audio timecodes
		if (hasVideo)
		{
			if (videoChunkDef != null)
			{
				startTimecode = videoChunkDef.getStartTimecode();
				stopTimecode = videoChunkDef.getStopTimecode();
			}
		}
		else if(hasAudio)
		{
			if (audioChunkDef != null)
			{
				startTimecode = audioChunkDef.getStartTimecode();
				stopTimecode = audioChunkDef.getStopTimecode();
			}
		}
		
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		
		// The encryptor is rebuilt on every call and initialized with this chunk id, so one
		// chunk's encryption never carries into the next.
		encryptor = null;
		SanJoseEncInfo encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(dvrStore.getAppInstance(), dvrStore.getStreamName());
		if (encInfo != null)
		{
			encryptor = new SanJoseEncryptor();
			encryptor.init(encInfo, chunkId);
		}
 
		// Duration comes from the chosen definition's timecodes, while the start timecode written
		// to the chunk has tcOffset added.
		long chunkDuration = (stopTimecode - startTimecode);

		chunk.setStartTimecode(startTimecode + tcOffset);
		
		chunk.setCacheable(false);

		chunk.setEncUrl(null);

		chunk.setEncRepeaterBytes(null);

		chunk.setStreamMode(streamMode);

		chunk.setDuration(chunkDuration);

		if (audioChunk != null)
			chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());

		if (videoChunk != null)
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

		// The first four bytes stay zero for now and later receive the chunk size; bytes 4 to 7
		// hold a fixed four-character string. This holder is added before any packet, so it is
		// always the chunk's first block.
		byte[] metaType = new byte[8];
		System.arraycopy(JSON.regionMatches("", 1002 / 206).getBytes(), 0, metaType, 4, 4);
		addEncryptedHolder(chunk, new SanJoseTSHolder(18, -1, metaType, 0, metaType.length, startTimecode + tcOffset));
		
		// create packet holders
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, tcOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if(audioChunk != null)
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, tcOffset);

		List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
		if(dataChunk != null)
			dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, tcOffset);
		
		// Only the first packet of each track is given to the config generator; the media loops
		// below start at index 1, so packet 0 is never added directly.
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			SanJosePacketHolder videoConfigHolder = generateVideoConfigHolder(startTimecode + tcOffset, videoPackets.get(0));
			if (videoConfigHolder != null)
				addPacketHolder(chunk, videoConfigHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioConfigHolder = generateAudioConfigHolder(startTimecode + tcOffset, audioPackets.get(0));
			if (audioConfigHolder != null)
				addPacketHolder(chunk, audioConfigHolder);
		}
		
		// Data packets start at index 0 because no config is generated for them.
		if (videoPackets != null && !videoPackets.isEmpty())
			for(int i=1; i<videoPackets.size(); i++)
				addPacketHolder(chunk, createPacketHolder(videoPackets.get(i), 0));
		
		if (audioPackets != null && !audioPackets.isEmpty())
			for(int i=1; i<audioPackets.size(); i++)
				addPacketHolder(chunk, createPacketHolder(audioPackets.get(i), 0));
		
		if (dataPackets != null && !dataPackets.isEmpty())
			for(int i=0; i<dataPackets.size(); i++)
				addPacketHolder(chunk, createPacketHolder(dataPackets.get(i), 0));
		
		// write the chunk size into the prefix block
		LiveStreamingSanJoseBlock block = chunk.getBlockList().get(0);
		BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		
		if(debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(27 * 7, ""), JSON.regionMatches("", -34 + 94), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
		}
		
		return chunk;
	}

	// create the video codec prefix data to be prepended at the beginning of the chunk
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket firstPacket)
	{
		SanJosePacketHolder videoConfigHolder = null;
		SanJosePacketHolder packetHolder = createPacketHolder(firstPacket, 0);
		if (packetHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
			if (videoCodecInfo != null)
			{
				byte[] codecConfig = videoCodecInfo.getCodecConfig();
				if (codecConfig != null)
				{
					// Layout: 0x17, 0x00, three zero bytes, then the config record, which starts
					// at offset 5 to match the 5-byte header that createPacketHolder strips.
					byte[] videoDataBuffer = new byte[5 + codecConfig.length];
					videoDataBuffer[0] = 0x17;
					videoDataBuffer[1] = 0x00;
					System.arraycopy(codecConfig, 0, videoDataBuffer, 5, codecConfig.length);
						
					AMFPacket configPacket = new AMFPacket(9, 0, videoDataBuffer.length);
					configPacket.setAbsTimecode(timecode);
					configPacket.addData(videoDataBuffer, 0, videoDataBuffer.length);
						
					// The holder is built with the config flag off so that addPacketHolder, which
					// drops video holders flagged as config, still adds it.
					videoConfigHolder = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);
				}
			}
		}
		
		return videoConfigHolder;
	}
	
	/**
	 * Audio counterpart for AAC (codec 10): the holder is built only when the first packet carries
	 * decoded codec info with config bytes, and it too has the config flag off.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket firstPacket)
	{
		SanJosePacketHolder audioConfigHolder = null;
		SanJosePacketHolder packetHolder = createPacketHolder(firstPacket, 0);
		if (packetHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			if (audioCodecInfo != null)
			{
				byte[] codecConfig = audioCodecInfo.getCodecConfig();
				if (codecConfig != null)
				{
					// Layout: 0xAF, 0x00, then the config bytes, which start at offset 2 to match
					// the offset createPacketHolder reads AAC config from.
					byte[] audioDataBuffer = new byte[2 + codecConfig.length];
					audioDataBuffer[0] = (byte)0xAF;
					audioDataBuffer[1] = 0x00;
					System.arraycopy(codecConfig, 0, audioDataBuffer, 2, codecConfig.length);
						
					AMFPacket configPacket = new AMFPacket(8, 0, audioDataBuffer.length);
					configPacket.setAbsTimecode(timecode);
					configPacket.addData(audioDataBuffer, 0, audioDataBuffer.length);
						
					audioConfigHolder = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);
				}
			}
		}
		return audioConfigHolder;
	}
	
	/**
	 * Wraps a packet with its type, codec, config flag, key flag and timecode plus tcOffset. For
	 * config packets it also decodes codec details: H.264 from byte 5, AAC from byte 2, MP3 from a
	 * header at bytes 1 to 4. Codec is 0 for types other than 8 and 9.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long tcOffset)
	{
		long timecode = packet.getAbsTimecode();
		// A packet counts as config if either the audio or the video check says so; the type
		// checks below then keep the two apart.
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
		int type = packet.getType();
		int codec = 0;
		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		SanJosePacketHolder packetHolder = new SanJosePacketHolder(packet, type, codec, isConfig, timecode+tcOffset);

		packetHolder.setKey(isKeyFrame);
		
		if (isConfig)
		{
			if (type == 9 && codec == 7)
			{
				H264CodecConfigInfo h264ConfigInfo = null;
				// At least one byte past the 5-byte header is needed before decoding; a failed
				// decode leaves the holder without codec info.
				if (packet.getSize() > 5)
					h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
					
				if (h264ConfigInfo != null)
				{
					byte[] codecConfig = new byte[packet.getSize()-5];
					System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
						
					MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.setCodecId(7);
					videoCodecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
					videoCodecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
					videoCodecInfo.setVideoWidth(h264ConfigInfo.width);
					videoCodecInfo.setVideoHeight(h264ConfigInfo.height);
					videoCodecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
					videoCodecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
					videoCodecInfo.setFrameRate(h264ConfigInfo.frameRate);
					videoCodecInfo.setCodecConfig(codecConfig);
						
					packetHolder.setCodecInfo(videoCodecInfo);
				}
			}
			else if (type == 8)
			{
				if (codec == 10)
				{
					AACFrame audioFrame = null;
					// Needs at least four bytes so the config starting at offset 2 has two bytes;
					// the copied config is everything after the first two bytes.
					if (packet.getSize() >= 4)
						audioFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					if (audioFrame != null)
					{
						byte[] codecConfig = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(audioFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(audioFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(audioFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(audioFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfig);
						packetHolder.setCodecInfo(audioCodecInfo);
					}
				}
				else if (codec == 2)
				{
					// Needs five bytes so the four header bytes at offset 1 exist; a zero result
					// from syncHeader means no header was found and nothing is decoded.
					if (packet.getSize() >= 5)
					{
						byte[] headerBuffer = new byte[4];
						MP3HeaderData frameHeader = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBuffer, 0, 4);
						int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, headerBuffer, frameHeader);
						if (mp3Header != 0)
						{
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, frameHeader);
							// Mode 3 maps to one channel; modes 0 to 2 and any other value keep
							// the default of two.
							int channels = 2;
							switch( frameHeader.h_mode )
							{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
							}
								
							MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							int audioObjectType = MP3Utils.layerToObjectType(frameHeader.h_layer);
							audioCodecInfo.setAudioObjectType(audioObjectType);
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameHeader));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameHeader));
						}
					}
				}
			}				
		}
		return packetHolder;
	}
	
	/**
	 * Builds the F4M manifest for a single stream. Entries are fetched with the request as given,
	 * not converted through the time map; the codec and metadata entries in force at the first
	 * entry's start timecode feed the manifest builder below. No entries, or any exception, gives
	 * null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if(dvrStore == null)
			return null;
		
		boolean debug = isDebug(appContext);
		
		try
        {
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, dvrPlaylistRequest, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 235 / 48), JSON.regionMatches("", 17 + 126), dvrStore.getContextStr()));
				return null;
			}
	
			long firstVideoPacketTimecode = dvrEntries.get(0).getStartTimecode();
	
			IDvrManifest manifest = dvrStore.getManifest();
			
			DvrManifestCodecEntry codecEntry = null;
			DvrManifestCodecEntry codecTemp = manifest.getCodecEntryForTime(firstVideoPacketTimecode);
			if (codecTemp != null && codecTemp instanceof DvrManifestCodecEntry)
				codecEntry = codecTemp;
			
			DvrManifestOnMetadataEntry onMetaEntry = null;
			DvrManifestOnMetadataEntry dataTemp = manifest.getMetadataEntryForTime(firstVideoPacketTimecode);
			if (dataTemp != null && dataTemp instanceof DvrManifestOnMetadataEntry)
				onMetaEntry = dataTemp;
	
			String f4m = getPlaylistF4M(appContext, dvrStore, dvrStore.getStreamName(), dvrEntries, codecEntry, onMetaEntry,dvrPlaylistRequest);
	
			if(debug)
				System.out.println(JSON.regionMatches("", 107 + 57) + f4m);
	
			return f4m;
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(1022 / 223, ""), JSON.regionMatches("", 37 - 43), dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Copies the metadata record's bytes into a new packet. Null or empty data gives a packet with
	 * no buffer set, never null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataRecord)
	{
		AMFPacket	metaDataPacket = new AMFPacket();
		
		byte[] data = onMetaDataRecord.getData();
		if(data != null)
		{
			int len = data.length;
			if(len > 0)
			{
				byte[] newData = new byte[len];
				System.arraycopy(data, 0, newData, 0, len);
		
				metaDataPacket.setDataBuffer(newData);				
			}
		}
		return metaDataPacket;
	}
	
	/**
	 * Turns a metadata entry into a script-data block and records the byte range that holds the
	 * AMF payload. A null entry gives null.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetadataEntry, long timeCode)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();
		
		if (onMetadataEntry == null)
			return null;
		
		AMFPacket metaDataPacket = createAMFPacketFromMetadataRecord(onMetadataEntry);
		if (metaDataPacket == null)
			return null;
		
		// Type 18 with codec -1 marks this as a data block rather than audio or video.
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaDataPacket, 18, -1, false, timeCode));
		metaBlockHolder.boffset = 11;
		metaBlockHolder.bsize = metaBlockHolder.block.length-15; // skip the 11 leading and 4 trailing bytes of the block
		int bstartIndex = 0;
		if (metaBlockHolder.block[metaBlockHolder.boffset+bstartIndex] == 0x00)
			bstartIndex++;
		
		return metaBlockHolder;
	}
	
	/**
	 * Reads width and height from the metadata payload's second AMF value. A missing block, a
	 * parse failure, fewer than two values or any other value type gives 0 for both.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolder)
	{
		DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
		
		if (metaBlockHolder == null || metaBlockHolder.block ==  null)
			return dimensionHolder;

		AMFDataList amfList = null;
		try
		{
			// A parse exception is swallowed, so malformed metadata gives zero dimensions instead
			// of failing the manifest.
			amfList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
		}
		catch(Exception e) {}

		if (amfList != null && amfList.size()>=2)
		{
			// Type 3 is read as an AMF object and type 8 as a mixed array; both are looked up by
			// property name.
			int datatype = amfList.getType(1);
			if (datatype == 3)
			{
				AMFDataObj metaDataObj = (AMFDataObj)amfList.get(1);
				dimensionHolder.width = metaDataObj.getInt(Base64.toString(12 + 86, ""));
				dimensionHolder.height = metaDataObj.getInt(Base64.toString(-62 - 8, ""));
			}
			else if (datatype == 8)
			{
				AMFDataMixedArray metaDataObj = (AMFDataMixedArray)amfList.get(1);
				dimensionHolder.width = metaDataObj.getInt(JSON.regionMatches("", 11 + 15));
				dimensionHolder.height = metaDataObj.getInt(Base64.toString(24 + 116, ""));
			}
		}
		
		return dimensionHolder;
	}
	
	/**
	 * Builds the single-stream F4M XML text. Dimensions come from the codec entry and, when those
	 * are missing, from the metadata. The metadata payload is Base64-encoded into the manifest.
	 * Live playlists get a DVR window line, recorded ones a duration line. Returns null for an
	 * empty entry list or any exception.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> dvrEntries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry onMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(dvrEntries))
			return null;

		boolean debug = false;
		if (appContext != null)
			debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		
		try
		{
			// playlistId ends up as the converted request start when conversion succeeds and
			// serves as the timecode of the metadata block.
			long playlistId = 0;
			boolean live = dvrStore.isLive() && playlistRequest.isLiveRequest();

			if (playlistRequest != null)
				playlistId = playlistRequest.getPlaylistStart();
			
			// Live playlists point at the playlist file name and recorded ones at the chunk file
			// name, both taken from the context.
			String fileToOpen = live?context.playlistFileName:context.chunkFileName;
			long startTime = 0;
			long stopTime = 0;
			int duration = 0;
			
			int dvrEntriesSize = dvrEntries.size();
			
			// Start, stop and duration are in whole seconds; with one entry they all stay 0. For
			// example, 10,500 ms to 70,900 ms gives 10 and 70, so the duration is 60.
			if(dvrEntriesSize > 1)
			{
				DvrManifestEntry dvrFirstEntry = dvrEntries.get(0);
				startTime = dvrFirstEntry.getStartTimecode()/1000;
				DvrManifestEntry dvrLastEntry = dvrEntries.get(dvrEntriesSize-1);
				stopTime = dvrLastEntry.getStopTimecode()/1000;
				
				duration = (int)(stopTime-startTime);
				
				if(debug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 27 * 51), dvrFirstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 32 - 45), dvrLastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 13 * 5), startTime, stopTime, duration));
				}
			}
	
			StringBuffer f4mBuffer = new StringBuffer();
			
			
			DimensionHolder parentDimensions = new DimensionHolder(0,0);
			
			String mediaUrlPath = JSON.regionMatches("", 486 / 127);	

			if (codecEntry != null)
			{
				MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					parentDimensions.width = videoCodecInfo.getVideoWidth();
					parentDimensions.height = videoCodecInfo.getVideoHeight();
				}
			}
			
			String encMetadataInfo = null;
			if (playlistRequest != null)
			{
				DvrPlaylistRequest metaRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, playlistRequest);
				if (metaRequest != null)
					playlistId = metaRequest.getPlaylistStart();
			}
			
			// build the meta block
			MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetadataEntry, playlistId);
			
			// Metadata dimensions are used only when the codec entry gave no positive width and
			// height.
			if ((parentDimensions.height <= 0 || parentDimensions.width <= 0) && hasBlock(metaBlockHolder))
			{
				// get the video dimensions from the meta block
				parentDimensions = readDimensions(metaBlockHolder);
			}
			
			
			if (hasBlock(metaBlockHolder))
			{
				// Only the payload range is encoded, without the block's leading and trailing
				// bytes.
				encMetadataInfo = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
			}
			
			f4mBuffer.append(JSON.regionMatches("", 59 * 7));
			f4mBuffer.append(JSON.regionMatches("", 830 / 187) + context.manifestFileName + Base64.toString(1078 / 188, "") + "\n");

			if(streamName != null)
				f4mBuffer.append(Base64.toString(23 * 39, "") + passThrough(streamName) + JSON.regionMatches("", 1366 / 240)  + "\n");
			
			if (parentDimensions.width > 0 && parentDimensions.height > 0)
			{
				f4mBuffer.append(JSON.regionMatches("", 45 * 27) + parentDimensions.width + JSON.regionMatches("", 35 * 39) + "\n");
				f4mBuffer.append(JSON.regionMatches("", 1371 / 205) + parentDimensions.height + Base64.toString(1135 / 169, "") + "\n");
			}

			f4mBuffer.append(JSON.regionMatches("", 122 + 32) + context.recordingPath + Base64.toString(-23 - -20, "") + "\n");
			f4mBuffer.append(JSON.regionMatches("", 126 - 11) + fileToOpen + Base64.toString(20 + 119, "") + "\n");
			f4mBuffer.append(Base64.toString(59 * 9, "") + context.streamName + JSON.regionMatches("", 88 + 66) + "\n");

			String dvrWindowDuration = Base64.toString(608 / 129, "");
			int windowSeconds = 0;

			String defaultDvrWindowDuration = Base64.toString(47 - -59, "");
			// When the context's manifest file name equals one fixed name, the window text keeps
			// its default; otherwise the store's window is formatted in, with zero or negative
			// values written as -1.
			if (!defaultDvrWindowDuration.equals(context.manifestFileName))
			{
				windowSeconds = dvrStore.getDvrStorageWindowSeconds();
				if (windowSeconds <= 0)
					windowSeconds = -1;

				dvrWindowDuration = String.format(JSON.regionMatches("", 55 * 29), windowSeconds);
			}

			// live playlists get the dvr window, others the duration
			if(live)
				f4mBuffer.append("\t" + dvrWindowDuration + "\n");
			else
				f4mBuffer.append(JSON.regionMatches("", 413 / 77) + duration + JSON.regionMatches("", 1323 / 254) + "\n");
			
			// A fixed bitrate of 125000 is used for the single-stream media line.
			int bitrate = 125000;
			String extraAttributes = "";
			String dimensions = "";
			if (parentDimensions.width > 0 && parentDimensions.height > 0)
			{
				dimensions = Base64.toString(23 * 29, "") + parentDimensions.width + Base64.toString(92 + 53, "") + parentDimensions.height + Base64.toString(-51 - -33, "");
			}
			
			f4mBuffer.append(JSON.regionMatches("", 53 * 39) + dimensions + extraAttributes + JSON.regionMatches("", 41 * 5) + replaceOffset(Base64.toString(-13 - 35, "").replace("", getRandomString(dvrStore)), bitrate) + Base64.toString(-26 - 33, "") + "\n");
			
			if (encMetadataInfo != null)
				f4mBuffer.append(JSON.regionMatches("", 1582 / 232) + encMetadataInfo + JSON.regionMatches("", 41 - 47) + "\n");

			f4mBuffer.append(Base64.toString(31 - -18, ""));
			f4mBuffer.append(JSON.regionMatches("", 79 - 6) + mediaUrlPath + Base64.toString(-35 - -2, "") + replaceDuration(JSON.regionMatches("", 64 + 20), startTime, bitrate) + JSON.regionMatches("", 766 / 139) + "\n");

			f4mBuffer.append(JSON.regionMatches("", 3 * 57));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(29 + 50, ""), f4mBuffer.toString()));
			
			return f4mBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.toString(-59 - -21, ""), JSON.regionMatches("", 402 / 82), streamName), e);
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * A new context is built on every call from the DVR properties, so nothing is cached between
	 * requests.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = getDvrProperties(appContext);
		
		DvrPlayerAdapterContextSanJose context = new DvrPlayerAdapterContextSanJose(dvrProperties, appContext);
		return context;
	}
	
	/**
	 * Puts the bitrate in place of a token in data.
	 */
	private final String replaceDuration(String data, long offset, long bitrate)
	{
		return data.replace(JSON.regionMatches("", 56 - 54), "" + bitrate);
	}

	/**
	 * Puts the bitrate in place of one token and removes a second token.
	 */
	private final String replaceOffset(String data, long bitrate)
	{
		return data.replace(Base64.toString(-26 - -43, ""), "" + bitrate).replace(Base64.toString(46 + 35, ""), "");	
	}

	/**
	 * Returns the stream name unchanged.
	 */
	private final String passThrough(String streamName)
	{
		return streamName;
	}

	/**
	 * Builds one F4M manifest for every rendition in the index. Each rendition is resolved to its
	 * own store and is fetched, shifted and described separately. The header is written after the
	 * loop because its dimensions, duration, window and live flag depend on all renditions. A
	 * missing store, missing entries, no shifted entries or any exception gives null for the whole
	 * manifest.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String streamName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String manifestStreamName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignmentData)
	{
		// Live defaults to true without a request and turns false as soon as any rendition's store
		// is not live.
		boolean live = true;
		if (playlistRequest != null)
			live = playlistRequest.isLiveRequest();

		boolean debug = isDebug(appContext);
		
		DvrPlayerAdapterContextSanJose context = createContext(appContext);
		
		StringBuffer f4mBuffer = new StringBuffer();
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.toString(-59 - -18, ""), Base64.toString(-54 - -19, ""), playlistRequest, appInstance.getName(), dvrSessionInfo, manifestStreamName));
		
		long duration = -1;
		
		try
		{
			DimensionHolder parentDimensions = new DimensionHolder(0, 0);
			List bitrates = sanJoseIndex.getBitrates();
			List streamNames = sanJoseIndex.getStreamNames();
			int windowSeconds = 0;
			StringBuffer mediaBuffer = new StringBuffer();
			
			// The bitrate list is read at the same index as the stream-name list, so the two must
			// line up; a mismatch throws and the catch returns null.
			for (int streamIndex = 0; streamIndex < streamNames.size(); streamIndex++)
			{
				DimensionHolder dimensions = new DimensionHolder(0, 0);
				String renditionName = (String)streamNames.get(streamIndex);
				// The rendition name is mapped to the session's versioned stream name before the
				// store lookup.
				String streamVersionName = dvrSessionInfo.getStreamVersionName(renditionName, true);
				IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), streamVersionName);
				if (dvrStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", 39 * 15), JSON.regionMatches("", 857 / 215), renditionName));
					return null;
				}
				
				if (!dvrStore.isLive())
					live = false;
				
				if (mbrPlaylistAlignmentData != null)
					mbrPlaylistAlignmentData.get(dvrStore.getStreamName());
				
				IDvrManifest manifest = dvrStore.getManifest();
				DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				List<DvrManifestEntry> dvrEntries = getEntries(dvrStore, scaledRequest, true);
				if (dvrEntries == null || dvrEntries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.regionMatches("", -7 - -4), JSON.regionMatches("", 25 * 35), dvrStore.getContextStr()));
					return null;
				}
				
				// The original request, not the scaled one, goes to the shifting step along with
				// the alignment data.
				List<DvrMbrShiftedEntry> dvrMbrEntries = dvrEntriesToShiftedEntries(appContext, dvrStore, dvrEntries, playlistRequest, mbrPlaylistAlignmentData);
				if (CollectionUtils.isEmpty(dvrMbrEntries))
				{
					if (isMbrDebugOnEmptyShiftedEntries(appContext))
						logDetailsWhenShiftingFails(dvrStore, dvrEntries, playlistRequest, mbrPlaylistAlignmentData);
					
					return null;
				}
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestCodecEntry codecTemp = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
				if (codecTemp != null && codecTemp instanceof DvrManifestCodecEntry)
					codecEntry = codecTemp;
				
				DvrManifestOnMetadataEntry onMetaEntry = null;
				DvrManifestOnMetadataEntry dataTemp = manifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
				if (dataTemp != null && dataTemp instanceof DvrManifestOnMetadataEntry)
					onMetaEntry = dataTemp;
				
				String mediaUrlPath = Base64.toString(1062 / 221, "");
				
				if (dvrStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
					if (videoCodecInfo != null && videoCodecInfo.isVideo())
					{
						dimensions.width = videoCodecInfo.getVideoWidth();
						dimensions.height = videoCodecInfo.getVideoHeight();
					}
				}
				
				// build the meta block
				MetaBlockHolder metaBlockHolder = createMetaBlockHolder(onMetaEntry, scaledRequest.getPlaylistStart());
				
				// Metadata dimensions replace codec dimensions only when the metadata width is
				// larger; the height is taken with it.
				if (dvrStore.hasVideo() && (dimensions.width <= 0 || dimensions.height <= 0) && hasBlock(metaBlockHolder))
				{
					// get the video dimensions from the meta block
					DimensionHolder metaDimensions = readDimensions(metaBlockHolder);
					if (metaDimensions.width > dimensions.width)
					{
						dimensions.width = metaDimensions.width;
						dimensions.height = metaDimensions.height;
					}
				}
				
				String encMetadataInfo = null;
				if (hasBlock(metaBlockHolder))
					encMetadataInfo = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
				
				long startTime = 0;
				int streamDuration = 0;
				int dvrMbrEntriesSize = dvrMbrEntries.size();
				// Converted to whole seconds: start 65,432 ms and stop 185,432 ms give startTime
				// 65 and streamDuration 120. A single entry leaves both at 0.
				if (dvrMbrEntriesSize > 1)
				{
					long start = dvrMbrEntries.get(0).start;
					long stop = dvrMbrEntries.get(dvrMbrEntriesSize - 1).stop;
					startTime = Math.round(start) / 1000;
					streamDuration = Math.round((stop - start) / 1000L);
				}
				
				// use the shortest duration of all streams
				if (duration == -1)
					duration = streamDuration;
				
				// Renditions of 120, 118 and 125 seconds give 118. If the first rendition's
				// duration is 0, the value stays 0, because later minima run only while it is
				// positive.
				if (duration > 0)
					duration = Math.min(duration, streamDuration);
				
				// The bitrate entry must be a Long; any other type throws and the manifest comes
				// back null.
				long bitrate = (Long)bitrates.get(streamIndex);
				// Bits are divided by 1024: 800000 gives 781. Anything under 1024 is raised to 1.
				long bitrateKbps = bitrate / 1024L;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;
				
				String bitrateStr = bitrate + "";
				String bitrateKbpsStr = bitrateKbps + "";
				String dimensionsStr = "";
				if (dimensions.width > 0 && dimensions.height > 0)
				{
					dimensionsStr = JSON.regionMatches("", 43 * 43) + dimensions.width + Base64.toString(16 - -8, "") + dimensions.height + JSON.regionMatches("", 954 / 184);
					
					// Width and height are each the largest across renditions, so they may come
					// from different renditions.
					if (dimensions.width > parentDimensions.width)
						parentDimensions.width = dimensions.width;
					
					if (dimensions.height > parentDimensions.height)
						parentDimensions.height = dimensions.height;
				}
				
				// use the smallest storage window of all streams
				int dvrStorageWindowSeconds = dvrStore.getDvrStorageWindowSeconds();
				// Only positive windows count: stores with 300, 0 and 240 seconds give 240.
				if (dvrStorageWindowSeconds > 0)
				{
					if (windowSeconds == 0)
						windowSeconds = dvrStorageWindowSeconds;
					else
						windowSeconds = Math.min(windowSeconds, dvrStorageWindowSeconds);
				}
				
				// Each rendition's media id includes its bitrate, which ties its media line to its
				// metadata line.
				String mediaId = JSON.regionMatches("", 52 - -54) + bitrateStr;
				mediaBuffer.append(JSON.regionMatches("", 547 / 153) + mediaId + JSON.regionMatches("", 147 / 46) + mediaUrlPath + Base64.toString(648 / 192, "") + replaceDuration(JSON.regionMatches("", 19 * 41), startTime, bitrate) + JSON.regionMatches("", 61 * 3) + "\n");
				mediaBuffer.append(String.format(Base64.toString(388 / 102, ""), mediaId, dimensionsStr, bitrateKbpsStr, replaceOffset(Base64.toString(15 * 21, "").replace("", getRandomString(dvrStore)), bitrate)) + "\n");
				
				if (encMetadataInfo != null)
					mediaBuffer.append(JSON.regionMatches("", 412 / 86) + encMetadataInfo + Base64.toString(45 * 51, "") + "\n");
				
				mediaBuffer.append(JSON.regionMatches("", 1597 / 253));
			}
			
			f4mBuffer.append(Base64.toString(17 * 47, ""));
			f4mBuffer.append(JSON.regionMatches("", 181 / 50) + context.manifestFileName + JSON.regionMatches("", 387 / 60) + "\n");
			
			if (manifestStreamName != null)
				f4mBuffer.append(JSON.regionMatches("", 863 / 134) + passThrough(manifestStreamName) + JSON.regionMatches("", 56 + 29) + "\n");
			
			if (parentDimensions.width > 0 && parentDimensions.height > 0)
			{
				f4mBuffer.append(JSON.regionMatches("", 13 + 27) + parentDimensions.width + Base64.toString(39 * 57, "") + "\n");
				f4mBuffer.append(JSON.regionMatches("", 43 - 40) + parentDimensions.height + JSON.regionMatches("", -10 - -56) + "\n");
			}
			
			f4mBuffer.append(Base64.toString(13 - 55, "") + context.recordingPath + JSON.regionMatches("", 45 - 29) + "\n");
			
			// The file name follows the live flag as it stands after every rendition has been
			// checked.
			String fileToOpen = live?context.playlistFileName:context.chunkFileName;
			f4mBuffer.append(Base64.toString(63 * 63, "") + fileToOpen + Base64.toString(57 * 11, "") + "\n");
			f4mBuffer.append(Base64.toString(151 / 44, "") + context.streamName + Base64.toString(1227 / 219, "") + "\n");
			
			String dvrWindowDuration = Base64.toString(635 / 183, "");
			// Same rule as the single-stream manifest: for one fixed manifest file name the
			// default window text is kept; otherwise the smallest positive window is used, or -1
			// when none was positive.
			if (!Base64.toString(43 * 9, "").equals(context.manifestFileName))
			{
				if (windowSeconds <= 0)
					windowSeconds = -1;
				
				dvrWindowDuration = String.format(Base64.toString(59 * 39, ""), windowSeconds);
			}
			
			// live playlists get the dvr window, others the duration
			if (live)
				f4mBuffer.append("\t" + dvrWindowDuration + "\n");
			else
				f4mBuffer.append(JSON.regionMatches("", 53 + 105) + duration + Base64.toString(47 * 39, "") + "\n");
			
			f4mBuffer.append(mediaBuffer);
			f4mBuffer.append(JSON.regionMatches("", 43 * 13));
			
			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.regionMatches("", 17 + 68), f4mBuffer.toString()));
			
			return f4mBuffer.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.regionMatches("", -23 - 59), Base64.toString(23 - 6, ""), streamName), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the random string from the store, which must be a DvrStreamStoreBase or the cast
	 * throws. A null store gives an empty string.
	 */
	private final String getRandomString(IDvrStreamStore dvrStore)
	{
		String randomString = "";
		if (dvrStore != null)
			randomString = ((DvrStreamStoreBase)dvrStore).getSanJoseRandomString();
		
		return randomString;
	}

	/**
	 * A block counts only when it exists and its payload range has a positive size.
	 */
	private final boolean hasBlock(MetaBlockHolder metaBlockHolder)
	{
		return metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0;
	}

    /**
     * Metadata block plus the offset and size of its AMF payload inside it.
     */
    class MetaBlockHolder
    {
    	public byte[] block = null;
    	public int boffset = 0;
    	public int bsize = 0;
    }

    /**
     * Pairs bootstrap bytes with start and end offsets, both -1 when unset.
     */
    class ABSTData
    {
    	byte[] data = null;
		long startOffset = -1;
		long endOffset = -1;
    }

	/**
	 * The constructor takes height first and width second, the reverse of how the fields are
	 * usually read.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
	}
	
	/**
	 * One fragment run entry, with a 1-based id, a start time and a duration in milliseconds,
	 * before scaling.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(JSON.regionMatches("", 69 + 99), id, startTime, duration);
		}
	}
	
	/**
	 * Fragment entries written to the bootstrap, plus the summed duration of every input entry,
	 * including ones that were not written.
	 */
	protected class FragmentEntries
	{
		public long totalDuration;
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		@Override
		public String toString()
		{
			return String.format(Base64.toString(413 / 77, ""), entries.size(), totalDuration);
		}
	}
}
