/*
 * Writes a size-prefixed atom tree (QuickTime/MP4 layout) through a RandomAccessFile, and reloads
 * an existing file's tables so new media can be appended to it. startAtom reserves an 8-byte
 * header and returns the body start, and stopAtom later seeks back to fill in size and type.
 * Container atoms keep their starts on the context's stack, so each Start call needs its Stop in
 * LIFO order. writeNewFileHeader opens the MDAT atom, writeMOOVAtom writes the track tables, and
 * flush closes or resizes MDAT. For append, loadForAppend copies the old MOOV atom into the
 * temporary file, parses it in an OPEN pass and truncates the output after MDAT, and
 * flushForAppend reparses each track in a CLOSE pass.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Static helpers with no fields of their own: all position state lives in the RandomAccessFile
 * pointer and in the QTWriterContext (start-location stack, MDAT location, append offsets, highest
 * atom version). Every method catches and logs its own exceptions, so a caller learns of failure
 * only from the boolean results of the load and parse methods.
 */
public class QTWriterUtils
{
	/**
	 * Mode for the first parse, run by loadForAppend: it fills the STTS and STSC state, the sample
	 * descriptions, timescales, durations, track types and sizes, and it creates the tracks.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Mode for the second parse, run per track by flushForAppend: it registers the old STSS, STSZ,
	 * CTTS and STCO blocks.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Chunk size for copying the old MOOV atom in loadForAppend: 49,152 bytes, so a 120,000-byte
	 * atom is copied as 49,152 + 49,152 + 21,696.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 48*1024;

	//stopAtom - Update atom size at file location where it was started
	public static void stopAtom(RandomAccessFile raf,QTWriterContext qtWriterContext,String atomType,long atomStart)
	{
		// atomStart is the body start returned by startAtom, and the file pointer must sit at the
		// body's end, so atomSize is the body length alone. Example: atomStart 100 with the
		// pointer at 120 gives atomSize 20; the normal path seeks to 92, writes size 28 and the 4
		// type bytes, then skips forward to 120. Only the first 4 bytes of atomType are copied, so
		// its default-charset bytes must number at least 4. An exception is logged and leaves the
		// pointer wherever the failure happened.
		try
		{			
			long atomSize = raf.getFilePointer() - atomStart;
			// Shared work buffer from the context; the large-atom path fills 16 bytes of it and
			// the normal path 8.
			byte temp[] = qtWriterContext.getWorkBuffer();
			
			// The 16-byte header path is taken once the header plus body no longer fits the 32-bit
			// size field, e.g. a 4,294,967,290-byte body gives a total of 4,294,967,298.
			if(atomSize+8 > 4294967295L)
			{
				//OK - using 64 bit atom header

				raf.seek(raf.getFilePointer()-atomSize-16+4);
				
				// The seek above lands 12 bytes before atomStart. The 4 bytes read from there are
				// decoded and compared, and only a match lets the 16 bytes before atomStart be
				// rewritten as the header.
				byte type[] = new byte[4];
				raf.read(type,0,4);
				String typeStr = com.lanteza.util.JSON.regionMatches("", 938 / 248);
				// If decoding fails, typeStr keeps the value assigned just before, and the
				// comparison below decides on that.
				try {typeStr = new String(type,com.lanteza.util.Base64.toString(694 / 224, ""));}
				catch (Exception e){}
				
				// The 4-byte read left the pointer 8 bytes before atomStart, so this seek moves it
				// to 16 bytes before atomStart, where the 16-byte header begins.
				raf.seek(raf.getFilePointer()-8);
				if(typeStr.equals(com.lanteza.util.JSON.regionMatches("", 127 + 16)) || typeStr.equals(com.lanteza.util.JSON.regionMatches("", 110 - 48)))
				{
					// Header layout: size field 1, the type, then the 64-bit total 16+atomSize.
					// The final seek returns the pointer to the body's end.
					BufferUtils.intToByteArray(1, temp, 0, 4);
					System.arraycopy(atomType.getBytes(), 0, temp, 4, 4);
					BufferUtils.longToByteArray(16+atomSize, temp, 8, 8);
					raf.write(temp,0,16);
					raf.seek(raf.getFilePointer()+atomSize);				
				}
				else
				{
					// No match means nothing is written. The pointer moves to atomStart+atomSize,
					// the body's end, and a warning with the decoded bytes is logged.
					raf.seek(raf.getFilePointer()+atomSize+16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 574 / 121)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(19 + 73, "")+typeStr);
				}
			}
			else
			{
				// Normal path: the 8 bytes reserved by startAtom sit just before atomStart. The
				// total fits in 32 unsigned bits, and the int cast keeps the low 32 bits, so
				// totals above 2^31 still produce the right byte pattern.
				raf.seek(raf.getFilePointer()-atomSize-8);
				BufferUtils.intToByteArray((int)(atomSize+8), temp, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, temp, 4, 4);
				raf.write(temp,0,8);
				raf.seek(raf.getFilePointer()+atomSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 53 * 51)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 11 * 19)+e.toString());
			e.printStackTrace();
		}
	}

	//startAtom - Returns current file pointer and writes a zero location for the atom size
	public static long startAtom(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		// Stays 0 if the placeholder write fails, so a later stopAtom would measure from file
		// offset 0. On success it holds the position just after the 8 zero bytes, which is the
		// body start that stopAtom expects.
		long atomStart = 0;
		try 
		{
			raf.writeLong(0);
			atomStart = raf.getFilePointer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 47 * 5)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 53 * 37)+e.toString());
			e.printStackTrace();
		}
		return atomStart;
	}

	//writeAtomFTYP - Writes the FTYP atom
	public static void writeAtomFTYP(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try 
		{
			// The body is the major brand bytes, a 4-byte version, then every compatible brand's
			// bytes back to back. The strings are written in the default charset with no length
			// check, but the size is measured afterwards, so the header stays consistent whatever
			// the lengths.
			long atomStart = startAtom(raf, qtWriterContext);
			raf.write(qtWriterContext.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(qtWriterContext.getMajorBrandVersion()));
			
			String[] compatibleBrands = qtWriterContext.getCompatibleBrands();
			int nCompatibleBrands = compatibleBrands.length;
			for(int i=0;i<nCompatibleBrands;i++)
				raf.write(compatibleBrands[i].getBytes());
			
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 950 / 186), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 27 + 111)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 27 * 63)+e.toString());
		}
	}

	//writeAtomWIDE
	public static void writeAtomWIDE(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try 
		{
			// A start followed at once by a stop gives an empty body, so this atom is just its
			// 8-byte header, with size 8.
			long atomStart = startAtom(raf, qtWriterContext);
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", -48 - -63), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 829 / 155)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", -35 - 3)+e.toString());
		}
	}

	//writeStartMDAT
	public static void writeStartMDAT(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try 
		{
			// MDAT stays open: its start goes on the context stack and is popped by writeStopMDAT
			// through flushForNew. Every atom started after this point must therefore be closed
			// before that pop.
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
			// The recorded MDAT location is the same position as the pushed body start, the first
			// byte of media data.
			qtWriterContext.setMdatLocation(raf.getFilePointer());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(45 * 35, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(49 * 11, "")+e.toString());
		}	
	}

	//writeAppendMDAT - Modifies parameters in the MDAT atom 
	public static void writeAppendMDAT(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{	
		try {
			
			// Append mode: the old MDAT atom is resized in place so it reaches the current end of
			// data, and the pointer is then restored to pos. mdatNewSize is measured from the
			// atom's recorded offset; for example, offset 40 and pos 1,000,040 give 1,000,000.
			long pos = raf.getFilePointer();
			
			QTAtom mdatAppendAtom = qtWriterContext.getMdatAppendAtom();
			// When loadForAppend found no MDAT atom, only the final seek happens.
			if(mdatAppendAtom != null)
			{
				long mdatNewSize = pos-mdatAppendAtom.getOffset();
				// An atom whose header is longer than 8 bytes already holds a 64-bit size at
				// offset+8, and that value is overwritten directly.
				if(mdatAppendAtom.getHeaderSize() > 8)
				{
					raf.seek(mdatAppendAtom.getOffset()+8);
					byte temp[] = new byte[8];
					BufferUtils.longToByteArray(mdatNewSize, temp, 0, 8);
					raf.write(temp);
				}
				else
				{
					// Short header with a new size above 32 bits: the 16 bytes from offset-8 to
					// offset+8 become a 16-byte header. This happens only if the 4 bytes just
					// before offset decode to one of the two accepted type strings; otherwise a
					// warning is logged and nothing is written.
					if(mdatNewSize > 4294967295L)
					{
						raf.seek(mdatAppendAtom.getOffset()-4);
						byte type[] = new byte[4];
						raf.read(type, 0, 4);
						String typeStr = com.lanteza.util.JSON.regionMatches("", 51 * 23);
						try {typeStr = new String(type,com.lanteza.util.JSON.regionMatches("", 4 - 36));}
						catch (Exception e){}
		
						byte temp[] = new byte[16];
						// The read left the pointer at offset, so this seek moves it to offset-8,
						// where the 16-byte header is written.
						raf.seek(raf.getFilePointer()-8);
						if(typeStr.equals(com.lanteza.util.Base64.toString(1290 / 254, "")) || typeStr.equals(com.lanteza.util.JSON.regionMatches("", 609 / 120)))
						{
							BufferUtils.intToByteArray(1, temp, 0, 4);
							System.arraycopy(com.lanteza.util.JSON.regionMatches("", 12 - -26).getBytes(), 0, temp, 4, 4);
							BufferUtils.longToByteArray(8+mdatNewSize, temp, 8, 8);
							raf.write(temp,0,16);				
						}
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.toString(1409 / 210, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(57 + 52, "")+typeStr);
					}
					else
					{
						// The size fits in 32 bits, so only the 4-byte size field at the atom's
						// offset changes and its type is left alone.
						raf.seek(mdatAppendAtom.getOffset());
						byte temp[] = new byte[4];
						BufferUtils.longToByteArray(mdatNewSize, temp, 0, 4);
						raf.write(temp);
					}
				}
			}
			
			// Restores the end-of-data position so that later writes append instead of overwriting
			// the header area.
			raf.seek(pos);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 1119 / 183)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(414 / 85, "")+e.toString());
		}
	}
	
	//writeStopMDAT
	public static void writeStopMDAT(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try {
			// Relies on the MDAT start being on top of the context stack, which means every atom
			// pushed since writeStartMDAT has already been popped.
			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(3 * 33, ""), qtWriterContext.popStartLoc());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(644 / 133, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(37 * 23, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	//writeStartMOOV
	public static void writeStartMOOV(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{		
		try 
		{
			// The pushed start pairs with the pop in writeStopMOOV, and writeMOOVAtom closes every
			// track atom in between.
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(38 + 35, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(992 / 167, "")+e.toString());
		}		
	}
	
	//writeStopMOOV
	public static void writeStopMOOV(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try {
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 22 + 102), qtWriterContext.popStartLoc());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 858 / 209)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 25 - -27)+e.toString());
		}
	}
	
	//writeAtomMVHD
	public static void writeAtomMVHD(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try 
		{
			// The layout depends on the version. Version 0 writes the times and the duration as 4
			// bytes and version 1 as 8, so the body is 100 bytes (atom 108) or 112 bytes (atom
			// 120).
			long atomStart = startAtom(raf, qtWriterContext);
				
			long creationTime = qtWriterContext.getTime();
			long duration = qtWriterContext.getDuration();
			
			// Version 1 is used only when the duration needs more than 32 bits, e.g. 5,000,000,000
			// units. updateHighestAtomVersion records the choice so writeMOOVAtom can warn
			// afterwards.
			int version = (int) ((duration >= 4294967296L)?1:0);
			qtWriterContext.updateHighestAtomVersion(version);
			
			// raf.write(int) writes only the low byte, here the version; the next 3 zero bytes are
			// the flags.
			raf.write(version);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			if(version > 0)
			{
				// The creation time is written twice, so both time fields carry the same value.
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// Movie timescale, cast to a 4-byte int. Durations here and in TKHD are expressed in
			// this unit.
			raf.write(BufferUtils.intToByteArray((int)qtWriterContext.getTimescale()));
			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));
			// From here to the track id, every field is a constant, 76 bytes in all; changing
			// their count moves the trailing field.
			raf.write(BufferUtils.intToByteArray(1*65536));
			raf.write(BufferUtils.intToByteArray(256,2));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));		
			raf.write(BufferUtils.intToByteArray(1*65536));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(1*65536));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(16384*65536));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			// The last field is the context's next track id, which is separate from the numbering
			// writeTracks gives each TKHD.
			raf.write(BufferUtils.intToByteArray(qtWriterContext.getNextTrackId()));

			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", -66 - -21), atomStart);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(476 / 87, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(1373 / 209, "")+e.toString());
		}		
	}

	//writeStartTRAK
	public static void writeStartTRAK(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			// Opens a track atom. writeTracks must call writeStopTRAK only after all of its
			// children are closed.
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(105 - 101, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 389 / 83)+e.toString());
		}		
	}
	
	//writeStopTRAK
	public static void writeStopTRAK(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try {
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 63 - 42), qtWriterContext.popStartLoc());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(53 - 6, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 22 - 9)+e.toString());
		}
	}
	
	//writeAtomTKHD
	public static void writeAtomTKHD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track,int trackIndex)
	{
		try
		{
			// The track converts its duration into the movie timescale (getDuration with the
			// context timescale). MDHD differs: it uses the track's own units.
			long atomStart = startAtom(raf, qtWriterContext);
				
			long creationTime = qtWriterContext.getTime();
			long duration = track.getDuration(qtWriterContext.getTimescale());
			
			// Same 32-bit threshold as MVHD, applied to the converted duration.
			int version = (int) ((duration >= 4294967296L)?1:0);
			qtWriterContext.updateHighestAtomVersion(version);
			
			raf.write(version);
			

			//0x0001 track_enabled - Indicates that the track is enabled. Flag value is 0x0001.
			//0x0002 track_in_movie - Indicates that the track is used in the presentation. Flag value is 0x0002.
			//0x0004 track_in_preview - Indicates that the track is used when previewing the presentation. Flag value is 0x0004.
			//0x0008 track_in_poster - Indicates that the track is used when showing a poster of the presentation. Flag value is 0x0008.

			int flags = 1; 
			// Every track gets flag 1. Tracks whose type matches the video or audio constant also
			// get 2 and 4, giving 7, while other types keep 1.
			if(track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO || track.getTrackType() == QTWriterContextTrack.TRACK_AUDIO)
				flags |= 2+4;

			// The flags are the 3 bytes after the version byte.
			raf.write(BufferUtils.intToByteArray(flags,3));
			
			if(version > 0)
			{
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			// The track id is the 1-based position assigned by writeTracks; for example,
			// trackIndex 0 becomes id 1.
			raf.write(BufferUtils.intToByteArray(trackIndex+1));
			raf.write(BufferUtils.intToByteArray(0));
			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));
			// Fixed fields follow. loadForAppendParseTRAK skips 76 bytes (version 0) or 88 bytes
			// (version 1) from the body start to reach the width, so this layout must stay in step
			// with those offsets.
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(256,2));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(1*65536));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(1*65536));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(16384*65536));
			// Width and height are shifted into the upper 16 bits, e.g. 1280 becomes 83,886,080,
			// and loadForAppendParseTRAK shifts them back. All other track types write zeros here.
			if(track.getTrackType() == QTWriterContextTrack.TRACK_VIDEO)
			{
				int width = track.getWidth();
				int height = track.getHeight();
				raf.write(BufferUtils.intToByteArray(width<<16));
				raf.write(BufferUtils.intToByteArray(height<<16));
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0));
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(5*23, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 1337 / 221)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(-1 - -13, "")+e.toString());
		}		
	}
	
	//writeStartMDIA
	public static void writeStartMDIA(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 852 / 196)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 148 / 35)+e.toString());
		}		
	}

	//writeStopMDIA
	public static void writeStopMDIA(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 57 - -45), qtWriterContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", -64 - 11)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(51 * 11, "")+e.toString());
		}		
	}

	
	//writeAtomMDHD
	public static void writeAtomMDHD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// Duration and timescale come from the track itself, so values are in the track's
			// units. The version rule uses the same 32-bit threshold. loadForAppendParseMDIA reads
			// the timescale back from body offset 12 (version 0) or 20 (version 1).
			long atomStart = startAtom(raf, qtWriterContext);
				
			long creationTime = qtWriterContext.getTime();
			long duration = track.getDuration();
			
			int version = (int) ((duration >= 4294967296L)?1:0);
			qtWriterContext.updateHighestAtomVersion(version);
			
			raf.write(version);
			

			raf.write(BufferUtils.intToByteArray(0, 3));
			
			if(version > 0)
			{
				raf.write(BufferUtils.longToByteArray(creationTime));
				raf.write(BufferUtils.longToByteArray(creationTime));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
				raf.write(BufferUtils.longToByteArray(creationTime, 4));
			}
			raf.write(BufferUtils.intToByteArray((int)track.getTimescale()));
			if(version > 0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));
			// Two constant 2-byte fields close the body, which makes it 24 bytes for version 0 and
			// 36 for version 1.
			raf.write(BufferUtils.intToByteArray(5575,2));
			raf.write(BufferUtils.intToByteArray(0,2));

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(-36 - -39, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", -15 + 117)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 291 / 51)+e.toString());
		}		
	}
	
	//writeAtomMDIAHDLR
	public static void writeAtomMDIAHDLR(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// Body: version/flags, 4 zero bytes, a handler string picked by track type, 12 zero
			// bytes, a name string, and a closing zero byte.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0));
			
			// Types 0 and 1 each get their own string, and every other type, including 2, gets the
			// third. loadForAppendParseMDIA reads this 4-byte string back from body offset 8 to
			// recover the track type. Strings are written in the default charset with no length
			// check.
			switch(track.getTrackType())
			{
			case 0:
				raf.write(com.lanteza.util.JSON.regionMatches("", 430 / 75).getBytes());
				break;
			case 1:
				raf.write(com.lanteza.util.Base64.toString(63 + 32, "").getBytes());
				break;
			default:
				raf.write(com.lanteza.util.JSON.regionMatches("", 15 + 73).getBytes());
			}
			
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(com.lanteza.util.JSON.regionMatches("", 59 - 43).getBytes());
			raf.write(0);

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(87 + 46, ""), atomStart);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(1721 / 248, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(91 + 97, "")+e.toString());
		}		
	}
	
	//writeStartMINF
	public static void writeStartMINF(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(12 - -63, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 1047 / 235)+e.toString());
		}		
	}

	//writeStopMINF
	public static void writeStopMINF(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(109 - 43, ""), qtWriterContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 17 - -53)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 34 + 116)+e.toString());
		}		
	}
	
	//writeAtomMINFSMHD
	public static void writeAtomMINFSMHD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// The body is 8 bytes: version 0, flags 0, and two zero 2-byte fields.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(0,2));

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(-38 - -63, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 293 / 74)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(4 + 21, "")+e.toString());
		}		
	}
	
	//writeAtomMINFVMHD
	public static void writeAtomMINFVMHD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// The body is 12 bytes. Unlike the other media headers, its 3-byte flags field is 1.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(1, 3));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(0,2));
			raf.write(BufferUtils.intToByteArray(0,2));

			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 52 + 66), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(-15 - 44, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 35 * 41)+e.toString());
		}		
	}
	
	//writeAtomMINFNMHD
	public static void writeAtomMINFNMHD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// The body holds only the 4 version/flag bytes, so the atom is 12 bytes.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(44 + 61, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 64 - 4)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(753 / 175, "")+e.toString());
		}		
	}
	
	//writeAtomMINFDINF
	public static void writeAtomMINFDINF(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// Three nested atoms are opened in a row and closed innermost first, so each size
			// already includes its children. The innermost has a 4-byte body (size 12), the middle
			// one 8 bytes plus that (size 28), and the outer one comes to size 36.
			long atomStart = startAtom(raf, qtWriterContext);
			long strtAtomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			// Entry count 1, covering the single child that follows.
			raf.write(BufferUtils.intToByteArray(1));

			long refAtomStart = startAtom(raf, qtWriterContext);
			raf.write(0);
			// Flag value 1, with no further payload.
			raf.write(BufferUtils.intToByteArray(1, 3));
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 565 / 152), refAtomStart);
			
			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(21 * 15, ""), strtAtomStart);
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 95 + 71), atomStart);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(844 / 147, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 39 * 19)+e.toString());
		}		
	}
	
	//writeStartSTBL
	public static void writeStartSTBL(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			qtWriterContext.pushStartLoc(startAtom(raf, qtWriterContext));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(7 * 45, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 30 - 2)+e.toString());
		}		
	}
	
	//writeStopSTBL
	public static void writeStopSTBL(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try 
		{
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 96 + 30), qtWriterContext.popStartLoc());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(101 + 121, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(147 / 45, "")+e.toString());
		}		
	}
	
			
	//writeAtomSTSD
	public static void writeAtomSTSD(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track,int trackIndex)
	{
		try
		{
			// Writes version/flags and the entry count from getCodecConfigCount. It then writes a
			// sample entry for each non-null config, one per data type for AMF tracks, with the
			// layout chosen by the track's sample type.
			long atomStart = startAtom(raf, qtWriterContext);
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));
			
			Iterator iterator = track.getCodecConfigs().iterator();
			// nCreated counts the configs built here (pre-formatted ones are not counted) and
			// gives each entry its 2-byte 1-based index.
			int nCreated = 0;
			while(iterator.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = (QTWriterContextTrackCodecConfig)iterator.next();
				if(codecConfig == null)
					continue;
				
				// Pre-formatted configs come from loadForAppendParseSTBL with their 8-byte header
				// already in place. They are copied verbatim and do not advance nCreated.
				if(codecConfig.isPreFormatted())
				{
					raf.write(codecConfig.getBytes());
					continue;
				}
				
				// AMF tracks get one small entry per data type string, and that string becomes the
				// entry's type; each body is 6 zero bytes plus the index, 8 bytes in all.
				if(track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF0 || track.getSampleType() == QTWriterContextTrack.SAMPLE_AMF3)
				{
					for(String dataType : codecConfig.getDataTypes())
					{
						long start2 = startAtom(raf, qtWriterContext);
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(nCreated+1, 2));		
						stopAtom(raf, qtWriterContext,dataType, start2);
					}
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLE_H264)
				{
					String sampleType = com.lanteza.util.JSON.regionMatches("", 69 - 46);
					long start2 = startAtom(raf, qtWriterContext);
					raf.write(BufferUtils.intToByteArray(0));
					raf.write(BufferUtils.intToByteArray(0, 2));
					raf.write(BufferUtils.intToByteArray(nCreated+1, 2));
					raf.write(BufferUtils.intToByteArray(0, 2));		// Version
					raf.write(BufferUtils.intToByteArray(0, 2));		// Revision Level
					raf.write(BufferUtils.intToByteArray(0));			// vendor
					raf.write(BufferUtils.intToByteArray(0));			// temporal quality 
					raf.write(BufferUtils.intToByteArray(0));			// spacial quality
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
					raf.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));
					raf.write(BufferUtils.intToByteArray(72*65536));	// horizontal resolution
					raf.write(BufferUtils.intToByteArray(72*65536));	// vertical resolution
					raf.write(BufferUtils.intToByteArray(0));			// data size
					raf.write(BufferUtils.intToByteArray(1, 2));		// frame count

					// Compressor name: length byte followed by the name, 32 bytes in total
					String codecStr = com.lanteza.util.JSON.regionMatches("", 985 / 223);
					byte[] codecName = new byte[32];
					codecName[0] = (byte)(codecStr.length()&0xFF);
					// The length byte plus the name must fit the 32-byte array. The name can
					// therefore be at most 31 characters; a longer one makes arraycopy throw, and
					// the catch abandons the whole STSD write.
					System.arraycopy(codecStr.getBytes(), 0, codecName, 1, codecStr.length());
					
					raf.write(codecName);
					raf.write(BufferUtils.intToByteArray(24, 2));		// bit depth
					raf.write(BufferUtils.intToByteArray(65535, 2));	// unsigned
					// The H.264 configuration bytes go into a child atom that is opened here and
					// closed before the entry, so the entry's size includes it.
					long start3 = startAtom(raf, qtWriterContext);
					raf.write(codecConfig.getH264CodecConfig());
					stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 896 / 212), start3);
					stopAtom(raf, qtWriterContext,sampleType, start2);		
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLE_AAC)
				{
					String sampleType = com.lanteza.util.JSON.regionMatches("", 469 / 147);
					long start2 = startAtom(raf, qtWriterContext);
					raf.write(BufferUtils.intToByteArray(0));
					raf.write(BufferUtils.intToByteArray(0, 2));
					raf.write(BufferUtils.intToByteArray(nCreated+1, 2));
					raf.write(BufferUtils.intToByteArray(0, 2));		// Version
					raf.write(BufferUtils.intToByteArray(0, 2));		// Revision Level
					raf.write(BufferUtils.intToByteArray(0));			// vendor
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					raf.write(BufferUtils.intToByteArray(16, 2));			// samplesize
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));
					raf.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));
					// The child atom holds a chain of tagged descriptors, and each one's length is
					// written before its content. For that reason every length is computed up
					// front with getDescriptorLengthSize.
					long esdsMarker = startAtom(raf, qtWriterContext);
					raf.write(BufferUtils.intToByteArray(0)); // flags/version
					byte[] decSpecificInfo = codecConfig.getAACCodecConfig();
					// decSpecificInfoLen is the full size of descriptor 5 (tag, length bytes and
					// payload), or 0 when the AAC config is null, in which case descriptor 5 is
					// left out.
					int decSpecificInfoLen = 0;
					if(decSpecificInfo != null)
						decSpecificInfoLen = getDescriptorLengthSize(decSpecificInfo.length);
					
					// #3
					writeDescriptorHeader(raf, 3, 3+getDescriptorLengthSize(13+decSpecificInfoLen)+getDescriptorLengthSize(1));
					// Descriptor 3's payload is 3 bytes (this id and the flags byte) plus the full
					// sizes of descriptor 4 and of descriptor 6 (3 bytes). Example: a 2-byte AAC
					// config gives decSpecificInfoLen 4, a descriptor 4 payload of 17 (total 19),
					// and a descriptor 3 payload of 3+19+3 = 25.
					raf.write(BufferUtils.intToByteArray(trackIndex+1, 2)); // MP4ESID
					raf.write(0); // streamdependence, url flag, reserved
					
					// #4
					writeDescriptorHeader(raf, 4, 13+decSpecificInfoLen);
					// The 13 in descriptor 4's length is these five fields: 1+1+3+4+4 bytes.
					raf.write(64); // Object Type Indication - 64 == Audio ISO/IEC 14496-3
					raf.write(21); // Stream Type - 21 == Audio
					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3)); // BufferSizeDB
					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate())); // MaxBitRate
					raf.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate())); // AvgBitRate
					
					// #5 - Decoder Specific Info
					if(decSpecificInfo != null)
					{
						writeDescriptorHeader(raf, 5, decSpecificInfo.length);					
						raf.write(decSpecificInfo);
					}
					
					// #6
					writeDescriptorHeader(raf, 6, 1);
					// Descriptor 6 carries a single byte, matching the payload size 1 used for it
					// in descriptor 3's length.
					raf.write(2);
					
					stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(72 - 7, ""), esdsMarker);
					stopAtom(raf, qtWriterContext,sampleType, start2);
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLE_MP3)
				{
					// MP3 and Speex entries differ from AAC in two ways: they have no child atom,
					// and their sample size field is 0 here but 16 for Speex.
					String sampleType = com.lanteza.util.Base64.toString(931 / 208, "");
					long start2 = startAtom(raf, qtWriterContext);
					raf.write(BufferUtils.intToByteArray(0));
					raf.write(BufferUtils.intToByteArray(0, 2));
					raf.write(BufferUtils.intToByteArray(nCreated+1, 2));
					raf.write(BufferUtils.intToByteArray(0, 2));		// Version
					raf.write(BufferUtils.intToByteArray(0, 2));		// Revision Level
					raf.write(BufferUtils.intToByteArray(0));			// vendor
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));			// samplesize
					raf.write(BufferUtils.intToByteArray(0, 2));		// compression ID
					raf.write(BufferUtils.intToByteArray(0, 2));		// packet size
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));
					stopAtom(raf, qtWriterContext,sampleType, start2);
				}
				else if(track.getSampleType() == QTWriterContextTrack.SAMPLE_SPEEX)
				{
					String sampleType = com.lanteza.util.JSON.regionMatches("", 5 - -64);
					long start2 = startAtom(raf, qtWriterContext);
					raf.write(BufferUtils.intToByteArray(0));
					raf.write(BufferUtils.intToByteArray(0, 2));
					raf.write(BufferUtils.intToByteArray(nCreated+1, 2));
					raf.write(BufferUtils.intToByteArray(0, 2));		// Version
					raf.write(BufferUtils.intToByteArray(0, 2));		// Revision Level
					raf.write(BufferUtils.intToByteArray(0));			// vendor
					
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					raf.write(BufferUtils.intToByteArray(16, 2));			// samplesize
					raf.write(BufferUtils.intToByteArray(0, 2));		// compression ID
					raf.write(BufferUtils.intToByteArray(0, 2));		// packet size
					raf.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));
					stopAtom(raf, qtWriterContext,sampleType, start2);
				}
				// Counted after each config that reached the sample-type branches, even when no
				// branch matched and nothing was written.
				nCreated++;
			}
			
			// Closed last, after all the sample entries, so its size spans them.
			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(-18 - 23, ""), atomStart);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(31 * 37, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(83 + 63, "")+e.toString());
			e.printStackTrace(); 
		}		
	}
	
	// Returns the total size of a descriptor (tag, length bytes and payload) for the given payload size
	static int getDescriptorLengthSize(int size)
	{
		// Counts the 7-bit groups that size needs. For 200, 200>>7 is 1, so two groups are needed
		// and the result is 200+1+2 = 203; sizes up to 127 need one group, so 17 gives 19.
		int lenSize = 1;
		while((size >> (7*lenSize)) > 0)
			lenSize++;		
		return size+1+lenSize;
	}
	
	/**
	 * Writes a descriptor's tag and its variable-length size, using exactly the byte count
	 * getDescriptorLengthSize charged for it, so lengths computed earlier for enclosing
	 * descriptors stay exact. Failures are logged without the output path.
	 */
	static void writeDescriptorHeader(RandomAccessFile raf,int descriptorCode,int size)
	{
		try
		{
			// lenSize is the number of length bytes minus one, i.e. the bytes that carry the
			// continuation bit.
			int lenSize = getDescriptorLengthSize(size) - size - 2;
			//Write Descriptor type indicator byte
			raf.write(descriptorCode);
			//Write Descriptor size byte(s)
			for(;lenSize > 0;lenSize--)
			{
				// Higher 7-bit groups come first, each with its top bit set. raf.write keeps only
				// the low 8 bits, so larger shifted values reduce to their group. Example: 200
				// writes 0x81 and then 0x48 (1*128 + 72).
				raf.write(0x80|(size>>(7*lenSize)));
			}
			raf.write(0x7F&size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", -35 - 59)+e.toString());
		}
	}
	
	//writeAtomSTTS
	public static void writeAtomSTTS(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// STTS body: version/flags, entry count, then the stored blocks of 8-byte entries. In
			// append mode the last old block may first be patched so the track's timing reaches
			// the old movie duration.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			int nEntries = 0;
			
			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte appendBlock[] = null;
			int nAddedEntries = 0;
			
			// If we are appending and we have some appending samples then we need to check the STTS for sync problems
			if(qtWriterContext.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// appendDuraion is the old track duration in track units, and adjSize converts the
				// old movie duration into those same units. Example: movie duration 10,000 at
				// timescale 1,000 with a track timescale of 44,100 gives adjSize 441,000; an old
				// track duration of 440,000 leaves a diffSize of 1,000 to make up.
				long appendDuraion = track.getAppendDuration();
				long adjSize = qtWriterContext.getAppendDuration()*track.getTimescale()/qtWriterContext.getTimescale();
				long diffSize = adjSize-appendDuraion;
				
				// A track that is already longer than the movie is left as it is.
				if(diffSize < 0)
					diffSize = 0;
				
				if(diffSize > 0)
				{
					// Only the last old block is touched, and within it only its final 8-byte
					// entry (count, delta).
					appendBlock = stts.getBlock(stts.getAppendBlockCount()-1);
					int trackBlockOffset = appendBlock.length/8;
					long trackCount = BufferUtils.byteArrayToLong(appendBlock, (trackBlockOffset-1)<<3, 4);
					long trackLength = BufferUtils.byteArrayToLong(appendBlock, ((trackBlockOffset-1)<<3)+4, 4);
					// When the count is above 1, the last entry is split into count-1 at the old
					// delta plus a new entry of count 1 with delta+diff. For example, (5, 1,024)
					// becomes (4, 1,024) and (1, 2,024), and nAddedEntries adds that entry to the
					// total.
					if(trackCount > 1)
					{
						nAddedEntries++;
						byte expandedBlock[] = new byte[appendBlock.length+8];
						System.arraycopy(appendBlock, 0, expandedBlock, 0, appendBlock.length);
						appendBlock = expandedBlock;
						BufferUtils.longToByteArray(trackCount-1, appendBlock, (((trackBlockOffset-1)<<3)+0), 4);
						BufferUtils.longToByteArray(1, appendBlock, ((trackBlockOffset<<3)+0), 4);
						BufferUtils.longToByteArray(trackLength+diffSize, appendBlock, ((trackBlockOffset<<3)+4), 4);
					}
					else
					{
						// A last entry with a single sample just has diffSize added to its delta.
						BufferUtils.longToByteArray(trackLength+diffSize, appendBlock, ((trackBlockOffset-1)<<3)+4, 4);						
					}
				}
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", -47 - 36)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 116 + 18)+appendDuraion+""+adjSize+""+diffSize+""+track.getTrackType());				
			}
			
			// Total entries: new items, plus old entries, plus the one the split may have created.
			nEntries = stts.getItemCount()+stts.getAppendCount()+nAddedEntries;
			if(nEntries > 0)
			{
				raf.write(BufferUtils.intToByteArray(nEntries));
				int nBlockCount = stts.getBlockCount();
				int nBlockAppendCount = stts.getAppendBlockCount();
				
				for(int i=0;i<nBlockCount;i++)
				{
					byte block[] = stts.getBlock(i);
					if(block != null)
					{
						// The patched copy takes the place of the last old block in the output.
						if(appendBlock != null && i == nBlockAppendCount-1)
							raf.write(appendBlock);
						else
							raf.write(block);
					}
				}
			}
			else
				raf.write(BufferUtils.intToByteArray(0));

			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 21 * 7), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 16 + 114)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(61 * 33, "")+e.toString());
		}		
	}
	

	//writeAtomSTSC
	public static void writeAtomSTSC(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// The entry count adds the new entries to those registered from the old file. Blocks
			// are written in index order, and null slots are skipped.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			
			int nEntries = stsc.getItemCount()+stsc.getAppendCount();
			raf.write(BufferUtils.intToByteArray(nEntries));
			if(nEntries > 0)
			{
				int nBlocks = stsc.getBlockCount();
				for(int i=0;i<nBlocks;i++)
				{
					byte block[] = stsc.getBlock(i);
					if(block != null)
						raf.write(block);
				}
			}

			stopAtom(raf, qtWriterContext,com.lanteza.util.Base64.toString(441 / 100, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(106 - 9, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(13 - 14, "")+e.toString());
		}		
	}
	
	//writeAtomSTSZ
	public static void writeAtomSTSZ(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// Two layouts. When isAppendNeedToExpand is set by the CLOSE parse, the old file's
			// single fixed size is expanded into one 4-byte entry per old sample, ahead of the new
			// entries. Otherwise the stored blocks are written as they are.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();
			boolean isAllSampleSizeSame = false;
			int nEntries = 0;
			long nSampleUnit = 0;
			
			if(stsz.isAppendNeedToExpand())
			{
				track.getSTTS();
				// Write "sample_size" unit and "number_of_entries"
				// We know we will always write out the sizes, so sample_size will always be a zero
				nEntries = (int)(stsz.getItemCount() + track.getAppendSampleCount());
				// The count is the new items plus the old sample total that the OPEN parse summed
				// from the old STTS.
				raf.write(BufferUtils.intToByteArray((int)nSampleUnit));
				raf.write(BufferUtils.intToByteArray(nEntries));
				
				byte block[] = null;
				byte blockUnitBuffer[] = null;
				long str = 0;
				long end = 0;
				int sampleUnitWriteBlockSize = 4096;
				long sampleUnitSubCount = 0;
				long sampleSize = stsz.getAppendSampleSize();

				// A 16 KiB buffer is filled once with 4,096 copies of the old fixed size and
				// reused for every write.
				blockUnitBuffer = new byte[sampleUnitWriteBlockSize*4];
				for(int i=0;i<sampleUnitWriteBlockSize;i++)
					BufferUtils.longToByteArray(sampleSize, blockUnitBuffer, (i<<2), 4);
				
				// Write out sample sizes as blocks
				// OS overhead will be lower if we work in larger chunks
				str = 0;
				end = track.getAppendSampleCount();
				// Each call writes at most 4,096 entries, so 10,000 old samples go out as 4,096,
				// 4,096 and 1,808. With no old samples the loop still runs once and writes
				// nothing.
				do
				{
					sampleUnitSubCount = end;
					if(sampleUnitSubCount > sampleUnitWriteBlockSize)
						sampleUnitSubCount = sampleUnitWriteBlockSize;
					
					raf.write(blockUnitBuffer, 0, (int)(sampleUnitSubCount*4));

					str += sampleUnitSubCount;
					end -= sampleUnitSubCount;
				}
				while(end > 0);
												
				// The new samples' size blocks follow the expanded old entries.
				int nBlocks = stsz.getBlockCount();
				for(int i=0;i<nBlocks;i++)
				{
					block = stsz.getBlock(i);
					if(block != null)
					{
						raf.write(block);
					}
				}
			}
			else
			{
				// On this path the sample-size field written is 0, and nEntries counts every new
				// and old entry.
				isAllSampleSizeSame = false;
				nEntries = stsz.getItemCount()+stsz.getAppendCount();
			
				if(isAllSampleSizeSame)
				{
					nSampleUnit = stsz.getFixedSize();
					nEntries = 0;					
				}
				
				raf.write(BufferUtils.intToByteArray((int)nSampleUnit));
				raf.write(BufferUtils.intToByteArray(nEntries));
				if(nEntries > 0)
				{
					int nBlockCount = stsz.getBlockCount();
					for(int i=0;i<nBlockCount;i++)
					{
						byte block[] = stsz.getBlock(i);
						if(block != null)
						{
							raf.write(block);
						}
					}
				}
			}
			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 557 / 85), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(-26 - -25, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 25 * 33)+e.toString());
		}		
	}
	
	//writeAtomSTCO
	public static void writeAtomSTCO(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			boolean bTestX64 = true;
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stco = track.getSTCO();
			
			// When appending to a file whose chunk offsets were 32 bit, widen the existing entries to 64 bit
			boolean bSave2STCO64 = false;
	
			// When appending to a file whose old chunk table was not marked 64-bit, the old blocks
			// are widened before they are written.
			if(qtWriterContext.isAppend() && !stco.isAppend64Bit())
				bSave2STCO64 = true;
			
			int nEntries = stco.getItemCount()+stco.getAppendCount();
			raf.write(BufferUtils.intToByteArray(nEntries));
			if(nEntries > 0)
			{
				byte bTemp[] = null;
				int nBlocks = stco.getBlockCount();
				for(int i=0;i<nBlocks;i++)
				{
					byte block[] = stco.getBlock(i);
					if(block != null)
					{
						
						// Old blocks come first (index below getAppendBlockCount). Each 4-byte
						// value becomes an 8-byte one, so a 12-byte block of 3 offsets is written
						// as 24 bytes; new blocks are written as stored.
						if(bSave2STCO64 && i < stco.getAppendBlockCount())
						{
							int a32Count = block.length/4;
							bTemp = new byte[a32Count*8];
							long temp = 0;
							for(int j=0;j<a32Count;j++)
							{
								temp = BufferUtils.byteArrayToLong(block, (j<<2), 4);
								BufferUtils.longToByteArray(temp,bTemp,j<<3,8);
							}
							raf.write(bTemp);
						}
						else
							raf.write(block);
					}
				}
			}

			stopAtom(raf, qtWriterContext,bTestX64?com.lanteza.util.JSON.regionMatches("", -8 - 45):com.lanteza.util.Base64.toString(-15 - -13, ""), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 9 + 108)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(53 + 36, "")+e.toString());
		}		
	}
	
	
	//writeAtomSTSS
	public static void writeAtomSTSS(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// Same shape as STSC: an entry count of new plus old entries, then the stored blocks.
			// writeTracks calls this only for video tracks.
			long atomStart = startAtom(raf, qtWriterContext);
				
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSS stss = track.getSTSS();
			
			int nEntries = stss.getItemCount()+stss.getAppendCount();
			raf.write(BufferUtils.intToByteArray(nEntries));
			if(nEntries > 0)
			{
				int nBlocks = stss.getBlockCount();
				for(int i=0;i<nBlocks;i++)
				{
					byte block[] = stss.getBlock(i);
					if(block != null)
						raf.write(block);
				}		

			}

			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 28 - -20), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(102 - 16, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 457 / 87)+e.toString());
		}		
	}
	
	
	//writeAtomCTTS
	public static void writeAtomCTTS(RandomAccessFile raf,QTWriterContext qtWriterContext,QTWriterContextTrack track)
	{
		try
		{
			// The atom is left out entirely when there are no old entries and every new offset is
			// zero.
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			if(ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;
			
			long atomStart = startAtom(raf, qtWriterContext);
				
			int nEntries = ctts.getItemCount()+ctts.getAppendCount();
			track.getSTTS();
			// If the old file had no entries here but did have samples, a leading entry is added
			// to cover those old samples; 500 old samples, for instance, give the entry (500, 0)
			// ahead of the new blocks.
			boolean bPlayHeadFix = (qtWriterContext.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0);
			if(bPlayHeadFix)
				nEntries++;
			// Version/flags and entry count written together as 8 bytes
			raf.write(BufferUtils.longToByteArray(nEntries));
			if(nEntries > 0)
			{
				if(bPlayHeadFix)
				{
					// 8-byte entry: the count in the first 4 bytes and a zero offset in the rest.
					byte temp[] = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), temp, 0, 4);
					raf.write(temp);
				}
				int nBlocks = ctts.getBlockCount();
				for(int i=0;i<nBlocks;i++)
				{
					byte block[] = ctts.getBlock(i);
					if(block != null)
						raf.write(block);
				}		

			}

			stopAtom(raf, qtWriterContext,com.lanteza.util.JSON.regionMatches("", 116 - 111), atomStart);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(120 - 32, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", -39 - 35)+e.toString());
		}		
	}
	
	
	//loadForAppendParseSTBL
	public static boolean loadForAppendParseSTBL(int mode,RandomAccessFile raf,long size,QTWriterContextTrack track)
	{
		// Walks the children of an STBL body that is size bytes long, starting at the current file
		// pointer. Each handled child saves the pointer, reads its fields, registers blocks by
		// file offset and length through insertBlock, and restores the pointer so skipBytesLong
		// lands on the next sibling. A null header ends the walk, and false is returned only when
		// an exception escapes.
		boolean result = true;
		long atomPos = 0;

		try
		{
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
					
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(463 / 119, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 27 - 59)+atom.toString());
				
				if(atom.getType().equals(com.lanteza.util.Base64.toString(26 + 84, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// Reads the 4-byte entry count after version/flags and registers the
						// 8-byte entries in blocks of at most 4,096. For example, 5,000 entries
						// become blocks of 4,096 and 904 starting at entriesStart and
						// entriesStart+32,768.
						long currFilePointer = raf.getFilePointer();
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4); 
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						long entryCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 690 / 143)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", -20 - 30)+entryCount);

						QTWriterContextTrackSTTS stts = track.getSTTS();
						int blockCount = 0;
						int blockSize = 4096;
						long count = 0;
						long counter = 0;
						long end = entryCount;
						long entriesStart = raf.getFilePointer();
						final int bufSize = blockSize*8;
						byte buf[] = new byte[bufSize];
						long sampleSize = 0;
						
						do
						{
							count = end;					
							if(count > blockSize)
								count = blockSize;
							
							stts.insertBlock(blockCount, com.lanteza.util.Base64.toString(3 * 49, ""), entriesStart+counter*8, (int)(count*8));
							// Each block is also read so the first 4-byte field of every entry can
							// be summed. That sum becomes the old sample count used by STTS
							// patching, STSZ expansion, CTTS and the chunk count in
							// loadForAppendParseMOOV.
							raf.readFully(buf, 0, (int)(count*8));
							for(int i=0;i<count;i++)
								sampleSize += BufferUtils.byteArrayToLong(buf, i<<3, 4);
													
							counter += count;
							end -= count;
							blockCount++;
						}
						while(end > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 15 - 60)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(398 / 98, "")+sampleSize);
						
						// With 0 entries the loop still runs once, so it registers an empty block
						// and leaves an append block count of 1.
						track.setAppendSampleCount(sampleSize);
						stts.setAppendCount((int)counter);
						stts.setAppendBlockCount(blockCount);
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 3 + 24)))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						// CLOSE-mode counterpart with 4-byte entries: only block offsets are
						// registered, and no entry data is read.
						long currFilePointer = raf.getFilePointer();
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);
												
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						long entryCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(19 - -20, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(-57 - -48, "")+entryCount);

						QTWriterContextTrackSTSS stss = track.getSTSS();
						int blockCount = 0;
						int blockSize = 4096;
						long count = 0;
						long counter = 0;
						long end = entryCount;
						long entriesStart = raf.getFilePointer();
						
						do
						{
							count = end;					
							if(count > blockSize)
								count = blockSize;
							
							stss.insertBlock(blockCount, com.lanteza.util.Base64.toString(21 * 33, ""), entriesStart+counter*4, (int)(count*4));
													
							counter += count;
							end -= count;
							blockCount++;
						}
						while(end > 0);
						
						stss.setAppendCount((int)counter);
						stss.setAppendBlockCount(blockCount);
						raf.seek(currFilePointer);
					}					
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(113 - 12, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// Sample descriptions: valIdx tracks the bytes consumed against the
						// parent's data size so the loop can stop early.
						long currFilePointer = raf.getFilePointer();
						int valIdx = 0;
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);
						valIdx += 4;
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						valIdx += 4;
						
						int entryCount = BufferUtils.byteArrayToInt(bTemp);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(-31 - 21, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 720 / 205)+entryCount);
						for(int i=0;i<entryCount;i++)
						{
							QTAtom item = QTUtils.readAtomHeader(raf);
							if(item == null)
								break;
								
							valIdx += item.getHeaderSize();
							
							// Only the first entry decides the track's sample type. An unknown
							// type is logged and leaves the sample type unset.
							if(i==0)
							{
								String atomType = item.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(33 * 13, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 33 * 49)+atomType);
								if(atomType.equals(com.lanteza.util.Base64.toString(49 + 67, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
								else if(atomType.equals(com.lanteza.util.JSON.regionMatches("", 89 + 124)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
								else if(atomType.equals(com.lanteza.util.JSON.regionMatches("", 76 + 14)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
								else if(atomType.equals(com.lanteza.util.Base64.toString(127 - 114, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
								else if(atomType.equals(com.lanteza.util.JSON.regionMatches("", 763 / 202)))
									track.setSampleType(QTWriterContextTrack.SAMPLE_AMF3);
								else if(atomType.equals(com.lanteza.util.Base64.toString(5 - -14, "")))
									track.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.toString(-64 - 7, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 795 / 242)+atomType);									
							}
							
							// An entry that claims more data than the whole STBL body ends the
							// loop.
							int itemCount = (int)item.getDataSize();
							if(itemCount > atom.getDataSize())
								break;
							
							// Each entry is rebuilt with an 8-byte header (size 8+itemCount, then
							// its type) followed by its data. A 150-byte payload, for example,
							// becomes a 158-byte pre-formatted config that writeAtomSTSD copies
							// back verbatim.
							bTemp = new byte[8+itemCount];
							BufferUtils.longToByteArray(8+itemCount, bTemp, 0, 4);
							System.arraycopy(item.getType().getBytes(), 0, bTemp, 4, 4);
							
							raf.readFully(bTemp,8,itemCount);
							
							valIdx += bTemp.length;
							
							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(bTemp);
							track.addCodecConfig(codecConfig);
							
							if(valIdx >= atom.getDataSize())
								break;
						}
						
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(32 + 50, "")))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						// A nonzero first field means the old file used one fixed size for every
						// sample. In that case no count or per-sample entries are read, so
						// sampleCount stays 0.
						long currFilePointer = raf.getFilePointer();
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);

						long audioSampleSize = 0;
						long sampleCount = 0;
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						audioSampleSize = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						if(audioSampleSize == 0)
						{
							raf.readFully(bTemp);
							sampleCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						}
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(184 / 45, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 898 / 143)+sampleCount+""+audioSampleSize);
						
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						if(audioSampleSize != 0)
						{
							// If the track is all one size and that size matches, nothing changes.
							// A different fixed size, or a track that is not all one size, sets
							// isAppendNeedToExpand so writeAtomSTSZ lists the old samples
							// individually.
							if(stsz.isAllSameSize())
							{
								if(stsz.getFixedSize() != audioSampleSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// A 0 first field means the old per-sample table is registered in
							// blocks of at most 4,096 four-byte entries. Nothing is read in this
							// loop, so the file pointer stays just past the count and
							// raf.getFilePointer() is where the entries start.
							stsz.setIsAllSameSize(false);
							int blockCount = 0;
							int blockSize = 4096;
							long count = 0;
							long end = sampleCount;
							long counter = 0;
							
							do
							{
								count = end;					
								if(count > blockSize)
									count = blockSize;
								
								stsz.insertBlock(blockCount, com.lanteza.util.JSON.regionMatches("", -41 - -16), raf.getFilePointer()+(counter*4), (int)(count*4));
														
								counter += count;
								end -= count;
								blockCount++;
							}
							while(end > 0);
							
							stsz.setAppendCount((int)counter);
							stsz.setAppendBlockCount(blockCount);
						}
						
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(21 * 63, "")))
				{
					if(mode == PARSETEMP_CLOSE)
					{
						// Same block scheme, with 8-byte entries.
						long currFilePointer = raf.getFilePointer();
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						long entryCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(116 + 40, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(25 * 27, "")+entryCount);
						
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int blockCount = 0;
						int blockSize = 4096;
						long count = 0;
						long counter = 0;
						long end = entryCount;
						long entriesStart = raf.getFilePointer();
						
						do
						{
							count = end;
							if(count > blockSize)
								count = blockSize;
							
							ctts.insertBlock(blockCount, com.lanteza.util.Base64.toString(27 * 19, ""), entriesStart+counter*8, (int)(count*8));
							
							counter += count;
							end -= count;
							blockCount++;
						}
						while(end > 0);
						
						ctts.setAppendCount((int)counter);
						ctts.setAppendBlockCount(blockCount);
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 96 - 35)))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long currFilePointer = raf.getFilePointer();
						
						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						long entryCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(120 - 96, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", -18 - 44)+entryCount);
						
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int blockCount = 0;
						int blockSize = 4096;
						long count = 0;
						long counter = 0;
						long end = entryCount;
						long entriesStart = raf.getFilePointer();
						byte buf[] = new byte[blockSize*12];
						// These track how many old samples the entries before the last one cover,
						// together with the last entry's two fields; loadForAppendParseMOOV needs
						// all three to count the old chunks.
						long samplesAccountedFor = 0;
						long lastFirstChunk = -1;
						long lastSamplesPerChunk = -1;
						
						do
						{
							count = end;
							if(count > blockSize)
								count = blockSize;
							
							stsc.insertBlock(blockCount, com.lanteza.util.Base64.toString(43 - 17, ""), entriesStart+counter*12, (int)(count*12));
							raf.readFully(buf, 0, (int)(count*12));
							for(int i=0;i<count;i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(buf, i*12, 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(buf, i*12+4, 4);
								// Samples covered by the previous entry run up to this entry's first chunk
								if(lastFirstChunk != -1)
									samplesAccountedFor += (firstChunk-lastFirstChunk)*lastSamplesPerChunk;
								// Example: entries (1,10), (5,8), (9,4) give 40 after the second
								// entry and 72 after the third, with a last first chunk of 9 and 4
								// samples per chunk. The last entry's run has no known end here,
								// so it stays uncounted.
								lastFirstChunk = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							counter += count;
							end -= count;
							blockCount++;
						}
						while(end > 0);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 53 * 33)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 96 / 32)+samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(43 * 15, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(36 + 79, "")+lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(670 / 104, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(102 + 125, "")+lastFirstChunk);
						
						stsc.setAppendCount((int)counter);
						stsc.setAppendBlockCount(blockCount);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastFirstChunk);
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(57 - -45, ""))
						|| atom.getType().equals(com.lanteza.util.Base64.toString(351 / 76, "")))
				{
					// is64Bit records which of the two accepted types matched; writeAtomSTCO uses
					// it to decide whether to widen the old blocks.
					boolean is64Bit = atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 25 * 23));
					if(mode == PARSETEMP_CLOSE)
					{
						long currFilePointer = raf.getFilePointer();

						//version and flags - NOTE: Assume a value of zero.
						raf.seek(currFilePointer+4);

						long entryCount = 0;
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						entryCount = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(82 + 115, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(132 / 32, "")+entryCount);
						
						QTWriterContextTrackSTCO stco = track.getSTCO();
						int blockCount = 0;
						int blockSize = 4096;
						long count = 0;
						long counter = 0;
						long end = entryCount;
						long entriesStart = raf.getFilePointer();
						
						do
						{
							count = end;					
							if(count > blockSize)
								count = blockSize;
							
							stco.insertBlock(blockCount, com.lanteza.util.Base64.toString(131 / 34, ""), entriesStart+counter*8, (int)(count*8));
													
							counter += count;
							end -= count;
							blockCount++;
						}
						while(end > 0);
						
						stco.setAppendCount((int)counter);
						stco.setAppendBlockCount(blockCount);
						stco.setAppend64Bit(is64Bit);
						raf.seek(currFilePointer);
					}
				}

				// Moves past the child's data. The header was already consumed by readAtomHeader,
				// which is why atomPos adds both header and data sizes.
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				atomPos = (atomPos+atom.getHeaderSize()+atom.getDataSize());
			}
			while(atomPos < size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(116 - 83, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(30 - 35, "")+e.toString());	
			result = false;
		}
		return result;		
	}
	
	//loadForAppendParseMINF
	public static boolean loadForAppendParseMINF(int mode,RandomAccessFile raf,long size,QTWriterContextTrack track)
	{
		// Same sibling walk as STBL. Four child types are passed over, and one is parsed with
		// loadForAppendParseSTBL, with the pointer restored afterwards so the skip still lands on
		// the next sibling.
		boolean result = true;
		long atomPos = 0;

		try
		{
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
					
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(7 * 57, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 49 + 63)+atom.toString());

				if(atom.getType().equals(com.lanteza.util.Base64.toString(-5 - 39, "")))
				{
					//Ignore
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(23 * 53, "")))
				{
					//Ignore
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 1622 / 237)))
				{
					//Ignore
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(29 + 106, "")))
				{
					//Ignore
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 21 * 49)))
				{
					long currFilePointer = raf.getFilePointer();
					loadForAppendParseSTBL(mode,raf,atom.getDataSize(),track);
					raf.seek(currFilePointer);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				atomPos = (atomPos+atom.getHeaderSize()+atom.getDataSize());
			}
			while(atomPos < size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 43 * 29)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(19 * 35, "")+e.toString());	
			result = false;
		}
		return result;		
	}
		
	//loadForAppendParseMDIA
	public static boolean loadForAppendParseMDIA(int mode,RandomAccessFile raf,long size,QTWriterContextTrack track)
	{
		// Same sibling walk, covering the media header, the handler and a recursion into MINF. The
		// first two are read only in OPEN mode, while the recursion runs in both modes.
		boolean result = true;
		long atomPos = 0;
		
		try
		{
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
					
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(1301 / 214, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 23 * 19)+atom.toString());
				if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", -66 - 38)))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// In the media header, the timescale sits at body offset 12 for version 0
						// and 20 for version 1, followed by a 4- or 8-byte duration. These become
						// the track timescale and the old track duration that writeAtomSTTS uses.
						long currFilePointer = raf.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte bTemp[] = new byte[8];
						
						int version = raf.read()&255;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(869 / 226, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(109 - 33, "")+version);
						if(version == 0)
						{
							raf.seek(currFilePointer+4+8);
							raf.readFully(bTemp,0,4);
							timescale = BufferUtils.byteArrayToLong(bTemp, 0, 4);
							raf.readFully(bTemp, 0, 4);
							duration = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						}
						else
						{
							raf.seek(currFilePointer+4+16);
							raf.readFully(bTemp,0,4);
							timescale = BufferUtils.byteArrayToLong(bTemp, 0, 4);
							raf.readFully(bTemp, 0, 8);
							duration = BufferUtils.byteArrayToLong(bTemp, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 282 / 62)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 949 / 217)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 89 + 9)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(-21 - -46, "")+duration);
						
						track.setTimescale(timescale);
						track.setAppendDuration(duration);
						
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(35 * 19, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// The 4-byte tag at body offset 8, where writeAtomMDIAHDLR puts it,
						// decides the track type. An unknown tag leaves the type at TRACK_UNKNOWN,
						// so loadForAppendParseMOOV then drops the track.
						long currFilePointer = raf.getFilePointer();
						
						raf.seek(currFilePointer+8);

						byte bTag[] = new byte[4];
						raf.readFully(bTag);
						String tag = BufferUtils.byteArrayToString(bTag);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 123 + 105)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 1085 / 241)+tag);
						
						if(tag.equals(com.lanteza.util.JSON.regionMatches("", -61 - -43)))
							track.setTrackType(QTWriterContextTrack.TRACK_AUDIO);
						else if(tag.equals(com.lanteza.util.Base64.toString(33 * 57, "")))
							track.setTrackType(QTWriterContextTrack.TRACK_VIDEO);
						else if(tag.equals(com.lanteza.util.JSON.regionMatches("", 19 * 27)))
							track.setTrackType(QTWriterContextTrack.TRACK_DATA);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 6 - 61)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(711 / 209, "")+tag);
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(48 - 54, "")))
				{

				}
 				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 35 * 23)))
				{
					long currFilePointer = raf.getFilePointer();
 					loadForAppendParseMINF(mode,raf,atom.getDataSize(), track);
					raf.seek(currFilePointer);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				atomPos = (atomPos+atom.getHeaderSize()+atom.getDataSize());
			}
			while(atomPos < size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(119 + 90, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(59 * 47, "")+e.toString());	
			result = false;
		}
		
		return result;		
	}
	
	//loadForAppendParseTRAK
	public static boolean loadForAppendParseTRAK(int mode,RandomAccessFile raf,long size,QTWriterContextTrack track)
	{
		// Same sibling walk: it reads the track header's size in OPEN mode and recurses into MDIA
		// in either mode.
		boolean result = true;
		long atomPos = 0;
		
		try
		{
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;		
					
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", -8 - 36)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(14 + 83, "")+atom.toString());

				if(atom.getType().equals(com.lanteza.util.Base64.toString(4 - -9, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						long currFilePointer = raf.getFilePointer();
						
						// Offsets 76 (version 0) and 88 (version 1) from the body start reach the
						// width, matching what writeAtomTKHD writes. Only the upper 16 bits are
						// kept, so 83,886,080 >> 16 gives 1280.
						int version = raf.read()&255;
						if(version == 0)
							raf.seek(currFilePointer+4+8+8+4+8+8+36);
						else
							raf.seek(currFilePointer+4+16+8+8+8+8+36);
						
						long width = 0;
						long height = 0;
						
						byte bTemp[] = new byte[4];
						raf.readFully(bTemp);
						width = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						width >>= 16;

						raf.readFully(bTemp);
						height = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						height >>= 16;
						
						// Only a nonzero pair replaces the track's size, so tracks written with
						// zero width and height keep whatever they had.
						if(width > 0 && height > 0)
						{
							track.setWidth((int)width);
							track.setHeight((int)height);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 127 + 52)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(116 + 105, "")+width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(75 + 114, "")+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 54 + 31)+height);
						
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.Base64.toString(11 * 57, "")))
				{
					long currFilePointer = raf.getFilePointer();
					loadForAppendParseMDIA(mode,raf,atom.getDataSize(), track);
					raf.seek(currFilePointer);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				atomPos = (atomPos+atom.getHeaderSize()+atom.getDataSize());
			}
			while(atomPos < size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 197 / 35)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 47 * 17)+e.toString());	
			result = false;
		}
		
		return result;		
	}
	
	
	//loadForAppendParseMOOV - Parse the moov atom and its tracks
	public static boolean loadForAppendParseMOOV(int mode,RandomAccessFile raf,long size,QTWriterContext qtWriterContext)
	{
		boolean result = true;
		long atomPos = 0;

		try
		{
			do
			{
				// Taken before the header is read, so a track's temp item records where its whole
				// atom starts in this file.
				long atomStart = raf.getFilePointer();
				
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if(atom == null)
					break;
					
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(7 * 41, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 48 - 33)+atom.toString());

				if(atom.getType().equals(com.lanteza.util.Base64.toString(3 * 35, "")))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// The movie header uses the same offsets as the media header. It supplies
						// the context's timescale and the old movie duration that writeAtomSTTS
						// compares tracks against.
						long currFilePointer = raf.getFilePointer();
						long timescale = 0;
						long duration = 0;
						byte bTemp[] = new byte[8];
						
						int version = raf.read()&255;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 69 + 43)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(918 / 210, "")+version);
						if(version == 0)
						{
							raf.seek(currFilePointer+4+8);
							raf.readFully(bTemp,0,4);
							timescale = BufferUtils.byteArrayToLong(bTemp, 0, 4);
							raf.readFully(bTemp, 0, 4);
							duration = BufferUtils.byteArrayToLong(bTemp, 0, 4);
						}
						else
						{
							raf.seek(currFilePointer+4+16);
							raf.readFully(bTemp,0,4);
							timescale = BufferUtils.byteArrayToLong(bTemp, 0, 4);
							raf.readFully(bTemp, 0, 8);
							duration = BufferUtils.byteArrayToLong(bTemp, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 31 * 15)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 12 + 103)+timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 814 / 181)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(97 - 67, "")+duration);
						qtWriterContext.setTimescale(timescale);
						qtWriterContext.setAppendDuration(duration);
						
						raf.seek(currFilePointer);
					}
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 914 / 143)))
				{
					if(mode == PARSETEMP_OPEN)
					{
						// Each child of this type gets a fresh track that starts as TRACK_UNKNOWN.
						// The atom's offset, full size and header size are kept so the CLOSE pass
						// can find it again.
						QTWriterContextTrack currTrack = new QTWriterContextTrack(qtWriterContext, QTWriterContextTrack.TRACK_UNKNOWN);
						QTWriterTmpItem trakAtom = new QTWriterTmpItem(com.lanteza.util.JSON.regionMatches("", -18 - -58), atomStart, (int)atom.getSize());
						trakAtom.setHeaderSize((int)atom.getHeaderSize());
						currTrack.setTrakAtomTmpItem(trakAtom);
						
						long currFilePointer = raf.getFilePointer();
						loadForAppendParseTRAK(mode,raf,atom.getDataSize(), currTrack);
						raf.seek(currFilePointer);
						
						// Only tracks whose handler set a known type are kept.
						if(currTrack.getTrackType() != QTWriterContextTrack.TRACK_UNKNOWN)
						{
							QTWriterContextTrackSTSC stsc = currTrack.getSTSC();
							
							// Old chunk count: the samples not covered by earlier STSC entries,
							// divided by the last entry's samples per chunk, plus the last entry's
							// first chunk, minus 1. Example: 84 old samples with 72 covered and 4
							// per chunk give 12/4 = 3, then 3+9-1 = 11; a remainder is only
							// logged.
							long chunkCount = 0;
							long trackSize = currTrack.getAppendSampleCount();
							long accountedForSize = trackSize-stsc.getAppendSamplesAccountedFor();
							chunkCount = (accountedForSize/stsc.getAppendLastSamplesPerChunk());
							if(accountedForSize != (chunkCount*stsc.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.toString(324 / 82, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(63 * 5, "")+accountedForSize+com.lanteza.util.JSON.regionMatches("", -42 - -7)+chunkCount+com.lanteza.util.JSON.regionMatches("", 51 - 20)+stsc.getAppendLastSamplesPerChunk()+com.lanteza.util.Base64.toString(41 + 28, "")+trackSize+com.lanteza.util.Base64.toString(12 + 99, "")+stsc.getAppendSamplesAccountedFor());
														
							chunkCount = ((chunkCount+stsc.getAppendLastFirstChunk()))-1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 25 - -8)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(1100 / 206, "")+chunkCount);
							currTrack.setAppendChunkCount(chunkCount);
							
							qtWriterContext.addTrack(currTrack);
						}
					}
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				atomPos = (atomPos+atom.getHeaderSize()+atom.getDataSize());
			}
			while(atomPos < size);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(55 * 19, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 22 + 86)+e.toString());	
			result = false;
		}
		return result;		
	}
	
	
	/**
	 * Chooses the path by the context's append flag, which a successful loadForAppend sets. Both
	 * paths return true.
	 */
	public static boolean flush(RandomAccessFile rafTo,RandomAccessFile rafFrom,QTWriterContext qtWriterContext)
	{
		if(qtWriterContext.isAppend())
			return flushForAppend(rafTo,rafFrom,qtWriterContext);
		else
			return flushForNew(rafTo,rafFrom,qtWriterContext);		
	}
	
	/**
	 * Flushes pending context data to rafTo, then closes the MDAT atom opened by
	 * writeNewFileHeader; that atom's start must be on top of the context stack.
	 */
	public static boolean flushForNew(RandomAccessFile rafTo,RandomAccessFile rafFrom,QTWriterContext qtWriterContext)
	{		
		qtWriterContext.flush(rafTo);
		writeStopMDAT(rafTo, qtWriterContext);
						
		return true;		
	}
	
	/**
	 * Flushes pending data and resizes the old MDAT atom to reach the new end. It then runs the
	 * CLOSE pass on each old track from its copy in rafFrom, whose offsets were recorded during
	 * the OPEN pass over that same copy.
	 */
	public static boolean flushForAppend(RandomAccessFile rafTo,RandomAccessFile rafFrom,QTWriterContext qtWriterContext)
	{
		qtWriterContext.flush(rafTo);
		writeAppendMDAT(rafTo, qtWriterContext);

		for(QTWriterContextTrack currTrack : qtWriterContext.getTracks())
		{
			QTWriterTmpItem tmpItem = currTrack.getTrakAtomTmpItem();
			
			if(tmpItem != null)
			{
				try 
				{
					// Seeks past the track atom's header so the parse sees only its body, whose
					// length is the stored size minus the header size.
					rafFrom.seek(tmpItem.getOffset()+tmpItem.getHeaderSize());
					loadForAppendParseTRAK(QTWriterUtils.PARSETEMP_CLOSE, rafFrom, tmpItem.getSize()-tmpItem.getHeaderSize(), currTrack);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(629 / 137, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(50 + 93, "")+e.toString());					
				}
			}
		}
		
		return true;		
	}
		
	/**
	 * Prepares rafTo, an existing output file, for appending; rafFrom is the temporary file that
	 * receives a copy of the old MOOV atom. Returns true only when both atoms are found with MDAT
	 * ahead of MOOV, the copy completes, and rafTo is truncated to MDAT's end; in that case the
	 * context's append flag is set.
	 */
	public static boolean loadForAppend(RandomAccessFile rafTo,RandomAccessFile rafFrom,QTWriterContext qtWriterContext)
	{
		boolean result = false;
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		try
		{
			long atomFileSize = rafTo.length();
			// An empty file cannot be appended to, so the caller gets false.
			if(atomFileSize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 23 * 31)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(23 - 13, ""));
				return result;
			}
			
			rafTo.seek(0);
			int nAtom = 0;
			QTAtom atom = null;
			
			// Top-level scan: the last atom of each of the two types wins, and the scan stops
			// after 100 atoms or at a negative data size.
			do
			{
				atom = QTUtils.readAtomHeader(rafTo);
				if(atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 59 * 53)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(15 - -5, "")+atom.toString());					
				
				if(atom.getType().equals(com.lanteza.util.Base64.toString(519 / 95, "")))
				{
					qtWriterContext.setMdatAppendOffset(atom.getOffset());
					qtWriterContext.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if(atom.getType().equals(com.lanteza.util.JSON.regionMatches("", 39 * 41)))
				{
					qtWriterContext.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				
				if(atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(41 - -48, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", -46 - -42)+atom.getDataSize());
					break;
				}
				
				nAtom++;
				if(nAtom > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(596 / 148, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(19 * 45, "")+nAtom);
					break;
				}
	
				QTUtils.skipBytesLong(rafTo, atom.getDataSize());
			}
			while(rafTo.getFilePointer() < atomFileSize);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(-53 - -26, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(77 - 18, "")+e.toString());			
		}
		
		if(mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 79 - 41)+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 25 * 3));
		else if(moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 52 - 11)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(11 - 45, ""));
		else if(qtWriterContext.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.toString(559 / 106, "")+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(127 + 24, ""));
		else
		{
			// The whole atom size, header included, because the copy below starts at the atom's
			// offset.
			long moovSize = moovAtom.getHeaderSize()+moovAtom.getDataSize();
			
			try
			{
				rafTo.seek(moovAtom.getOffset());
				// The copy is appended at the end of rafFrom behind an 8-byte marker made of a
				// type string followed by the 4-byte size.
				rafFrom.seek(rafFrom.length());
				
				byte temp[] = new byte[8];
				System.arraycopy(com.lanteza.util.Base64.toString(84 + 21, "").getBytes(), 0, temp, 0, 4);
				BufferUtils.intToByteArray((int)moovSize, temp, 4, 4);
				rafFrom.write(temp);
				
				// moovStart is where the copied atom, including its original header, begins.
				long moovStart = rafFrom.getFilePointer();
				int inc = 0;
				int nTotal = 0;
				byte bTemp[] = new byte[MOOVCOPYBUFFERSIZE];
				
				do
				{
					// Copied in chunks of at most MOOVCOPYBUFFERSIZE. moovSize reaches 0 only when
					// every byte has been copied, and the check below relies on that.
					inc = (int)moovSize;
					if(inc > bTemp.length)
						inc = bTemp.length;
					rafTo.readFully(bTemp,0,inc);
					rafFrom.write(bTemp, 0, inc);
					moovSize -= inc;
					nTotal += inc;
				}
				while(moovSize > 0);
				
				// nTotal and the size marker are ints, so the old MOOV atom has to be smaller than
				// 2 GiB.
				QTWriterTmpItem tmpMoov = new QTWriterTmpItem(com.lanteza.util.JSON.regionMatches("", 1073 / 242), moovStart, nTotal);
				tmpMoov.setHeaderSize((int)moovAtom.getHeaderSize());
				qtWriterContext.setMoovAtomTmpItem(tmpMoov);
				
				// The OPEN pass parses the copy in rafFrom rather than rafTo, because rafTo is
				// truncated below and the old MOOV atom after MDAT would be gone.
				rafFrom.seek(tmpMoov.getOffset()+tmpMoov.getHeaderSize());
				loadForAppendParseMOOV(PARSETEMP_OPEN, rafFrom, moovAtom.getDataSize(), qtWriterContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", -52 - -40)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(40 - -64, "")+e.toString());
			}
			
			// Return back to the end of the temporary file
			try
			{
				rafFrom.seek(rafFrom.length());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", -12 - -3)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(101 + 109, "")+e.toString());
			}
		
			// A nonzero remainder means the copy stopped on an exception, in which case rafTo is
			// not truncated.
			if(moovSize != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", 44 - -33)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(51 - -5, ""));
			else
			{				
				// Everything after the MDAT atom, including the old MOOV atom, is cut off and the
				// pointer is left at MDAT's end. New media then extends MDAT, and writeAppendMDAT
				// later resizes it.
				long mdatEnd = mdatAtom.getOffset()+mdatAtom.getHeaderSize()+mdatAtom.getDataSize();
				
				long tmpLen = 0;
				try
				{
					// Remove the atoms at the end of the outpath file which may contain old file atoms
					rafTo.seek(mdatEnd);
					rafTo.setLength(mdatEnd);
					tmpLen = rafTo.length();					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 43 * 39)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(11 * 41, "")+e.toString());
				}
				
				// Append mode is switched on only after the length check confirms the truncation.
				if(tmpLen != mdatEnd)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.Base64.toString(36 - 17, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 96 - 30));
				else
				{
					qtWriterContext.setIsAppend(true);
					result = true;
				}
			}
		}
		
		return result;
	}
		
	// Writes the new atoms leading up to the MDAT atom
	public static void writeNewFileHeader(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try
		{
			// The order matters: FTYP and WIDE are complete atoms, while MDAT is left open for the
			// media data and closed later by flushForNew.
			writeAtomFTYP(raf, qtWriterContext);
			writeAtomWIDE(raf, qtWriterContext);
			writeStartMDAT(raf, qtWriterContext);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(877 / 157, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 79 - 58)+e.toString());
		}
	}
	
	//writeTracks
	public static int writeTracks(int trackNumber,RandomAccessFile raf,QTWriterContext qtWriterContext,int trackType)
	{
		// Writes one track atom for each track of trackType that has samples, numbering them from
		// trackNumber and returning the next number so calls can be chained.
		int nTrackNumber = trackNumber;
		for (QTWriterContextTrack track : qtWriterContext.getTracks())
		{
			if(track.getTrackType() == trackType && track.getTotalSampleCount() > 0)
			{
				// The start/stop calls nest TRAK, MDIA, MINF and STBL, and they must close in
				// reverse order because each stop pops the context stack.
				writeStartTRAK(raf, qtWriterContext, track);
				writeAtomTKHD(raf, qtWriterContext, track, nTrackNumber);
				writeStartMDIA(raf, qtWriterContext, track);
				writeAtomMDHD(raf, qtWriterContext, track);
				writeAtomMDIAHDLR(raf, qtWriterContext, track);
				writeStartMINF(raf, qtWriterContext, track);
				
				// Media header by type: 0, 1 and 2 each get their own, and any other type gets
				// none.
				switch(track.getTrackType())
				{
				case 0: // Video
					writeAtomMINFVMHD(raf, qtWriterContext, track);
					break;
				case 1: // Audio
					writeAtomMINFSMHD(raf, qtWriterContext, track);
					break;
				case 2: // MetaData
					writeAtomMINFNMHD(raf, qtWriterContext, track);
					break;
				default:
					break;
				}
				
				writeAtomMINFDINF(raf, qtWriterContext, track);
				writeStartSTBL(raf, qtWriterContext, track);
				
				// Table order inside STBL: STSD, STTS, CTTS (which may write nothing), STSC, STSZ,
				// STCO, and then STSS for video only.
				writeAtomSTSD(raf, qtWriterContext, track, nTrackNumber);
				writeAtomSTTS(raf, qtWriterContext, track);
				writeAtomCTTS(raf, qtWriterContext, track);
				writeAtomSTSC(raf, qtWriterContext, track);
				writeAtomSTSZ(raf, qtWriterContext, track);
				writeAtomSTCO(raf, qtWriterContext, track);
				if(track.isVideo())
					writeAtomSTSS(raf, qtWriterContext, track);
					
				writeStopSTBL(raf, qtWriterContext, track);
								
				writeStopMINF(raf, qtWriterContext, track);
				writeStopMDIA(raf, qtWriterContext, track);
				writeStopTRAK(raf, qtWriterContext, track);
				
				nTrackNumber++;
			}
		}
		
		return nTrackNumber;
	}
	
	public static void writeMOOVAtom(RandomAccessFile raf,QTWriterContext qtWriterContext)
	{
		try
		{
			int nTrackNumber = 0;
			
			writeStartMOOV(raf, qtWriterContext);			
			writeAtomMVHD(raf, qtWriterContext);

			// Types are written in the order 0, 1, 2, so the numbering runs across them: one
			// type-0 track and two type-1 tracks get ids 1, 2 and 3.
			nTrackNumber = writeTracks(nTrackNumber, raf, qtWriterContext, 0);
			nTrackNumber = writeTracks(nTrackNumber, raf, qtWriterContext, 1);
			nTrackNumber = writeTracks(nTrackNumber, raf, qtWriterContext, 2);
			
			writeStopMOOV(raf, qtWriterContext);
			
			// Warns if any header written by this context needed version 1, meaning a duration
			// beyond 32 bits.
			if(qtWriterContext.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(com.lanteza.util.JSON.regionMatches("", -47 - -11)+qtWriterContext.getOutPath()+com.lanteza.util.Base64.toString(820 / 252, ""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(1154 / 194, "")+qtWriterContext.getOutPath()+com.lanteza.util.JSON.regionMatches("", 786 / 254)+e.toString());
		}
		
	}

	//extractMP3CodecInfoFromPacket
	public static void extractMP3CodecInfoFromPacket(byte[] pkt,QTWriterContextTrack track) 
	{
		try
		{
			// Drops the first byte of the packet and builds the config from the rest. An empty
			// packet gives a negative array size, which the catch logs.
			byte audioData[] = new byte[pkt.length-1];
			System.arraycopy(pkt, 1, audioData, 0, audioData.length);

			QTWriterContextTrackCodecConfig codecInfo = new QTWriterContextTrackCodecConfig();
			codecInfo.extractAudioDataFromMP3Frame(audioData);
			track.addCodecConfig(codecInfo);
			track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 78 + 55)+codecInfo.getAudioSampleRate()+com.lanteza.util.JSON.regionMatches("", -15 - 37)+codecInfo.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 776 / 229)+track.getContext().getOutPath()+com.lanteza.util.JSON.regionMatches("", 40 + 81)+e.toString());
		}

	}

	public static void extractAACCodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long offset)
	{
		// Overload without a packet; the config packet is then fetched from the stream at offset.
		extractAACCodecInfoFromStream(stream, track, offset, null);
	}
	
	//extractAACCodecInfoFromStream
	public static void extractAACCodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long offset, AMFPacket packet) 
	{
		try
		{
			if(packet == null)
				packet = stream.getAudioCodecConfigPacket(offset);

			if(packet != null)
			{
				// Packets under 4 bytes are ignored. Otherwise the first 2 data bytes are dropped
				// and the rest is kept as the AAC config that writeAtomSTSD places in descriptor
				// 5; a 4-byte packet, for example, leaves 2 bytes.
				int minDataLen = 4;
				if(packet.getSize() >= minDataLen)
				{
					byte aacConfig[] = packet.getData();
					byte audioData[] = new byte[aacConfig.length-2];
					System.arraycopy(aacConfig, 2, audioData, 0, audioData.length);

					QTWriterContextTrackCodecConfig codecInfo = new QTWriterContextTrackCodecConfig();
					codecInfo.setAACCodecConfig(audioData);
					track.addCodecConfig(codecInfo);
					track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 45 * 25)+codecInfo.getAudioSampleRate()+com.lanteza.util.Base64.toString(55 * 17, "")+codecInfo.getAudioChannelCount());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.Base64.toString(119 + 1, "")+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(107 - 71, "")+e.toString());
			e.printStackTrace();
		}
	}

	//extractSpeexCodecInfoFromPacket
	public static void extractSpeexCodecInfoFromPacket(byte[] pkt,QTWriterContextTrack track) 
	{
		try
		{
			// Same one-byte strip as the MP3 path, but using the Speex frame parser. It sets
			// SAMPLE_SPEEX so that writeAtomSTSD writes the Speex entry.
			byte audioData[] = new byte[pkt.length-1];
			System.arraycopy(pkt, 1, audioData, 0, audioData.length);

			QTWriterContextTrackCodecConfig codecInfo = new QTWriterContextTrackCodecConfig();
			codecInfo.extractAudioDataFromSpeexFrame(audioData);
			track.addCodecConfig(codecInfo);
			track.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.JSON.regionMatches("", 75 + 62)+codecInfo.getAudioSampleRate()+com.lanteza.util.Base64.toString(61 * 45, "")+codecInfo.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 198 / 57)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(3 * 5, "")+e.toString());
		}

	}

	public static void extractH264CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long offset)
	{
		extractH264CodecInfoFromStream(stream, track, offset, null);
	}
	
	//extractH264CodecInfoFromStream
	public static void extractH264CodecInfoFromStream(IMediaStream stream,QTWriterContextTrack track,long offset, AMFPacket packet) 
	{
		try
		{
			if(packet == null)
				packet = stream.getVideoCodecConfigPacket(offset);

			if(packet != null)
			{
				// At least 5 bytes are required. The first 5 are dropped, and the rest is stored
				// as the H.264 config that writeAtomSTSD nests inside the video entry.
				int minDataLen = 5;
				if(packet.getSize() >= minDataLen)
				{
					byte avcConfig[] = packet.getData();
					byte codecData[] = new byte[avcConfig.length-5];
					System.arraycopy(avcConfig, 5, codecData, 0, codecData.length);
					QTWriterContextTrackCodecConfig codecInfo = new QTWriterContextTrackCodecConfig();
					codecInfo.setH264CodecConfig(codecData);
					track.addCodecConfig(codecInfo);
					
					track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
					// The parsed info is used only for a debug log, and a null value just skips
					// it.
					H264CodecConfigInfo h264CodecConfigInfo=codecInfo.getH264CodecConfigInfo(); 
					if(h264CodecConfigInfo != null)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(com.lanteza.util.Base64.toString(56 + 18, "")+h264CodecConfigInfo.toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(com.lanteza.util.JSON.regionMatches("", 10 - 33)+track.getContext().getOutPath()+com.lanteza.util.Base64.toString(29 * 43, "")+e.toString());
		}

	}
	
}
