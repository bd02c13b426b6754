/*
 * Builds fragmented MP4 box structures into caller-supplied byte arrays and computes their sizes
 * in advance, so callers can allocate buffers and work out offsets before writing. Each writeAtom*
 * method writes one box at the given offset and returns the offset just past it, and each get*Size
 * method returns the byte count the matching writer produces. Boxes are written header-last:
 * startAtom skips 8 bytes and returns the payload start, the payload is written, then stopAtom
 * goes back and fills in the 4-byte size and 4-byte type. Container boxes opened with a
 * writeStart* method push their payload start onto the MP4FragmentWriterContext, and the matching
 * writeStop* pops it, so starts and stops must nest in LIFO order. Most writers catch exceptions,
 * log them and return the offset they reached, leaving that box's header unfilled.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * Identifier bytes decoded once at class load and copied verbatim by
	 * writeAtomPlayReadyTrackUUID right after the box header; getPlayReadySize counts GUIDESIZE
	 * for it, so the decoded length must be 16.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = com.lanteza.util.BufferUtils.decodeHexString(com.lanteza.util.JSON.regionMatches("",7*27));
	public static final String DURATION_GUID = "";
	public static final byte[] DURATION_GUID_BYTES = com.lanteza.util.BufferUtils.decodeHexString(com.lanteza.util.Base64.toString(1460/216,""));
	/**
	 * Offsets measured from the payload start returned by startAtom for the duration uuid box: 16
	 * uuid bytes plus 4 version/flags put the 8-byte start timecode at 20 and the 8-byte duration
	 * at 28, matching the layout writeAtomUUIDDuration writes.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier bytes copied by writeAtomUUIDReadAhead after the box header; the read-ahead size
	 * formula assumes they are 16 bytes long.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = com.lanteza.util.BufferUtils.decodeHexString(com.lanteza.util.Base64.toString(-10-(-51),""));

	/**
	 * Every box header is a 4-byte size followed by a 4-byte type, which startAtom reserves and
	 * stopAtom fills in.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte plus three flag bytes, the prefix of full boxes.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	/**
	 * Length of a uuid box's extended type; the size helpers also use it for the 16-byte movie
	 * fragment header box.
	 */
	public static final int GUIDESIZE = 16;

	/**
	 * Track run flag bits as defined by ISO BMFF: data offset present, first sample flags present,
	 * then per-sample duration, size, flags and composition time offset present; getTRUNSize and
	 * writeAtomTRUNDASH test them with the same masks so size and output agree.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	/**
	 * Sums the payload sizes of every packet in the media; an empty packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int size = 0;
        for (IMP4MediaPacket packet : media.packets)
        	size += packet.getSize();
        return size;
	}

	/**
	 * Convenience form that includes the sample payload bytes in the result.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media) 
	{
		return getFragmentSize(media,true);
	}
	
	/**
	 * Size of a complete single-track fragment as produced by the
	 * moof/mfhd/traf/tfhd/trun/sdtp/uuid/mdat writers. Example with 3 packets totalling 1000
	 * bytes, no default sample flags, writeUUID false and no PlayReady data: 8 + 16 + 8 + 16 + (16
	 * + 36) + (12 + 3) + 8 + 1000 = 1123.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media,boolean withData) 
	{
		int size = 0;

        int length = 0;
        int packetCount = media.packets.size();
        
        // With withData false only the box headers are counted, so the result is the offset at
        // which sample data starts after the mdat header.
        if (withData)
        {
        	for (IMP4MediaPacket packet : media.packets)
        		length += packet.getSize();
        }

		size += ATOMHEADERSIZE;	// MOOF
		// These 16 bytes match what writeAtomMFHD writes: 8 header, 4 version/flags and 4 sequence
		// number.
		size += GUIDESIZE;
			
		{
			size += ATOMHEADERSIZE;	// TRAF
			// Track fragment header: 8 header, 4 version/flags, 4 track id, plus 4 when
			// tfhdDefaultSampleFlags is non-negative, mirroring the branch in writeAtomTFHD.
			size += 16 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0); // track fragment header
			// Matches writeAtomTRUN, which always writes duration, size and composition offset for
			// each sample, 12 bytes per packet after a 16-byte fixed part.
			size += 16 + packetCount * 12; // track run
			// Sample dependency box: 12 fixed bytes plus one flag byte per packet, as
			// writeAtomSDTP writes.
			size += 12 + packetCount; // sample dependency
			
			// Duration box is 28 + 16 bytes and read-ahead box is 29 + 16 per entry, the sizes
			// writeAtomUUIDDuration and writeAtomUUIDReadAhead produce with 16-byte identifiers.
			if (media.writeUUID)
			{
				size += (GUIDESIZE + 28); // duration uuid
				size += (GUIDESIZE + 13+(media.readAheadDurations.length<<4)); // read-ahead uuid
			}
			
			// Adds 0 when there is no PlayReady sample data.
			size += getPlayReadySize(media.playReadySampleData);

	        size += ATOMHEADERSIZE;	// MDAT
	        // length is 0 when withData is false.
	        size += length;
		}

		return size;
	}

	/**
	 * Sizes the DASH initialization segment: the ftyp box, then a moov holding mvhd, iods, an mvex
	 * with one trex per track, and one trak subtree per track with empty sample tables. Either
	 * media may be null but not both, because fileMedia is dereferenced.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;

		// File-level boxes take their values from the audio media when present and fall back to
		// video.
		MP4FragmentWriterMedia fileMedia = audioMedia;
		if (fileMedia == null)
			fileMedia = videoMedia;
		
		// Tracks are counted audio first, then video; only their presence matters for the size.
		List<MP4FragmentWriterMedia> medias = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
			medias.add(audioMedia);
		if (videoMedia != null)
			medias.add(videoMedia);
		
		size += getFTYPSize(fileMedia);
		
		// MOOV
		size += ATOMHEADERSIZE;
		size += getMVHDSize(fileMedia);
		size += getIODSSize(fileMedia);
		
		// One header for the mvex container followed by a fixed 32-byte trex per track.
		size += ATOMHEADERSIZE;
		for (MP4FragmentWriterMedia media : medias)
			size += getTREXSize(media);
		
		// Each track adds headers for trak, mdia, minf, dinf and stbl around the leaf boxes; the
		// five ATOMHEADERSIZE additions are those containers.
		for (MP4FragmentWriterMedia media : medias)
		{
			// TRAK
			size += ATOMHEADERSIZE;	
			size += getTKHDSize(media);
			size += ATOMHEADERSIZE;	
			size += getMDHDSize(media);
			size += getHDLRSize(media);
			size += ATOMHEADERSIZE;	
			size += getVMHDSMHDSize(media);
			size += ATOMHEADERSIZE;	
			size += getDREFSize(media);
			size += ATOMHEADERSIZE;	
			size += getSTSDSize(media);

			// also needed for empty tables
			size += getSTTSEmpty(media);
			size += getSTSCEmpty(media);
			size += getSTSZEmpty(media);
			size += getSTCOEmpty(media);
		}
		return size;
	}

	/**
	 * Size of the segment-type box plus the fixed 44-byte segment index that start each DASH media
	 * segment file.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;
		size += getSTYPSize(videoMedia,audioMedia);
		size += getSIDXSize(videoMedia,audioMedia);
		return size;
	}
	
	/**
	 * Size of a moof for up to two tracks plus the following mdat header, without sample payload;
	 * nulls are skipped, so passing only one media works.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int size = 0;
		
		size += ATOMHEADERSIZE;	// MOOF
		size += GUIDESIZE;
		
		// Visits video then audio; the order does not change the total but mirrors the order
		// tracks are laid out.
		for(int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia media = null;
			switch (i)
			{
				case 0: media = videoMedia; break;
				case 1: media = audioMedia; break;
			}
			if (media == null)
				continue;
			
			size += ATOMHEADERSIZE;	// TRAF
			size += 16 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0); // track fragment header
			size += getTFDTSize(media);
			size += getTRUNSize(media);

			if (media.writeUUID)
			{
				size += (GUIDESIZE + 28); // duration uuid
				size += (GUIDESIZE + 13+(media.readAheadDurations.length<<4)); // read-ahead uuid
			}

			size += getPlayReadySize(media.playReadySampleData);		
		}

        // Only one mdat header follows all track fragments, and its payload length is not
        // included.
        size += ATOMHEADERSIZE;	// MDAT
        
        return size;
	}

	/**
	 * Single-track version of getDashFragmentMOOFHeaderSize: moof, mfhd, one traf with tfhd, tfdt
	 * and trun, optional uuid and PlayReady boxes, and the mdat header, excluding payload.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media) 
	{
		int size = 0;

		size += ATOMHEADERSIZE;	// MOOF
		size += GUIDESIZE;
			
		{
			size += ATOMHEADERSIZE;	// TRAF
			size += 16 + (media.tfhdDefaultSampleFlags >= 0 ? 4 : 0); // track fragment header
			size += getTFDTSize(media);
			size += getTRUNSize(media);

			if (media.writeUUID)
			{
				size += (GUIDESIZE + 28); // duration uuid
				size += (GUIDESIZE + 13+(media.readAheadDurations.length<<4)); // read-ahead uuid
			}

			size += getPlayReadySize(media.playReadySampleData);		

	        size += ATOMHEADERSIZE;	// MDAT
		}

		return size;
	}

	/**
	 * Size of the PlayReady sample encryption uuid box, or 0 when playReadySampleData is null.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int size = 0;
		
		if (playReadySampleData != null)
		{
			// The 20 bytes cover a 3-byte algorithm id, a 1-byte IV length and a 16-byte key id,
			// which writeAtomPlayReadyTrackUUID writes only when a key id is present.
			int keyIdOffset = 0;
			if (playReadySampleData.getKeyId() != null)
				keyIdOffset += 20;

			// Box header, 16-byte identifier and version/flags.
			size += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE;
			size += keyIdOffset;
			// 4-byte sample count plus the sample data; getSize must equal the total length of the
			// fragments the writer copies.
			size += 4 + playReadySampleData.getSize();
		}

		return size;
	}

	/**
	 * Reserves the 8-byte header without writing it and returns the payload start, which the
	 * caller must keep and later pass to stopAtom; buffer and context are untouched here.
	 */
	public static int startAtom(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		offset += ATOMHEADERSIZE;
		return offset;
	}

	/**
	 * Back-fills the header of a box whose payload runs from atomStartPos to offset. For
	 * atomStartPos 108 and offset 150, the payload is 42 bytes, the header goes at 100 and holds
	 * size 50 followed by the type.
	 */
	public static void stopAtom(byte buffer[],int offset, MP4FragmentWriterContext context,String atomType,int atomStartPos)
	{
		int atomLength = offset - atomStartPos;
		// Equals atomStartPos - 8, the spot startAtom skipped.
		int startPos = offset-atomLength-ATOMHEADERSIZE;
		com.lanteza.util.BufferUtils.intToByteArray(atomLength+ATOMHEADERSIZE, buffer, startPos, 4);
		// Copies exactly four bytes, so atomType must encode to at least four bytes in the default
		// charset or arraycopy throws.
		System.arraycopy(atomType.getBytes(), 0, buffer, startPos+4, 4);
	}

	/**
	 * Variant for boxes whose payload length is known but not yet written: offset must still be
	 * the payload start, because the header is placed 8 bytes before offset; atomStartPos is
	 * ignored.
	 */
	public static void stopAtom(byte buffer[],int offset, MP4FragmentWriterContext context,String atomType,int atomStartPos,int atomLength)
	{
		// Unlike the other overload, this does not use atomStartPos, so passing the post-payload
		// offset here would overwrite payload bytes.
		int startPos = offset-ATOMHEADERSIZE;
		com.lanteza.util.BufferUtils.intToByteArray(atomLength+ATOMHEADERSIZE, buffer, startPos, 4);
		System.arraycopy(atomType.getBytes(), 0, buffer, startPos+4, 4);
	}

	/**
	 * Opens a container box; the pushed payload start is what the matching stop call pops, so
	 * every start must be paired with exactly one stop in reverse order.
	 */
	public static int writeStartMOOF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	/**
	 * Pops the most recent start position and writes the header there; returns offset unchanged
	 * because nothing is appended.
	 */
	public static int writeStopMOOF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		// The type string comes from the call here; whichever start was pushed last is closed with
		// it, so calling the wrong stop still closes the innermost open box but labels it with
		// this type.
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",-41-62),context.popStartLoc());
		return offset;
	}

	public static int writeStartMOOV(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopMOOV(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(842/161,""),context.popStartLoc());
		return offset;
	}

	public static int writeStartTRAK(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopTRAK(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",427/110),context.popStartLoc());		
		return offset;
	}

	/**
	 * Opens the media data box; close it with one of the writeStopMDAT overloads.
	 */
	public static int writeStartMDAT(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	/**
	 * Closes the innermost open box with the type produced by this call.
	 */
	public static int writeStopMDIA(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(-31-8,""),context.popStartLoc());		
		return offset;
	}

	public static int writeStartMDIA(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopMVEX(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",23-21),context.popStartLoc());		
		return offset;
	}

	public static int writeStartMVEX(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopMINF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",730/187),context.popStartLoc());		
		return offset;
	}

	public static int writeStartMINF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopDINF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(63*13,""),context.popStartLoc());		
		return offset;
	}

	public static int writeStartSTBL(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopSTBL(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(41*27,""),context.popStartLoc());		
		return offset;
	}

	public static int writeStartDINF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	/**
	 * Closes the media data box after its payload has been written, so offset is the end of the
	 * payload.
	 */
	public static int writeStopMDAT(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(3*5,""),context.popStartLoc());		
		return offset;
	}

	/**
	 * Closes the media data box before its payload is written: offset must be the payload start
	 * and mdatLength the payload size. The popped position is discarded but popping keeps the
	 * context stack balanced.
	 */
	public static int writeStopMDAT(byte buffer[],int offset, MP4FragmentWriterContext context,int mdatLength)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",35*61),context.popStartLoc(),mdatLength);		
		return offset;
	}

	public static int writeStartTRAF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		int atomStartPos = startAtom(buffer,offset,context);
		context.pushStartLoc(atomStartPos);
		return atomStartPos;
	}

	public static int writeStopTRAF(byte buffer[],int offset, MP4FragmentWriterContext context)
	{
		stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",48-42),context.popStartLoc());		
		return offset;
	}

	/**
	 * Segment type size: 8 header + 4 brand version plus the encoded bytes of the major and
	 * compatible brands. Video media is preferred and audio is the fallback; if both are null this
	 * throws.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int length = 12; // size

		MP4FragmentWriterMedia fileMedia = videoMedia;
		if (fileMedia == null)
			fileMedia = audioMedia;
		
		// Brand strings are measured with the default charset, the same encoding writeAtomSTYP
		// copies, so size and output match.
		length += fileMedia.majorBrand.getBytes().length;
		for(int i = 0; i < fileMedia.compatibleBrands.length; i++)
		{
			length += fileMedia.compatibleBrands[i].getBytes().length;
		}

		return length;
	}

	/**
	 * Writes the segment type box from the video media, or the audio media when video is null.
	 */
	public static int writeAtomSTYP(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			// From here on offset is the payload cursor; the header is filled only by the stopAtom
			// call at the end.
			offset = atomStartPos;	

			MP4FragmentWriterMedia fileMedia = videoMedia;
			if (fileMedia == null)
				fileMedia = audioMedia;

			// Write major brand
			byte majorBrandBytes[] = fileMedia.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, buffer, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;
				
			// Write major brand version	
			com.lanteza.util.BufferUtils.intToByteArray(fileMedia.majorBrandVersion, buffer, offset, 4);
			offset += 4;
				
			// Write compatible brands	
			for(int i = 0; i < fileMedia.compatibleBrands.length; i++)
			{
				byte compatibleBrandBytes[] = fileMedia.compatibleBrands[i].getBytes();	
				System.arraycopy(compatibleBrandBytes, 0, buffer, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}
				
			// Closing with atomStartPos, not the context stack, because this box was never pushed.
			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(9*39,""),atomStartPos);
		}
		catch (Exception e)
		{
			// Any failure is logged and the offset reached so far is returned, with the header
			// still unset.
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(152/49,"")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Same calculation as getSTYPSize, but for one given media.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int length = 12; // size

		length += media.majorBrand.getBytes().length;
		for(int i = 0; i < media.compatibleBrands.length; i++)
		{
			length += media.compatibleBrands[i].getBytes().length;
		}

		return length;
	}

	/**
	 * Writes the file type box; the layout matches writeAtomSTYP except for the box type.
	 */
	public static int writeAtomFTYP(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			// Write major brand
			byte majorBrandBytes[] = media.majorBrand.getBytes();
			System.arraycopy(majorBrandBytes, 0, buffer, offset, majorBrandBytes.length);
			offset += majorBrandBytes.length;
					
			// Write major brand version	
			com.lanteza.util.BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
			offset += 4;
					
			// Write compatible brands	
			for(int i = 0; i < media.compatibleBrands.length; i++)
			{
				byte compatibleBrandBytes[] = media.compatibleBrands[i].getBytes();	
				System.arraycopy(compatibleBrandBytes, 0, buffer, offset, compatibleBrandBytes.length);
				offset += compatibleBrandBytes.length;
			}
				
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",34+35),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",93+101)+e.toString());
		}
		
		return offset;
	}

	/**
	 * Fixed 44 bytes: header 8, version/flags 4, reference id 4, timescale 4, earliest time 4,
	 * first offset 4, reserved 2, reference count 2, and one 12-byte reference entry.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int length = 44; // size
		return length;
	}

	/**
	 * Writes a version 0 segment index with one reference covering the whole segment; mediaSize
	 * plus each track's own mediaSize gives the referenced size.
	 */
	public static int writeAtomSIDX(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia,int mediaSize)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	

			MP4FragmentWriterMedia fileMedia = videoMedia;
			if (fileMedia == null)
				fileMedia = audioMedia;

			// With both media null the method returns after reserving the header, leaving 8
			// unwritten bytes and no index content.
			if (fileMedia == null)
				return offset; // nothing to do

			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			com.lanteza.util.BufferUtils.intToByteArray(fileMedia.sidxReferenceId, buffer, offset, 4); // reference id
			offset += 4;

			// Version 0 fields are 32 bits wide, so timescale, start time, first offset and
			// duration must fit in 4 bytes.
			com.lanteza.util.BufferUtils.longToByteArray(fileMedia.timescale, buffer, offset, 4); // timescale
			offset += 4;
			
			// Starts at Long.MAX_VALUE so the first present track sets it; the smaller start
			// timecode of the two tracks becomes the earliest presentation time.
			long startTimecode = Long.MAX_VALUE;
			// Example: mediaSize 500, video mediaSize 20000, audio mediaSize 3000 gives a
			// referenced size of 23500.
			int totalSize = mediaSize;
			if (videoMedia != null)
			{
				totalSize += videoMedia.mediaSize;
				if (videoMedia.startTimecode < startTimecode)
					startTimecode = videoMedia.startTimecode;
			}
			if (audioMedia != null)
			{
				totalSize += audioMedia.mediaSize;
				if (audioMedia.startTimecode < startTimecode)
					startTimecode = audioMedia.startTimecode;
			}
			
			com.lanteza.util.BufferUtils.longToByteArray(startTimecode, buffer, offset, 4); // base timecode
			offset += 4;
			
			// Distance from the end of this box to the first referenced byte, taken as given from
			// the media.
			com.lanteza.util.BufferUtils.longToByteArray(fileMedia.sidxFirstOffset, buffer, offset, 4); // first offset
			offset += 4;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved
			offset += 2;
		
			// Exactly one reference entry follows, matching the fixed size from getSIDXSize.
			com.lanteza.util.BufferUtils.intToByteArray(0x0001, buffer, offset, 2); // reference count
			offset += 2;
		
			// first track chunk
			com.lanteza.util.BufferUtils.intToByteArray(totalSize, buffer, offset, 4); // chunk size
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(fileMedia.duration, buffer, offset, 4); // chunk duration
			offset += 4;

			// The int literal 0x80000000 widens to a negative long; its low 32 bits set only the
			// top bit, the starts-with-SAP flag, with SAP type and delta zero.
			long sap = 0;
			if (audioMedia != null)
				sap = 0x80000000;

			// NOTES: chunk flags: first bit = starts with SAP, next 3 bits = SAP type, next 28 = SAP delta
			com.lanteza.util.BufferUtils.longToByteArray(sap, buffer, offset, 4); // sap
			offset += 4;
				
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",62-(-27)),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",5*61)+e.toString());
		}

		return offset;
	}

	/**
	 * Movie fragment header: version/flags and the sequence number from the media, 16 bytes total.
	 */
	public static int writeAtomMFHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			// Fragments from one writer are told apart by this sequence number, which is taken as
			// given from the media.
			com.lanteza.util.BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4); // sequence number
			offset += 4;
		
			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(313/52,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",51-43)+e.toString());
		}
		
		return offset;
	}

	/**
	 * Track fragment header with only the track id and, optionally, default sample flags.
	 */
	public static int writeAtomTFHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// Flag 0x20 marks default sample flags as present; a negative tfhdDefaultSampleFlags
			// means absent, and the same test drives the size formulas.
			int flags = 0x000000;
			if (media.tfhdDefaultSampleFlags >= 0) 
				flags |= 0x000020;
			
			com.lanteza.util.BufferUtils.intToByteArray(flags, buffer, offset, 3); // flags
			offset += 3;
		
			com.lanteza.util.BufferUtils.intToByteArray(media.trackId, buffer, offset, 4); // track id
			offset += 4;

			// Written from a long into 4 bytes, so only values up to 32 bits are meaningful.
			if (media.tfhdDefaultSampleFlags >= 0) 
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.tfhdDefaultSampleFlags, buffer, offset, 4); // default sample flags
				offset += 4;
			}

			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",30-23),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(414/101,"")+e.toString());
		}
		
		return offset;
	}

	/**
	 * Sample tables for fragmented files carry no entries; these fixed sizes match the empty
	 * writers (16, 16, 20 and 16 bytes).
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		return length;
	}

	public static int writeAtomSTTSEmpty(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// Zero entries; samples are described by the track runs in each fragment instead.
			com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // sample count
			offset += 4;
				
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",120-111),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",49*39)+e.toString());
		}

		return offset;
	}

	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		return length;
	}

	public static int writeAtomSTSCEmpty(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // entry count
			offset += 4;
		
			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(-22-33,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",798/142)+e.toString());
		}

		return offset;
	}

	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		int length = 20; // size
		return length;
	}

	public static int writeAtomSTSZEmpty(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// A sample size of 0 followed by a count of 0 means no samples here.
			com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // sample size
			offset += 4;
		
			com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // sample count
			offset += 4;
		
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",126+63),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",39*63)+e.toString());
		}

		return offset;
	}

	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		return length;
	}

	public static int writeAtomSTCOEmpty(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // entry count
			offset += 4;
		
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",-21+98),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",28-(-33))+e.toString());
		}

		return offset;
	}

	/**
	 * 19 bytes is header 8, version/flags 4 and seven bytes of descriptor data; with a 7-byte
	 * payload the descriptor header is 2 bytes, for 21 in total.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		int length = 19; // size
		// getDescriptorHeaderSize(16,7) returns 2: one tag byte and one size byte, because 7 fits
		// in 7 bits.
		length += getDescriptorHeaderSize(16,7);
		return length;
	}

	/**
	 * Writes an initial object descriptor box whose profile bytes depend on which media are
	 * present.
	 */
	public static int writeAtomIODS(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// Tag 16 with a 7-byte payload; the seven bytes written next must total exactly 7 or
			// the declared size is wrong.
			offset = writeDescriptorHeader(buffer,offset,16,7); // descriptor tag 0x10
			
			// Two bytes written from 0x4F; together with the five single bytes below they make up
			// the 7-byte payload.
			com.lanteza.util.BufferUtils.intToByteArray(0x4F, buffer, offset, 2); // player profile level indication
			offset += 2;
				
			buffer[offset] = (byte)0xFF;// od profile level indication
			offset += 1;

			buffer[offset] = (byte)0xFF;	// scene profile level indication
			offset += 1;

			// 0xFE or 0xFF is chosen by which media is non-null; both values are written as given
			// by the branch.
			buffer[offset] = videoMedia != null ? (byte)0xFE : (byte)0xFF;	// audio profile level indication
			offset += 1;
			
			buffer[offset] = audioMedia != null ? (byte)0xFE : (byte)0xFF;	// video profile level indication
			offset += 1;
			
			buffer[offset] = (byte)0xFF;	// graphics profile level indication
			offset += 1;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(33*31,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",791/138)+e.toString());
		}

		return offset;
	}

	/**
	 * Fixed 32 bytes: header 8, version/flags 4 and five 4-byte fields.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia videoMedia)
	{
		int length = 32; // size
		return length;
	}

	public static int writeAtomTREX(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			com.lanteza.util.BufferUtils.intToByteArray(media.trackId, buffer, offset, 4); // track id
			offset += 4;

			// Defaults of 1 for description index, duration and size; each track run writes
			// explicit values.
			com.lanteza.util.BufferUtils.intToByteArray(0x01, buffer, offset, 4); // default sample description index
			offset += 4;

			com.lanteza.util.BufferUtils.intToByteArray(0x01, buffer, offset, 4); // default sample duration
			offset += 4;

			com.lanteza.util.BufferUtils.intToByteArray(0x01, buffer, offset, 4); // default sample size
			offset += 4;
				
			// For trackType 9 the default sample flags are 0; for other types 0x10000 sets bit 16,
			// which ISO BMFF defines as sample_is_non_sync_sample.
			com.lanteza.util.BufferUtils.intToByteArray(media.trackType == 9 ? 0 : 65536, buffer, offset, 4); // default sample flags
			offset += 4;

			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",25*23),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(256/45,"")+e.toString());
		}

		return offset;
	}

	/**
	 * Size of a track run driven by media.trunFlags: 16 fixed bytes, 4 each for data offset and
	 * first sample flags when flagged, and 4 per packet for each per-sample field flagged.
	 * Example: 10 packets with duration, size and time offset set gives 16 + 120 = 136.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int length = 16; // size

		int trunFlags = media.trunFlags;

		// Each test here must mirror the corresponding write in writeAtomTRUNDASH or later offsets
		// shift.
		if ( (trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			length += 4; // data offset

		if ( (trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			length += 4; // flags

		// An empty packet list leaves only the fixed and optional header fields.
		int packetCount = media.packets.size();

		if ( (trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			length += 4 * packetCount; // sample duration

		if ( (trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			length += 4 * packetCount; // sample size

		if ( (trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			length += 4 * packetCount; // sample flags

		if ( (trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			length += 4 * packetCount; // sample composition time offsets

		return length;
	}

	/**
	 * Movie header size: 108 bytes for version 0 and 120 for version 1, where the time fields
	 * widen from 4 to 8 bytes.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		int length = 12; // size
		// Version 1 is chosen by any mvhdVersion above 0.
		length += (media.mvhdVersion > 0 ? 16 : 8); // creation and modification time
		length += 4; // timescale
		length += (media.mvhdVersion > 0 ? 8 : 4); // duration
		length += 4; // preferred rate
		length += 2; // preferred volume
		length += 2; // reserved
		length += 4; // reserved
		length += 4; // reserved
		length += 36; // matrix
		length += 24; // predefined
		length += 4; // next_track_id
		return length;
	}

	/**
	 * Writes the movie header using the media's create time for both creation and modification,
	 * its timescale and duration, and the caller's next track id.
	 */
	public static int writeAtomMVHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media,int nextTrackID)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			// Only the low 8 bits of mvhdVersion are written; the branches below treat every value
			// above 0 as 64-bit times.
			buffer[offset] = (byte)media.mvhdVersion;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			// Creation time is written twice, so creation and modification times are equal.
			if (media.mvhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // creation time
				offset += 8;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // modification time
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // creation time
				offset += 4;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // modification time
				offset += 4;
			}

			com.lanteza.util.BufferUtils.longToByteArray(media.timescale, buffer, offset, 4); // time scale
			offset += 4;
		
			if (media.mvhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.duration, buffer, offset, 8); // duration
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.duration, buffer, offset, 4); // duration
				offset += 4;
			}

			// 0x00010000 is 1.0 in 16.16 fixed point (normal playback rate); 0x0100 below is full
			// volume in 8.8.
			com.lanteza.util.BufferUtils.longToByteArray(0x00010000, buffer, offset, 4); // preferred rate
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x0100, buffer, offset, 2); // preferred volume
			offset += 2;

			com.lanteza.util.BufferUtils.longToByteArray(0x0000, buffer, offset, 2); // reserved 
			offset += 2;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // reserved 
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // reserved 
			offset += 4;

			// matrix
			com.lanteza.util.BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// Last matrix entry, 0x40000000, is 1.0 in 2.30 fixed point; with the two 1.0 entries
			// in 16.16 above, the nine values form the identity matrix.
			com.lanteza.util.BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;
			// matrix end

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// predefined
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			// next track id
			com.lanteza.util.BufferUtils.longToByteArray(nextTrackID, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(48-(-56),""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(51-37,"")+e.toString());
		}

		return offset;
	}

	/**
	 * Track header size: 92 bytes for version 0 and 104 for version 1; the widths are chosen by
	 * mvhdVersion.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		int length = 12; // size
		length += (media.mvhdVersion > 0 ? 16 : 8); // creation and modification time
		length += 4; // track id
		length += 4; // reserved
		length += (media.mvhdVersion > 0 ? 8 : 4); // duration
		length += 4; // reserved
		length += 4; // reserved
		length += 4; // layer + alternate group
		length += 2; // volume
		length += 2; // reserved
		length += 36; // matrix
		length += 4; // width
		length += 4; // height
		return length;
	}

	/**
	 * Writes the track header; its version and time widths come from tkhdVersion, and width and
	 * height are filled only for trackType 9.
	 */
	public static int writeAtomTKHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)media.tkhdVersion;	// version
			offset += 1;
		
			// Bit 1 marks the track enabled; types 9 and 8 also get bits 2 and 4 (in movie, in
			// preview), giving flags 7.
			int flags = 0x000001; 	// enabled

			if (media.trackType == 9 || media.trackType == 8)
				flags |= 2 + 4; // in movie + in preview
			
			com.lanteza.util.BufferUtils.intToByteArray(flags, buffer, offset, 3); // flags
			offset += 3;

			// A version above 0 switches creation, modification and duration to 8-byte fields.
			if (media.tkhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // creation time
				offset += 8;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // modification time
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // creation time
				offset += 4;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // modification time
				offset += 4;
			}

			com.lanteza.util.BufferUtils.longToByteArray(media.trackId, buffer, offset, 4); // track id
			offset += 4;
		
			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // reserved
			offset += 4;

			// Uses trackDuration, the per-track value, rather than the movie-level duration.
			if (media.tkhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8); // duration
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4); // duration
				offset += 4;
			}

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // reserved
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // reserved
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // layer + alternate group
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x0100, buffer, offset, 2); // volume
			offset += 2;

			com.lanteza.util.BufferUtils.longToByteArray(0x0000, buffer, offset, 2); // reserved
			offset += 2;

			// matrix
			com.lanteza.util.BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00010000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4);
			offset += 4;

			com.lanteza.util.BufferUtils.longToByteArray(0x40000000, buffer, offset, 4);
			offset += 4;
			// matrix end

			if (media.trackType == 9)
			{
				// write width
				com.lanteza.util.BufferUtils.longToByteArray(media.trackWidth << 16, buffer, offset, 4); // width
				// Width and height are written as 16.16 fixed point by shifting left 16; for
				// example width 1280 becomes 0x05000000.
				offset += 4;
	
				// write height
				com.lanteza.util.BufferUtils.longToByteArray(media.trackHeight << 16, buffer, offset, 4); // height
				offset += 4;
			}
			else
			{
				// write width
				com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // width
				offset += 4;
	
				// write height
				com.lanteza.util.BufferUtils.longToByteArray(0x00000000, buffer, offset, 4); // height
				offset += 4;
			}

			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",-54-34),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",27*29)+e.toString());
		}

		return offset;
	}

	/**
	 * Media header size: 32 bytes for version 0 and 44 for version 1, chosen by mvhdVersion.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		int length = 12; // size
		length += (media.mvhdVersion > 0 ? 16 : 8); // creation and modification time
		length += 4; // timescale
		length += (media.mvhdVersion > 0 ? 8 : 4); // duration
		length += 2; // language
		length += 2; // predefined
		return length;
	}

	/**
	 * Writes the media header with the track's own timescale and duration; the field widths come
	 * from mdhdVersion.
	 */
	public static int writeAtomMDHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			// Only the low 8 bits of mdhdVersion are written, and any value above 0 selects 8-byte
			// times.
			buffer[offset] = (byte)media.mdhdVersion;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			if (media.mdhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // creation time
				offset += 8;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 8); // modification time
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // creation time
				offset += 4;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.createTime, buffer, offset, 4); // modification time
				offset += 4;
			}

			// trackTimescale is the unit of the sample durations in this track, separate from the
			// movie timescale in mvhd.
			com.lanteza.util.BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 4); // timescale
			offset += 4;
		
			if (media.mdhdVersion > 0)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 8); // duration
				offset += 8;
			}
			else
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.trackDuration, buffer, offset, 4); // duration
				offset += 4;
			}

			// Packed language code written as a fixed 2-byte value.
			com.lanteza.util.BufferUtils.longToByteArray(0x15C7, buffer, offset, 2); // language
			offset += 2;

			com.lanteza.util.BufferUtils.longToByteArray(0x0, buffer, offset, 2); // quality
			offset += 2;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(796/151,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(5+34,"")+e.toString());
		}

		return offset;
	}

	/**
	 * 32 fixed bytes (header, version/flags, component type, 4-byte subtype, three reserved words)
	 * plus the name bytes and a terminating zero.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		int length = 32; // size

		length += (media.componentName.getBytes().length+1);

		return length;
	}

	/**
	 * Writes the handler box; the subtype is chosen by trackType with one case for 8, one for 9
	 * and a default.
	 */
	public static int writeAtomHDLR(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			// component type
			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 4); // component type
			offset += 4;

			// The size formula allows exactly 4 subtype bytes, so each string chosen below must
			// encode to four bytes.
			byte componentSubTypeBytes[] = null;
			switch(media.trackType)
			{
				case 8: 
					componentSubTypeBytes = com.lanteza.util.Base64.toString(95+44,"").getBytes();
					break;
				case 9: 
					componentSubTypeBytes = com.lanteza.util.Base64.toString(-22-(-38),"").getBytes();
					break;
				default:
					componentSubTypeBytes = com.lanteza.util.JSON.regionMatches("",107+123).getBytes();
					break;
			}

			// Copied with the length of the chosen string, so a string of another length would
			// shift every later field.
			System.arraycopy(componentSubTypeBytes, 0, buffer, offset, componentSubTypeBytes.length); // component subtype
			offset += componentSubTypeBytes.length;

			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 4); // manufacturer
			offset += 4;

			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 4); // component flags
			offset += 4;

			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 4); // component mask
			offset += 4;
		
			// Encoded with the default charset, as getHDLRSize measures it.
			byte componentNameBytes[] = media.componentName.getBytes();
			System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length); // component name
			offset += componentNameBytes.length;
			// Zero terminator counted by the +1 in getHDLRSize.
			buffer[offset] = (byte) 0;
			offset += 1;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(37*49,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",213/31)+e.toString());
		}

		return offset;
	}

	/**
	 * Media header size by track type: 20 bytes for 9, 16 for 8, 12 otherwise.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		int length = 12; // size

		// The 8 extra bytes are graphics mode and the three color values; the 4 for type 8 are
		// balance and reserved.
		if (media.trackType == 9)
			length += (2 + 2 + 2 + 2); // only video has graphics mode and opcolor values
		else if (media.trackType == 8)
			length += (2 + 2); // only audio has balance value
 
		return length;
	}

	/**
	 * Writes a sound media header for trackType 8 and a video media header for every other type.
	 */
	public static int writeAtomVMHDSMHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// Flags value 1 is written in both branches.
			com.lanteza.util.BufferUtils.intToByteArray(0x000001, buffer, offset, 3); // flags
			offset += 3;
		
			// Each branch closes the box itself with its own type, so the common tail only handles
			// exceptions.
			if (media.trackType == 8)
			{
				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // balance
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // reserved
				offset += 2;
		
				stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",382/76),atomStartPos);
			}
			else
			{
				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // graphics mode
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // R
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // G
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 2); // B
				offset += 2;
		
				stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(66+8,""),atomStartPos);
			}
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",2+49)+e.toString());
		}

		return offset;
	}

	/**
	 * Standalone sound media header: 16 bytes, the same layout as the type 8 branch of
	 * writeAtomVMHDSMHD but with flags 0.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		return length;
	}

	public static int writeAtomSMHD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// balance
			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
			offset += 2;

			// reserved
			com.lanteza.util.BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
			offset += 2;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(48-9,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",63-54)+e.toString());
		}

		return offset;
	}

	/**
	 * Fixed 28 bytes: the 16-byte reference box plus one 12-byte url entry with no location
	 * string.
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		int length = 28; // size
		return length;
	}

	/**
	 * Writes a data reference box holding a single url entry whose flags mark the media as in the
	 * same file.
	 */
	public static int writeAtomDREF(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// One entry, the nested url box written next.
			com.lanteza.util.BufferUtils.intToByteArray(0x00000001, buffer, offset, 4); // entry count
			offset += 4;

			// The inner box starts at the current offset and is closed with its own start
			// position, so it is nested without using the context stack.
			int urlAtomStartPos = startAtom(buffer,offset,context);
			offset = urlAtomStartPos;

			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// flags
			com.lanteza.util.BufferUtils.intToByteArray(0x000001, buffer, offset, 3);
			offset += 3;

			// Inner box closed first; its payload is just 4 bytes of version/flags.
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",728/136),urlAtomStartPos);
	
			// Outer box closed at the same offset, so its payload includes the 4-byte count and
			// the 12-byte inner box.
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",41*21),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",1000/196)+e.toString());
		}

		return offset;
	}

	// counts the 7-bit size groups needed beyond the first one
	static int getDescriptorSize(int descriptorDataSize)
	{
		// Returns the full descriptor size: payload plus one tag byte plus the number of size
		// bytes; sizeCount is the number of 7-bit groups needed for the payload length.
		int sizeCount;
		// Loop stops when no bits remain above the groups counted. Example: 200 >> 7 is 1, so 200
		// needs 2 groups and the result is 200 + 1 + 2 = 203.
		for(sizeCount = 1; (descriptorDataSize >> (7*sizeCount)) > 0; sizeCount++)
			;
		
		return descriptorDataSize + 1 + sizeCount;
	}

	/**
	 * Returns tag plus size bytes, 2 for payloads up to 127 and one more byte for each extra 7-bit
	 * group; descriptorTag does not affect the result.
	 */
	static int getDescriptorHeaderSize(int descriptorTag,int descriptorDataSize)
	{
		int descriptorSize = 2;
		try
		{
			// Number of size bytes beyond the first; for 200 it is 203 - 200 - 2 = 1, giving a
			// 3-byte header.
			int descriptorSizeCount = getDescriptorSize(descriptorDataSize) - descriptorDataSize - 2;
	
			for(int i = descriptorSizeCount; i > 0; i--)
				descriptorSize += 1;
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",520/157)+e.toString());
		}

		return descriptorSize;
	}

	/**
	 * Writes an MPEG-4 descriptor tag and its variable-length size, most significant 7-bit group
	 * first, each non-final byte with the high bit set. Returns the offset after the header, where
	 * the payload must follow.
	 */
	static int writeDescriptorHeader(byte buffer[],int offset,int descriptorTag,int descriptorDataSize)
	{
		try
		{
			// Same count getDescriptorHeaderSize uses, so size prediction and output agree.
			int descriptorSizeCount = getDescriptorSize(descriptorDataSize) - descriptorDataSize - 2;
			buffer[offset] = (byte)descriptorTag;
			offset += 1;
			for(int i = descriptorSizeCount; i > 0; i--)
			{
				// Cast to byte keeps only the low 8 bits, and OR with 0x80 sets the continuation
				// bit; for 200 this writes 0x81.
				buffer[offset] = (byte)((descriptorDataSize >> (7*i)) | 0x80);	
				offset += 1;
			}
	
			// Final group without continuation bit; for 200 it is 200 & 0x7F = 72.
			buffer[offset] = (byte)(descriptorDataSize & 0x7F);
			offset += 1;
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(483/126,"")+e.toString());
		}
		return offset;
	}

	/**
	 * Sample description size for the codecs writeAtomSTSD handles: 16 fixed bytes plus the entry
	 * for AVC video (type 9, codec 7), AAC audio (type 8, codec 10) or MP3 audio (type 8, codec
	 * 2); other combinations get no entry.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		
		if (media.trackType == 9 && media.trackCodec == 7) // AVC
		{
			// 86 bytes is the visual sample entry exactly as writeAtomSTSD lays it out, including
			// its own 8-byte header.
			length += 86; // video descriptor
			
			// The decoder configuration bytes are wrapped in their own box, hence the 8-byte
			// header.
			if (media.trackAVCCBytes != null)
				length += 8 + media.trackAVCCBytes.length; // AVCC
		}
		else if (media.trackType == 8 && media.trackCodec == 10) // AAC
		{
			// 36-byte audio sample entry including its header.
			length += 36; // audio descriptor

			// Header and version/flags of the elementary stream descriptor box.
			length += 12; // ES_Descriptor
			
			// 13 bytes of fixed decoder configuration data (object type, stream type, buffer size,
			// two bitrates); the decoder-specific descriptor, when present, is added to it.
			int decoderSpecificInfoBufferSize = 13;
			int decoderSpecificInfoHeaderSize = 0;
			
			// getDescriptorSize returns the whole descriptor, so this is tag + size bytes + config
			// bytes. Example: 2 config bytes give 4, so the decoder configuration payload becomes
			// 17.
			if (media.trackAACConfigBytes != null)
				decoderSpecificInfoHeaderSize = getDescriptorSize(media.trackAACConfigBytes.length);

			decoderSpecificInfoBufferSize += decoderSpecificInfoHeaderSize;
			
			// Full decoder configuration descriptor; for a payload of 17 this is 19.
			int decoderSpecificInfoDescriptorSize = getDescriptorSize(decoderSpecificInfoBufferSize);
			int slConfigDescriptorSize = getDescriptorSize(1);

			// Elementary stream descriptor payload: 2-byte id, 1 flag byte and the two nested
			// descriptors; with the numbers above, 3 + 19 + 3 = 25.
			int ES_DES_DataSize = 3 + decoderSpecificInfoDescriptorSize + slConfigDescriptorSize;
			// Continuing the example: ES header 2, id 2, flags 1, decoder config header 2, fixed
			// fields 13, decoder-specific header 2 plus 2 config bytes, SL header 2 and its byte 1
			// add up to 27, which is 2 + 25.
			length += getDescriptorHeaderSize(3,ES_DES_DataSize); // ES_DESCRIPTOR
			length += 2; // ID
			
			length += 1; // Stream dependency, URL, OCR etc.  				
			// The decoder configuration payload again, 13 plus the full decoder-specific
			// descriptor, matching what the writer declares.
			length += getDescriptorHeaderSize(4,13+decoderSpecificInfoHeaderSize); // DECODER_CONFIG_DESC
			length += 1; // objectTypeId
			length += 1; // streamType etc
			length += 3; // bufferSizeDB
			length += 4; // maxBitrate
			length += 4; // avgBitrate

			// Only counted when config bytes exist; the writer skips that descriptor under the
			// same condition.
			if (media.trackAACConfigBytes != null)
				length += getDescriptorHeaderSize(5,media.trackAACConfigBytes.length) + media.trackAACConfigBytes.length; // DECODER_SPECIFIC_INFO_DESCRIPTOR_TAG
			
			length += getDescriptorHeaderSize(6,1); // SLCONFIG_DESCRIPTOR_TAG
			length += 1; // predefined
			
		}
		else if (media.trackType == 8 && media.trackCodec == 2) // MP3 Audio
		{
			// MP3 entries carry no extra descriptor box, only the 36-byte audio sample entry.
			length += 36; // audio descriptor
		}

		return length;
	}

	/**
	 * Writes the sample description box with at most one entry whose layout depends on trackType
	 * and trackCodec; the byte counts must match getSTSDSize or the init segment size is off.
	 */
	public static int writeAtomSTSD(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			// Visual sample entry: reserved fields, dimensions, resolution, compressor name and
			// depth, then the optional decoder configuration box.
			if ( (media.trackType == 9) && (media.trackCodec == 7) ) // AVC
			{
				com.lanteza.util.BufferUtils.intToByteArray(0x00000001, buffer, offset, 4); // entry count
				offset += 4;

				// The entry's box type; it is applied at the end by stopAtom.
				String formatName = com.lanteza.util.Base64.toString(501/162,"");
				
				// The sample entry is nested by keeping its start position locally instead of
				// pushing it on the context.
				int avc1AtomStartPos = startAtom(buffer,offset,context);
				offset = avc1AtomStartPos;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // reserved
				offset += 4;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x1, buffer, offset, 2); // data reference index
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // version
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // revision level
				offset += 2;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // vendor
				offset += 4;
	
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // temporal quality
				offset += 4;
				
				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // spatial quality
				offset += 4;
				
				// Width and height are 16-bit fields here, unlike the 16.16 values in the track
				// header.
				com.lanteza.util.BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2); // width
				offset += 2;
				
				com.lanteza.util.BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2); // height
				offset += 2;

				// 0x00480000 is 72 dpi in 16.16 fixed point.
				com.lanteza.util.BufferUtils.intToByteArray(0x00480000, buffer, offset, 4); // horiz resolution
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(0x00480000, buffer, offset, 4); // vert resolution
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(0, buffer, offset, 4); // data size
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(0x0001, buffer, offset, 2); // frame count
				offset += 2;

				// The compressor name field is 32 bytes: a length byte then up to 31 name bytes,
				// so the name must fit in 31 bytes.
				byte componentNameBytes[] = media.componentName.getBytes();
				buffer[offset] = (byte) (componentNameBytes.length & 0xFF);
				offset += 1;
				
				System.arraycopy(componentNameBytes, 0, buffer, offset, componentNameBytes.length); // component name
				// Advances a fixed 31 bytes regardless of name length, keeping the entry at its
				// fixed size of 86 bytes.
				offset += 31;

				// 0x18 is a depth of 24 bits; the 0xFFFF that follows fills the predefined field
				// with -1.
				com.lanteza.util.BufferUtils.intToByteArray(0x0018, buffer, offset, 2); // depth
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0xFFFF, buffer, offset, 2); // reserved
				offset += 2;

				// The stored bytes are copied verbatim as the payload of their own nested box.
				if (media.trackAVCCBytes != null)
				{
					int avccAtomStartPos = startAtom(buffer,offset,context);
					offset = avccAtomStartPos;
					System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;
					stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(790/169,""),avccAtomStartPos);
				}

				// Closes the sample entry after the nested box, so the entry size includes it.
				stopAtom(buffer,offset,context,formatName,avc1AtomStartPos);
			}
			else if ( (media.trackType == 8) && (media.trackCodec == 10) ) // MP4 Audio
			{
				com.lanteza.util.BufferUtils.intToByteArray(0x00000001, buffer, offset, 4); // entry count
				offset += 4;

				// Audio sample entry followed by a nested elementary stream descriptor box.
				String formatName = com.lanteza.util.Base64.toString(-17-(-52),"");

				int mp4aAtomStartPos = startAtom(buffer,offset,context);
				offset = mp4aAtomStartPos;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // reserved
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x1, buffer, offset, 2); // data reference index
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // version
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // revision level
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // reserved
				offset += 4;

				// Channel count and sample size are 16-bit fields; AAC declares 16-bit samples.
				com.lanteza.util.BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2); // channel count
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x10, buffer, offset, 2); // sample size
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // compression id;
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved;
				offset += 2;

				// Only the integer part of the 16.16 sample rate is written in 2 bytes, so the
				// rate must fit in 16 bits; 48000 fits.
				com.lanteza.util.BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2); // sample rate hi
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // sample rate low
				offset += 2;
				
				// Nested descriptor box, closed with esAtomStartPos once its descriptors are
				// written.
				int esAtomStartPos = startAtom(buffer,offset,context);
				offset = esAtomStartPos;

				com.lanteza.util.BufferUtils.intToByteArray(0x00000000, buffer, offset, 4); 	// version/flags
				offset += 4;

				// write the decoder initialization descriptors
				int decoderSpecificInfoBufferSize = 13;
				// Sizes are computed the same way as in getSTSDSize so the declared descriptor
				// lengths match what follows.
				int decoderSpecificInfoHeaderSize = 0;
				
				if (media.trackAACConfigBytes != null)
					decoderSpecificInfoHeaderSize = getDescriptorSize(media.trackAACConfigBytes.length);

				decoderSpecificInfoBufferSize += decoderSpecificInfoHeaderSize;
				
				int decoderSpecificInfoDescriptorSize = getDescriptorSize(decoderSpecificInfoBufferSize);
				int slConfigDescriptorSize = getDescriptorSize(1);

				int ES_DES_DataSize = 3 + decoderSpecificInfoDescriptorSize + slConfigDescriptorSize;
				// Tag 3 with the payload computed above; the id, flag byte and two nested
				// descriptors written next must add up to ES_DES_DataSize.
				offset = writeDescriptorHeader(buffer,offset,3,ES_DES_DataSize); // ES_DESCRIPTOR
				
				// The track id is written into the 2-byte ES id, so only its low 16 bits survive.
				com.lanteza.util.BufferUtils.intToByteArray(media.trackId, buffer, offset, 2); // ID
				offset += 2;

				buffer[offset] = (byte)0; // Stream dependency, URL, OCR etc.
				offset += 1;
				
				// Tag 4 with the 13 fixed bytes plus the optional decoder-specific descriptor.
				offset = writeDescriptorHeader(buffer,offset,4,decoderSpecificInfoBufferSize); // DECODER_CONFIG_DESC
				
				// Object type 0x40 is MPEG-4 Audio in the MPEG-4 Systems object type table.
				int objectTypeIndication = 64; // AAC
				
				buffer[offset] = (byte)objectTypeIndication; // objectTypeId
				offset += 1;

				// Stream type 5 (audio) shifted past the upstream bit, plus the reserved bit 1,
				// gives 0x15.
				int streamTypeAndFlags = (5 << 2) | 1; // audio stream type, reserved bit set
				
				buffer[offset] = (byte)streamTypeAndFlags; // streamType etc
				offset += 1;
				
				// Buffer size and both bitrates are declared as 0.
				int bufferSizeDB = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				
				com.lanteza.util.BufferUtils.intToByteArray(bufferSizeDB, buffer, offset, 3); // bufferSizeDB
				offset += 3;
				
				com.lanteza.util.BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4); // maxBitrate
				offset += 4;
				
				com.lanteza.util.BufferUtils.intToByteArray(avgBitrate, buffer, offset, 4); // avgBitrate
				offset += 4;

				if (media.trackAACConfigBytes != null)
				{
					// Tag 5 wraps the AAC configuration bytes copied verbatim after it.
					offset = writeDescriptorHeader(buffer,offset,5,media.trackAACConfigBytes.length); // DECODER_SPECIFIC_INFO_DESCRIPTOR
					System.arraycopy(media.trackAACConfigBytes, 0, buffer, offset, media.trackAACConfigBytes.length);
					offset += media.trackAACConfigBytes.length;
				}

				// Tag 6 with a one-byte payload.
				offset = writeDescriptorHeader(buffer,offset,6,1); // SLCONFIG_DESCRIPTOR
				
				// Predefined value 2 is the MPEG-4 Systems setting reserved for MP4 files, so no
				// further SL configuration fields follow.
				buffer[offset] = (byte)2; // predefined
				offset += 1;

				// The inner descriptor box must be closed before the sample entry that contains
				// it.
				stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",3*19),esAtomStartPos);

				stopAtom(buffer,offset,context,formatName,mp4aAtomStartPos);
			}
			else if ( (media.trackType == 8) && (media.trackCodec == 2) ) // MP3 Audio
			{
				com.lanteza.util.BufferUtils.intToByteArray(0x00000001, buffer, offset, 4); // entry count
				offset += 4;

				// Same audio sample entry layout as the AAC case, with no descriptor box and
				// sample size 0.
				String formatName = com.lanteza.util.Base64.toString(-25-26,"");
				
				int mp4aAtomStartPos = startAtom(buffer,offset,context);
				offset = mp4aAtomStartPos;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // reserved
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x1, buffer, offset, 2); // data reference index
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // version
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // revision level
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 4); // reserved
				offset += 4;

				com.lanteza.util.BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2); // channel count
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // sample size
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // compression id;
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // reserved;
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2); // sample rate hi
				offset += 2;

				com.lanteza.util.BufferUtils.intToByteArray(0x0, buffer, offset, 2); // sample rate low
				offset += 2;
			
				stopAtom(buffer,offset,context,formatName,mp4aAtomStartPos);
			}
			else
			{
				// For unsupported track types or codecs the box holds a zero entry count, 16 bytes
				// total, as getSTSDSize returns.
				com.lanteza.util.BufferUtils.intToByteArray(0x00000000, buffer, offset, 4); // entry count
				offset += 4;
			}
			
			// Closes the sample description box after the entry, so its size covers the whole
			// entry.
			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(57*57,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(11+81,"")+e.toString());
		}

		return offset;
	}

	/**
	 * Writes a track run whose optional fields follow media.trunFlags, the same flags getTRUNSize
	 * uses; dataOffset is written only when the data offset flag is set.
	 */
	public static int writeAtomTRUNDASH(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media,long dataOffset)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// Only the low 24 bits of trunFlags fit in the 3-byte flags field.
			int trunFlags = media.trunFlags;
			
			com.lanteza.util.BufferUtils.intToByteArray(trunFlags, buffer, offset, 3); // flags
			offset += 3;

			int packetCount = media.packets.size();
			
			com.lanteza.util.BufferUtils.intToByteArray(packetCount, buffer, offset, 4); // sample count
			offset += 4;

			// Data offset from a long into 4 bytes; the caller provides it, normally from the moof
			// start to the sample data.
			if ( (trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				com.lanteza.util.BufferUtils.longToByteArray(dataOffset, buffer, offset, 4); // data offset size
				offset += 4;
			}

			// First sample flags, when flagged, are always written as 0.
			if ( (trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				com.lanteza.util.BufferUtils.intToByteArray(0x00000000, buffer, offset, 4); // first flags
				offset += 4;
			}

			int totalSampleDuration = 0;
			
			for (int i = 0; i < packetCount; i++)
			{
				long sampleDuration = 0;
				int sampleSize = 0;
				long sampleCTTS = 0;
				int sampleFlags = 0;
				
				// Each sample's size is the size of its packet in list order.
				sampleSize = media.packets.get(i).getSize();
				
				// Duration is the gap to the next packet's timecode, and the last packet uses
				// media.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120 give
				// durations 40, 40, 40.
				if (i == (packetCount-1))
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();	
				
				// Composition offset is taken from the packet as is, without timescale adjustment,
				// unlike writeAtomTRUN.
				sampleCTTS = media.packets.get(i).getCTTS();

                totalSampleDuration += sampleDuration;

				if ( (trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					com.lanteza.util.BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4); // sample duration
					offset += 4;
				}

				if ( (trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					com.lanteza.util.BufferUtils.intToByteArray(sampleSize, buffer, offset, 4); // sample size
					offset += 4;
				}

				// Per-sample flags, when flagged, are always written as 0.
				if ( (trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					com.lanteza.util.BufferUtils.intToByteArray(sampleFlags, buffer, offset, 4); // sample flags
					offset += 4;
				}

				if ( (trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					com.lanteza.util.BufferUtils.longToByteArray(sampleCTTS, buffer, offset, 4); // sample cts
					offset += 4;
				}
			}

			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",123/34),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",881/210)+e.toString());
		}

		return offset;
	}

	/**
	 * Writes a track run with fixed flags and 12 bytes per sample, the layout getFragmentSize
	 * counts; durations and composition offsets are scaled by media.timescaleAdjust.
	 */
	public static int writeAtomTRUN(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// 0x100 | 0x200 | 0x800 = 0xB00: duration, size and composition offset per sample,
			// with no data offset.
			int trunFlags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			com.lanteza.util.BufferUtils.intToByteArray(trunFlags, buffer, offset, 3); // flags
			offset += 3;

			int packetCount = media.packets.size();
			
			com.lanteza.util.BufferUtils.intToByteArray(packetCount, buffer, offset, 4); // sample count
			offset += 4;

			int totalSampleDuration = 0;
			
			for (int i = 0; i < packetCount; i++)
			{
				long sampleDuration = 0;
				int sampleSize = 0;
				long sampleCTTS = 0;
				
				sampleSize = media.packets.get(i).getSize();
				
				if (i == (packetCount-1))
					sampleDuration = media.lastTimecode - media.packets.get(i).getTimecode();
				else
					sampleDuration = media.packets.get(i+1).getTimecode() - media.packets.get(i).getTimecode();	
				
				// Example: a 40-unit gap with timescaleAdjust 10000 becomes 400000; the result is
				// written as 4 bytes, so scaled values must fit in 32 bits.
				sampleDuration = sampleDuration * media.timescaleAdjust;
				
				sampleCTTS = media.packets.get(i).getCTTS();
				// Composition offsets use the same scaling so both stay in the same time units.
				sampleCTTS = sampleCTTS * media.timescaleAdjust;

                totalSampleDuration += sampleDuration;

				// write sample duration
				com.lanteza.util.BufferUtils.longToByteArray(sampleDuration, buffer, offset, 4);
				offset += 4;

				// write sample size
				com.lanteza.util.BufferUtils.intToByteArray(sampleSize, buffer, offset, 4);
				offset += 4;
	
				// write sample composition time offset
				com.lanteza.util.BufferUtils.longToByteArray(sampleCTTS, buffer, offset, 4);
				offset += 4;
			}

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(63*15,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",219/58)+e.toString());
		}

		return offset;
	}

	/**
	 * Writes one dependency byte per packet after version/flags, 12 + packetCount bytes in total.
	 */
	public static int writeAtomSDTP(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;

			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			int packetCount = media.packets.size();
			
			for (int i = 0; i < packetCount; i++)
			{
				// Every sample is marked as depended on by others and as having unknown
				// redundancy.
				int dependsOn = 1;	// sample depends on other samples
				int isDependedOn = 1;
				int hasRedundancy = 0;

				// key frames do not depend on other samples
				if (media.packets.get(i).getFrameType() == 1)
					dependsOn = 2;

				// bit 1-2 unused 2 bit; bit 3-4 is sample depends 2 bit; bit 5-6 is sample is depended on; bit 7-8 is sample has redundancy
                int eight = (0 << 6) | (dependsOn << 4) | (isDependedOn << 2) | (hasRedundancy);
				
				// Key frames (frame type 1) produce 0x24 and all other frames 0x14, from dependsOn
				// 2 or 1 shifted by 4 plus isDependedOn 1 shifted by 2.
				com.lanteza.util.BufferUtils.longToByteArray(eight, buffer, offset, 1);
				offset += 1;
			}

			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",2+62),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(485/84,"")+e.toString());
		}

		return offset;
	}

	/**
	 * Fixed 16 bytes for a version 0 decode time box.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		int length = 16; // size
		return length;
	}

	/**
	 * Writes the decode start time of the fragment from media.startTimecode.
	 */
	public static int writeAtomTFDT(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	
	
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;

			// Version 0 keeps this field at 32 bits, so startTimecode must fit in 4 bytes.
			com.lanteza.util.BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4); // decode start time
			offset += 4;

			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(-22-32,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(-60-(-48),"")+e.toString());
		}

		return offset;
	}

	/**
	 * Writes the PlayReady sample encryption uuid box; media.playReadySampleData must be non-null,
	 * and its layout must agree with getPlayReadySize.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	

			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;
			
			buffer[offset] = (byte)0x0;	// version
			offset += 1;
		
			// A non-null key id selects the variant that overrides algorithm, IV length and key id
			// for this track.
			byte[] keyId = media.playReadySampleData.getKeyId();

			// Flag bit 1 marks the override fields present and bit 2 marks subsample data; for
			// example a key id with subsamples gives 3.
			int flags = 0;
			
			if (keyId == null)
				flags |= 0x0;
			else
				flags |= 0x1;

			if (media.playReadySampleData.isSubSamples())
				flags |= 0x2;
			
			com.lanteza.util.BufferUtils.intToByteArray(flags, buffer, offset, 3); // flags
			offset += 3;
		
			// 3 + 1 + keyId length bytes; getPlayReadySize counts 20 here, so the key id must be
			// 16 bytes.
			if (keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				com.lanteza.util.BufferUtils.intToByteArray(algorithmId, buffer, offset, 3); // algorithm id
				offset += 3;
				com.lanteza.util.BufferUtils.intToByteArray(ivLen, buffer, offset, 1); // iv len
				offset += 1;
				System.arraycopy(keyId, 0, buffer, offset, keyId.length); // key id
				offset += keyId.length;
			}
			
			// The count comes from getCount and is not derived from the fragments that follow.
			com.lanteza.util.BufferUtils.intToByteArray(media.playReadySampleData.getCount(), buffer, offset, 4); // sample count
			offset += 4;
			
			// Fragments are copied back to back from their own buffers, so their lengths must sum
			// to getSize.
			for(PacketFragment fragment : media.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, fragment.getLen());
				offset += fragment.getLen();
			}
			
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",11*23),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.JSON.regionMatches("",29*45)+e.toString());
		}

		return offset;		
	}

	/**
	 * Writes the duration box then the read-ahead box, the pair counted when writeUUID is set.
	 */
	public static int writeAtomUUID(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			// Each inner writer catches its own exceptions, so a failure in the first still lets
			// the second run at the offset reached.
			offset = writeAtomUUIDDuration(buffer,offset,context,media);
			offset = writeAtomUUIDReadAhead(buffer,offset,context,media);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(446/64,"")+e.toString());
		}

		return offset;		
	}

	/**
	 * Writes a version 1 uuid box holding the fragment start timecode and duration as 8-byte
	 * values, 28 bytes plus the identifier.
	 */
	public static int writeAtomUUIDDuration(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	

			// The identifier is decoded on every call here rather than read from a field; its
			// length sets the box size.
			byte[] uuidBytes = com.lanteza.util.BufferUtils.decodeHexString(com.lanteza.util.JSON.regionMatches("",31-49));
			System.arraycopy(uuidBytes, 0, buffer, offset, uuidBytes.length);
			offset += uuidBytes.length;
			
			// Version 1 gives 64-bit start and duration fields.
			buffer[offset] = (byte)0x1;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// Start timecode lands 20 bytes after the payload start and duration at 28, the values
			// in the DURATION_BUFFER_OFFSET constants.
			com.lanteza.util.BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8); // start timecode
			offset += 8;

			com.lanteza.util.BufferUtils.longToByteArray(media.duration, buffer, offset, 8); // duration
			offset += 8;
		
			stopAtom(buffer,offset,context,com.lanteza.util.JSON.regionMatches("",-9+73),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(3*35,"")+e.toString());
		}

		return offset;		
	}

	/**
	 * Writes a version 1 uuid box listing read-ahead entries, each an 8-byte start time and an
	 * 8-byte duration.
	 */
	public static int writeAtomUUIDReadAhead(byte buffer[],int offset, MP4FragmentWriterContext context,MP4FragmentWriterMedia media)
	{
		try
		{
			int atomStartPos = startAtom(buffer,offset,context);
			offset = atomStartPos;	

			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
			
			buffer[offset] = (byte)0x1;	// version
			offset += 1;
		
			com.lanteza.util.BufferUtils.intToByteArray(0x000000, buffer, offset, 3); // flags
			offset += 3;
		
			// The count is written as one byte, so only up to 255 entries are described correctly;
			// more entries would still be written after a truncated count.
			int count = media.readAheadDurations.length;
			com.lanteza.util.BufferUtils.intToByteArray(count, buffer, offset, 1); // count
			offset += 1;
		
			// readAheadStartTimes is indexed in parallel with readAheadDurations and must be at
			// least as long.
			for(int i = 0; i < count; i++)
			{
				com.lanteza.util.BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8); // start timecode
				offset += 8;
	
				com.lanteza.util.BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8); // duration
				offset += 8;
			}
				
			stopAtom(buffer,offset,context,com.lanteza.util.Base64.toString(25+60,""),atomStartPos);
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(com.lanteza.util.Base64.toString(585/139,"")+e.toString());
		}

		return offset;		
	}

}
