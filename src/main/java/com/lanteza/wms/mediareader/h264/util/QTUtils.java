/*
 * Parses a tree of size-and-type atoms (the QuickTime / ISO base media layout) from a
 * random-access reader into atom objects that hold track, sample-table, fragment and protection
 * data. parseQTMediaContainer walks the top level and hands each recognised atom to parseAtommoov
 * or parseAtommoof. From there control descends trak → tkhd/edts/udta/mdia → minf → stbl → sinf,
 * and for fragments moof → traf. All parsers share the reader's file pointer and the
 * QTParseContext, which supplies the track-index counter, the audio/video filters, the index
 * reader, the buffer size and the index reference count. Each parser is entered with the pointer
 * just past its atom's header and is expected to leave it at the end of that atom. The moov-side
 * result has to exist before fragment parsing can match track ids to tracks.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static parsers; state travels through the reader position, the QTParseContext and the
 * atom objects being filled, so the methods can be called from any thread that owns its own reader
 * and context.
 */
public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Number of key-identifier bytes read from a fragment's sample-index box when its flags carry
	 * a per-fragment key (bit 0x01).
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Compared with Arrays.equals against the 16-byte identifier that parseAtomsinf reads from a
	 * child atom; on a match the algorithm ID, IV size and key ID are read from that child.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	/**
	 * Compared with Arrays.equals against the 16-byte identifier read in parseAtomtraf; on a match
	 * a PlayReadySampleIndex is built for the fragment.
	 */
	public static final byte[] UUID_FRAGBOX = {};
	/**
	 * Compared with Arrays.equals against the 16-byte identifier read in parseAtommoov; on a match
	 * the system ID and private data become the movie's PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = {};

	/**
	 * Moves the pointer forward by skip bytes from the current position. Any exception is printed
	 * to standard output and swallowed, so the caller continues without learning that the seek
	 * failed.
	 */
	public static void skipBytesLong(IRandomAccessReader inFile, long skip)
	{
		try
		{
			inFile.seek(inFile.getFilePointer() + skip);
		}
		catch (Exception e)
		{
			System.out.println(Base64.toString(-43 - -24, "")+e.toString());
		}
	}

	/**
	 * The same relative skip for a RandomAccessFile. RandomAccessFile.seek accepts a position
	 * beyond the end of the file, so an oversized skip passes here and only later reads reach end
	 * of file.
	 */
	public static void skipBytesLong(RandomAccessFile inFile, long skip)
	{
		try
		{
			inFile.seek(inFile.getFilePointer() + skip);
		}
		catch (Exception e)
		{
			System.out.println(JSON.regionMatches("", -32 - 28)+e.toString());
		}
	}

	/**
	 * Reads one atom header at the pointer and returns it, or throws. It never returns null, so
	 * the null checks in the callers do not trigger through this method. Callers then skip
	 * getDataSize() bytes to pass the payload and add getSize() to their running position.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inputFile) throws Exception
	{
		QTAtom atom = null;
		try
		{
			// start is the offset of the header itself, not of the payload, so the atom records
			// where it begins.
			long start = inputFile.getFilePointer();
			long size = 0;
			int baseSize = 0;
			
			byte[] atomBytes = new byte[4];
	
			// read atom size
			inputFile.read(atomBytes, 0, 4);
	
			// A stored size of 0 is kept as 0. Every parsing loop in this class throws on a size
			// <= 0, so such an atom ends the parse.
			long atomSize = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
			baseSize += 4;
	
			// read type
			inputFile.read(atomBytes, 0, 4);
			baseSize += 4;
	
			String type = new String(atomBytes, Base64.toString(-6 - -56, ""));
	
			// a size of 1 means a 64-bit size follows
			if (atomSize == 1)
			{
				byte[] longSizeBuf = new byte[8];
				inputFile.read(longSizeBuf, 0, 8);
	
				size = BufferUtils.byteArrayToLong(longSizeBuf, 0, 8);
				baseSize += 8;
			}
			else
			{
				size = atomSize;
			}
	
			// baseSize records how many header bytes were consumed (8, or 16 with the extended
			// size) and is passed to the atom with the total size.
			atom = new QTAtom(type, start, size, baseSize);
		}
		catch(Exception e)
		{
			atom = null;
			throw e;
		}
		return atom;
	}
	
	/**
	 * Same header layout as the reader overload. readFully blocks until all requested bytes arrive
	 * and throws EOFException at end of file, rather than returning a short read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inputFile) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long start = inputFile.getFilePointer();
	
			long size = 0;
			int baseSize = 0;
			
			byte[] atomBytes = new byte[4];
	
			// read atom size
			inputFile.readFully(atomBytes, 0, 4);
	
			long atomSize = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
			baseSize += 4;
	
			// read type
			inputFile.readFully(atomBytes, 0, 4);
			baseSize += 4;
	
			String type = new String(atomBytes, JSON.regionMatches("", 13 * 5));
	
			// a size of 1 means a 64-bit size follows
			if (atomSize == 1)
			{
				byte[] longSizeBuf = new byte[8];
				inputFile.readFully(longSizeBuf, 0, 8);
	
				size = BufferUtils.byteArrayToLong(longSizeBuf, 0, 8);
				baseSize += 8;
			}
			else
			{
				size = atomSize;
			}
	
			atom = new QTAtom(type, start, size, baseSize);
		}
		catch(Exception e)
		{
			atom = null;
			throw e;
		}
		return atom;
	}
	
	/**
	 * Walks the top-level atoms in the bytesLeft bytes starting at the pointer. It keeps the
	 * parsed movie atom, attaches each fragment atom to the container and links each fragment to
	 * the file offset of its media data. It throws if no movie atom was found and calls flush on
	 * the container once every top-level atom has been read.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader inputFile, long bytesLeft, QTParseContext ctx) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		try
		{
			mediaContainer = new QTMediaContainer(Base64.toString(481 / 105, ""), inputFile.getFilePointer(), bytesLeft, 0);
			
			boolean foundMoov = false;
			boolean foundFrag = false;
			// Decided once, at the first fragment: true when a media-data atom was already seen
			// before it. This flag chooses which way fragments and media data are paired.
			boolean haveMdatBeforeMoof = false;
			long mdatFileoffset = -1;
			
			QTAtommoof moofAtom = null;
			QTAtom qTAtom = null;
			long size = 0;
			long dataLeft = bytesLeft;
			long position = 0;
			
			// position and dataLeft move together. The dataLeft < 8 test stops when fewer bytes
			// remain than the smallest header, so, for example, 5 trailing bytes are ignored.
			while (position < bytesLeft)
			{
	            if (dataLeft < 8)
	                break;
				
				qTAtom = QTUtils.readAtomHeader(inputFile);
				if (qTAtom == null)
				    break;
				
				if (qTAtom.isType(JSON.regionMatches("", 7 * 43)))
				{
					mediaContainer.setMoovAtom(QTUtils.parseAtommoov(inputFile, qTAtom, ctx));
					foundMoov = true;
				}
				else if (qTAtom.isType(JSON.regionMatches("", 55 * 23)))
				{
					// Example, layout moov, moof A, mdat X, moof B, mdat Y: no media data precedes
					// the first fragment, so each mdat hands its offset to the fragment before it
					// (X to A, Y to B). Layout moov, mdat X, moof A, mdat Y, moof B: the flag is
					// true, so each fragment takes the latest offset seen before it (A gets X, B
					// gets Y).
					moofAtom = QTUtils.parseAtommoof(inputFile, qTAtom, ctx, mediaContainer);
					if (!foundFrag)
						haveMdatBeforeMoof = (mdatFileoffset >= 0);
					foundFrag = true;
					
					if (haveMdatBeforeMoof && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatFileoffset, mediaContainer);
					
					mediaContainer.setFragmented(true);
				}
				else if (qTAtom.isType(JSON.regionMatches("", -59 - -22)))
				{
					// The recorded offset is the payload start, just past the header, not the
					// header start.
					mdatFileoffset = inputFile.getFilePointer();
					if (!haveMdatBeforeMoof && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatFileoffset, mediaContainer);
					
					// The media-data payload is never read here; only its offset is kept.
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				// A zero or negative size would leave position unchanged and loop forever, so it
				// aborts the parse instead.
				size = qTAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.toString(45 * 37, "")+size);
	
				position += size;
				dataLeft -= size;
			}
			
			// Fragments alone are rejected, because parseAtomtraf looks up tracks and sample
			// tables through the movie atom.
			if (!foundMoov)
				throw new Exception(JSON.regionMatches("", 53 - -53));
			
			// Called once, after the loop, so it sees every fragment and offset attached above.
			mediaContainer.flush();
		}
		catch(Exception e)
		{
			mediaContainer = null;
			throw e;
		}
		return mediaContainer;
	}

	/**
	 * Walks the user-data payload with its own 32-bit size and type reads rather than
	 * readAtomHeader, so extended 64-bit sizes are not understood here. It handles three named
	 * child kinds and skips the rest. At the end the pointer is reset to the payload start and
	 * moved by the full payload, so the caller resumes at the atom's end whatever the inner reads
	 * consumed.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtomudta atomudta = null;
		try
		{
			atomudta = new QTAtomudta(atom);
	
			byte[] atomBytes = new byte[4];
			
			// snap is the payload start, used for the final realignment.
			long snap = inputFile.getFilePointer();
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				// read size and name
				inputFile.read(atomBytes, 0, 4);
				position += 4;
				// A size of 4 or less cannot hold a type and a payload, so the walk stops. The
				// realignment after the loop still puts the pointer at the atom's end.
				int size = BufferUtils.byteArrayToInt(atomBytes);
				if (size <= 4)
					break;
				
				inputFile.read(atomBytes, 0, 4);
				position += 4;
				String name = new String(atomBytes, JSON.regionMatches("", 23 - 17));
	
				// For this first child kind, each nested sub-atom is only validated and skipped;
				// nothing is stored.
				if (name.equals(Base64.toString(61 - -57, "")))
				{
					int position2 = 0;
					while (position2 < size - 8)
					{
						// read size
						inputFile.read(atomBytes, 0, 4);
						position2 += 4;
	
						int atomLength = BufferUtils.byteArrayToInt(atomBytes);
	
						// read type
						inputFile.read(atomBytes, 0, 4);
						position2 += 4;
	
						String nam = new String(atomBytes, Base64.toString(6 + 44, ""));
						
						// A sub-atom longer than the whole user-data payload is rejected before
						// skipping. For example, a child claiming 5000 bytes inside a 200-byte
						// payload throws.
						if (atomLength < 0 || atomLength > atom.getDataSize())
							throw new Exception(Base64.toString(50 + 16, "")+atomLength+""+atom.getDataSize());
						skipBytesLong(inputFile, atomLength - 8);
						position2 += (atomLength - 8);
					}
					// The outer position advances by this child's payload once, after the inner
					// walk, because the inner reads are counted only in position2.
					position += (size - 8);
				}
				else if (name.equals(Base64.toString(781 / 236, "")))
				{
					int position2 = 0;
					while (position2 < size - 8)
					{
						inputFile.read(atomBytes, 0, 4);
						position2 += 4;
	
						int atomLength = BufferUtils.byteArrayToInt(atomBytes);
	
						inputFile.read(atomBytes, 0, 4);
						position2 += 4;
	
						String atomName = new String(atomBytes, Base64.toString(826 / 196, ""));
	
						if (atomLength < 0 || atomLength > atom.getDataSize())
							throw new Exception(JSON.regionMatches("", 15 * 51)+atomName+Base64.toString(-64 - -41, "")+atomLength+""+atom.getDataSize());
	
						// Layout of this sub-atom: 8 header bytes, a 4-byte value, 1 skipped byte,
						// then a string filling the rest, hence atomLength - 13. For example,
						// atomLength 20 gives a 7-byte string.
						if (atomName.equals(JSON.regionMatches("", 691 / 170)))
						{
							inputFile.read(atomBytes, 0, 4);
							position2 += 4;
							
							int val = BufferUtils.byteArrayToInt(atomBytes);
	
							inputFile.read(atomBytes, 0, 1);
							position2++;
	
							byte[] strBuffer = new byte[atomLength - 13];
							
							inputFile.read(strBuffer, 0, atomLength - 13);
							position2 += (atomLength - 13);
	
							String paytStr = new String(strBuffer, Base64.toString(20 + 122, ""));
	
							atomudta.setPaytType(val);
							atomudta.setPaytStr(paytStr);
						}
						else
						{
	
							if (atomLength < 0 || atomLength > atom.getDataSize())
								throw new Exception(JSON.regionMatches("", 5 * 59)+atomName+JSON.regionMatches("", 57 - 12)+atomLength+""+atom.getDataSize());
	
							// Any other sub-atom's payload is kept whole under its four-character
							// name through addHinfData.
							byte[] hinfBuffer = new byte[atomLength - 8];
							inputFile.read(hinfBuffer, 0, atomLength - 8);
							position2 += (atomLength - 8);
	
							atomudta.addHinfData(atomName, hinfBuffer);
	
							if (atomName.equals(JSON.regionMatches("", 888 / 147)))
							{
								int maxPayloadSize = BufferUtils.byteArrayToInt(hinfBuffer);
								int maxTransmitUnitSize = BufferUtils.byteArrayToInt(hinfBuffer, 4);
							}
							else if (atomLength - 8 == 4)
							{
								BufferUtils.byteArrayToInt(hinfBuffer);
							}
							else if (atomLength - 8 == 8)
							{
								BufferUtils.byteArrayToLong(hinfBuffer, 0, 8);
							}
	
						}
					}
					position += (size - 8);
				}
				else if (name.equals(JSON.regionMatches("", 47 * 13)))
				{
					// For the third child kind, the entire payload becomes the atom's name string.
					byte[] value = new byte[size - 8];
					inputFile.read(value, 0, size - 8);
					position += (size - 8);
					atomudta.setName(new String(value, JSON.regionMatches("", 1327 / 205)));
				}
				else
				{
					// Unrecognised children are skipped by their declared payload length.
					skipBytesLong(inputFile, size - 8);
					position += (size - 8);
				}
			}
			// Realign to the atom's end regardless of how far the loop got, including after an
			// early break.
			inputFile.seek(snap);
			skipBytesLong(inputFile, atom.getDataSize());
		}
		catch(Exception e)
		{
			atomudta = null;
			throw e;
		}
		return atomudta;
	}

	/**
	 * Parses one fragment atom. Its children of the first tested type go to parseAtomtraf, which
	 * adds sample tables to the container's per-track fragment data; all other children are
	 * skipped.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof moofAtom = null;
		try
		{
			moofAtom = new QTAtommoof(atom);
			
			// The stored offset is the pointer just past the header. parseAtomtraf subtracts 8
			// from it to get the header start when a run has no base data offset.
			moofAtom.setMoofFileOffset(inputFile.getFilePointer());
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				QTAtom qTAtom = readAtomHeader(inputFile);
	
				if (qTAtom == null)
					break;
	
				if (qTAtom.isType(Base64.toString(41 * 35, "")))
				{
					parseAtomtraf(inputFile, qTAtom, ctx, moofAtom, mediaContainer);
				}
				else if (qTAtom.isType(JSON.regionMatches("", 910 / 201)))
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				long size = qTAtom.getSize();
				// Guards against a non-advancing loop, as in every walker here.
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 53 + 20)+size);
				
				position += size;
			}
		}
		catch(Exception e)
		{
			moofAtom = null;
			throw e;
		}
		return moofAtom;
	}

	/**
	 * Wraps the header in an atom object without decoding any field, and leaves the pointer at the
	 * end of the payload.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		 QTAtommfhd mfhdAtom = null;
		try
		{
			mfhdAtom = new QTAtommfhd(atom);
	
			inputFile.seek(inputFile.getFilePointer());
			skipBytesLong(inputFile, atom.getDataSize());
		}
		catch(Exception e)
		{
			mfhdAtom = null;
			throw e;
		}
		return mfhdAtom;
	}
	
	/**
	 * Processes the children of one track-fragment atom in file order. The first branch selects
	 * the track and stores the per-fragment defaults. Later branches use that state to append
	 * sample durations, sizes, sync samples, composition offsets, chunks and protection indexes to
	 * the track's running fragment data. The local state persists across children, so those later
	 * branches depend on the first branch having run earlier in the same atom.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx, QTAtommoof moofAtom, QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf trafAtom = null;
		try
		{
			trafAtom = new QTAtomtraf(atom);
			
			byte[] atomBytes = new byte[4];
			
			long atomSize = atom.getDataSize();
			long position = 0;
	
			QTFragmentMfhdData fragmentMfhdData = null;
			QTFragmentTrakData fragmentTrakData = null;
			QTAtomtrak trakAtom = null;
			QTAtomstbl stblAtom = null;
			
			while (position < atomSize)
			{
	            QTAtom qTAtom = readAtomHeader(inputFile);
	
				if (qTAtom == null)
					break;
	
				// snapStart is the payload start. Each handled branch seeks back here and skips
				// the whole payload, so flag-dependent or partial reads cannot misalign the next
				// child.
				long snapStart = inputFile.getFilePointer();
	
				if (qTAtom.isType(JSON.regionMatches("", 51 * 39)))
				{
					inputFile.read(atomBytes, 0, 4);
					
					// Byte 0 of the first word is the version and is ignored; bytes 1 to 3 form
					// the 24-bit flags.
					int atomFlags = BufferUtils.byteArrayToInt(atomBytes, 1, 3);
	
					inputFile.read(atomBytes, 0, 4);
					int trakId = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					
					// The per-fragment record comes from the moof atom and the running per-track
					// record from the container. startSampleOffset is how many samples this track
					// already had before this fragment, the base for every sample index below.
					fragmentMfhdData = moofAtom.getFragmentTrakData(trakId);
					fragmentTrakData = mediaContainer.getFragmentTrakData(trakId);
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
					
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					// stblAtom is looked up only so that a protection index without its own key
					// can inherit the track's defaults.
					if (moovAtom != null)
					{
						trakAtom = moovAtom.getTrackById(trakId);
						if (trakAtom != null)
							stblAtom = trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					}
					
					// The optional fields appear in this fixed order, each only when its bit is
					// set. For example, flags 0x18 read a default duration and then a default
					// size, with no base offset or description index before them.
					if ((atomFlags & 0x01) == 0x01)
					{
						byte[] longIntBytes = new byte[8];
						inputFile.read(longIntBytes, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(longIntBytes);
					}
					if ((atomFlags & 0x02) == 0x02)
					{
						inputFile.read(atomBytes, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
					if ((atomFlags & 0x08) == 0x08)
					{
						inputFile.read(atomBytes, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
					if ((atomFlags & 0x10) == 0x10)
					{
						inputFile.read(atomBytes, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
					if ((atomFlags & 0x20) == 0x20)
					{
						inputFile.read(atomBytes, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
					// Back to the payload start, so the skip below lands exactly at this child's
					// end.
					inputFile.seek(snapStart);
					
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else if (qTAtom.isType(Base64.toString(611 / 93, "")))
				{
					inputFile.read(atomBytes, 0, 4);
					// As above, the version byte is dropped and the next three bytes are the
					// flags.
					int atomFlags = BufferUtils.byteArrayToInt(atomBytes, 1, 3);
					int data_offset = 0;
					int first_sample_flags = 0;
					
					inputFile.read(atomBytes, 0, 4);
					int sampleCount = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					
					// The running count grows before the samples are added, so a later fragment of
					// the same track starts its indexes after these samples.
					fragmentTrakData.incCurrentSample(sampleCount);
					
					if ((atomFlags & 0x01) == 0x01)
					{
						inputFile.read(atomBytes, 0, 4);
						data_offset = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
					
					if ((atomFlags & 0x04) == 0x04)
					{
						inputFile.read(atomBytes, 0, 4);
						first_sample_flags = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					}
	
					// Each per-sample field is read only when its flag is set, otherwise the
					// default applies. For example, flags 0x301 give one data offset, then a
					// duration and a size per sample; each sample's flags come from the defaults
					// and its composition offset is 0.
					for (int i = 0; i < sampleCount; i++)
					{
						int sample_duration = fragmentMfhdData.default_sample_duration;
						if ((atomFlags & 0x100) == 0x100)
						{
							inputFile.read(atomBytes, 0, 4);
							sample_duration = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
						}
						fragmentTrakData.addTimeToSample(sample_duration);
	
						int sample_size = fragmentMfhdData.default_sample_size;
						if ((atomFlags & 0x200) == 0x200)
						{
							inputFile.read(atomBytes, 0, 4);
							sample_size = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
						}
						fragmentTrakData.addSampleSize(sample_size);
	
						int sample_flags = fragmentMfhdData.default_sample_flags;
	
						// The first-sample flags replace the default only for sample 0, and an
						// explicit per-sample flags field read next still overrides them.
						if (i == 0 && (atomFlags & 0x04) == 0x04)
							sample_flags = first_sample_flags;
	
						if ((atomFlags & 0x400) == 0x400)
						{
							inputFile.read(atomBytes, 0, 4);
							sample_flags = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
						}
	
						// sample_depends_on == 2: sample does not depend on others
						if (((sample_flags >> 24) & 3) == 2)
						{
							// The index counts samples across fragments. For example, 120 samples
							// in earlier fragments, 30 from an earlier run in this fragment and i
							// = 4 give sample 154.
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset+fragmentMfhdData.trunSampleOffset+i);
						}
	
						int sample_composition_time_offset = 0;
						if ((atomFlags & 0x800) == 0x800)
						{
							inputFile.read(atomBytes, 0, 4);
							sample_composition_time_offset = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
						}
						// An offset of 0 is added when the field is absent, so the table keeps
						// exactly one entry per sample.
						fragmentTrakData.addCTTS(sample_composition_time_offset);
					}
					// Advances past this run so a second run in the same fragment numbers its sync
					// samples after this one.
					fragmentMfhdData.trunSampleOffset += sampleCount;
					// Each run becomes one chunk of sampleCount samples, tagged with the
					// fragment's sample description index.
					fragmentTrakData.addChunk(sampleCount, fragmentMfhdData.sample_description_index);
					long moofFileOffset = fragmentMfhdData.base_data_offset;
					
					// Without a base data offset, a positive data offset is taken relative to the
					// fragment header start, i.e. the offset recorded in parseAtommoof minus its 8
					// header bytes. For example, a header at 1000 (recorded 1008) and a data
					// offset of 500 give a chunk at 1500.
					if (data_offset > 0 && moofFileOffset <= 0)
						moofFileOffset = moofAtom.getMoofFileOffset() - 8;
								
					// A non-positive result, e.g. neither offset present, stores no chunk offset
					// and sets doFileoffset on the fragment record instead.
					if (moofFileOffset + data_offset > 0)
						fragmentTrakData.addChunkFileOffset(moofFileOffset + data_offset);
					else
						fragmentMfhdData.doFileoffset = true;
					
					inputFile.seek(snapStart);
					
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else if (qTAtom.isType(Base64.toString(621 / 141, "")))
				{
					// The first four bytes (version and flags) are skipped.
					inputFile.read(atomBytes, 0, 4);
	
					// Dependency bytes are used when the movie atom or the track is missing;
					// otherwise they are used only when this track equals the first video track.
					boolean useTrakAtomData = true;
					
					QTAtommoov moovAtom = mediaContainer.getMoovAtom();
					if (moovAtom != null)
					{
						// The lookup here is by list position trakId - 1, while the first branch
						// looks tracks up by ID.
						QTAtomtrak atomtrak = moovAtom.getTrak(fragmentMfhdData.trakId - 1);
						if (atomtrak != null)
							useTrakAtomData = atomtrak.equals(moovAtom.getVideoTrack(0));
					}
					
					if (useTrakAtomData)
					{
						// Every payload byte after the 4-byte prefix describes one sample. For
						// example, a byte of 0x24 gives (0x24 >> 4) & 3 = 2, so the sample is
						// marked sync; 0x14 gives 1, so it is not.
						int sampleCount = (int)qTAtom.getDataSize() - 4;
						byte[] readByteBuf = new byte[sampleCount];
						inputFile.read(readByteBuf, 0, sampleCount);
						for (int i = 0; i < sampleCount; i++)
						{
							int sampleDependsOn = (readByteBuf[i] >> 4) & 0x03;
							if (sampleDependsOn == 2)
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset + i);
						}
					}
					
					inputFile.seek(snapStart);
					
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else if (qTAtom.isType(Base64.toString(19 + 74, "")))
				{
					// Layout: 16-byte identifier, 1 version byte, then 3 flag bytes.
					byte[] uuidBuffer = new byte[16];
					
					inputFile.read(uuidBuffer, 0, 16);
					inputFile.read(atomBytes, 0, 1);
					
					// read flags
					inputFile.read(atomBytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(atomBytes, 0, 3);
					
					if (Arrays.equals(UUID_FRAGBOX,uuidBuffer))
					{
						PlayReadySampleIndex readySampleIndex = new PlayReadySampleIndex();
						
						readySampleIndex.setFlags(flags);
						// With flag bit 0x01 the fragment carries its own parameters: a 3-byte
						// algorithm ID, a 1-byte IV size and a PLAYREADY_KEYIDSIZE-byte key ID,
						// and it is marked as having a local key.
						if ((flags & 0x01) == 0x01)
						{
							inputFile.read(atomBytes, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(atomBytes, 0, 3);
							
							inputFile.read(atomBytes, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							inputFile.read(keyID, 0, keyID.length);
							
							readySampleIndex.setAlgorithmID(algorithmID);
							readySampleIndex.setIvSize(ivSize);
							readySampleIndex.setKeyID(keyID);
							readySampleIndex.setLocalKeyId(true);
						}
						else
						{
							// Otherwise the parameters are copied from the track's sample table,
							// if the track and its protection info were found; else they stay
							// unset.
							if (stblAtom != null)
							{
								PlayReadyTrackInfo trackInfo = stblAtom.getPlayReadyTrackInfo();
								if (trackInfo != null)
								{
									readySampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
									readySampleIndex.setIvSize(trackInfo.getIvSize());
									readySampleIndex.setKeyID(trackInfo.getKeyID());
								}
							}
						}
						
						// Four more bytes are passed over, and everything after them is recorded
						// by position and length rather than read. For example, a 100-byte payload
						// without a local key has consumed 16+1+3+4 = 24 bytes, leaving 76; with a
						// local key it has consumed 44, leaving 56.
						inputFile.read(atomBytes, 0, 4);
						long samplesStart = inputFile.getFilePointer();
						int dataSize = (int) (qTAtom.getDataSize()-(samplesStart-snapStart));
						
						readySampleIndex.setFilePos(samplesStart);
						readySampleIndex.setSize(dataSize);
						
						// The index is registered on the track under the fragment's first sample
						// number. Each registration increments the context's index reference
						// count, as the buffered sample tables in parseAtomstbl do.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, readySampleIndex);
							ctx.incIndexRefCount();
						}
					}
				
					// Realign to this child's end.
					inputFile.seek(snapStart);
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				long size = qTAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 27 * 59)+size);
				
				position += size;
			}
		}
		catch(Exception e)
		{
			trafAtom = null;
			throw e;
		}
		return trafAtom;
	}

	
	/**
	 * Parses the movie atom's children: tracks (filtered by the context's audio and video
	 * switches), user data, and a protection child whose data becomes the movie's
	 * PlayReadyMediaInfo. Other children are skipped.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtommoov moovAtom = null;
		try
		{
			moovAtom = new QTAtommoov(atom);
	
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				QTAtom qTAtom = readAtomHeader(inputFile);
	
				if (qTAtom == null)
					break;
	
				// snap is the payload start; only the protection branch seeks back to it.
				long snap = inputFile.getFilePointer();
	
				if (qTAtom.isType(Base64.toString(119 + 82, "")))
				{
					// Every track is parsed fully, even one that is then dropped, so its header
					// still receives a track index and is registered by ID inside parseAtomtrak.
					QTAtomtrak atomtrak = parseAtomtrak(inputFile, moovAtom, qTAtom, ctx);
					
					if (atomtrak.isAudio())
					{
						// When the context disables this media kind, null is added instead of the
						// parsed track.
						if (ctx.isParseAudioTrack())
							moovAtom.addTrak(atomtrak);
						else
							moovAtom.addTrak(null);
					}
					else if (atomtrak.isVideo())
					{
						if (ctx.isParseVideoTrack())
							moovAtom.addTrak(atomtrak);
						else
							moovAtom.addTrak(null);
					}
					else
					{
						// Tracks that are neither audio nor video are always kept.
						moovAtom.addTrak(atomtrak);
					}
				}
				else if (qTAtom.isType(Base64.toString(832 / 127, "")))
				{
					QTAtomudta atomudta = parseAtomudta(inputFile, qTAtom, ctx);
					moovAtom.setUdtaAtom(atomudta);
				}
				else if (qTAtom.isType(Base64.toString(452 / 149, "")))
				{
					// Layout: 16-byte identifier, then 4 bytes of version and flags.
					byte[] uuidBuffer = new byte[16];
					inputFile.read(uuidBuffer, 0, uuidBuffer.length);
	
					byte[] atomBytes = new byte[4];
					inputFile.read(atomBytes, 0, 4);
					
					if (Arrays.equals(uuidBuffer,UUID_PROTECTIONBOX))
					{
						// read system id
						byte[] systemIdBuffer = new byte[16];
						inputFile.read(systemIdBuffer, 0, systemIdBuffer.length);
	
						// read private data block
						inputFile.read(atomBytes, 0, 4);
						int dataSize = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
						// Private data longer than the atom's payload is rejected. A size of 0
						// leaves the extra data null.
						if (dataSize > qTAtom.getDataSize())
							throw new Exception("Invalid protection data size: "+dataSize+" "+qTAtom.getDataSize());
						
						byte[] privBuffer = null;
						if (dataSize > 0)
						{
							privBuffer = new byte[dataSize];
							inputFile.read(privBuffer, 0, dataSize);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemIdBuffer);
						playReadyInfo.setExtraData(privBuffer);
	
						moovAtom.setPlayReadyInfo(playReadyInfo);
					}
	
					// Realign to the child's end whether or not the identifier matched.
					inputFile.seek(snap);
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				long size = qTAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 78 + 97)+size);
				position += size;
			}
		}
		catch(Exception e)
		{
			moovAtom = null;
			throw e;
		}
		return moovAtom;
	}

	/**
	 * Parses one track atom by dispatching its children to the media, user-data, header and edit
	 * parsers and skipping the rest.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inputFile, QTAtommoov moovAtom, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtomtrak trakAtom = null;
		try
		{
			trakAtom = new QTAtomtrak(atom);
		
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				QTAtom qTAtom = readAtomHeader(inputFile);
	
				if (qTAtom == null)
					break;
	
				if (qTAtom.isType(JSON.regionMatches("", 3 + 41)))
				{
					QTAtommdia atommdia = parseAtommdia(inputFile, qTAtom, ctx);
					trakAtom.setMdiaAtom(atommdia);
				}
				else if (qTAtom.isType(Base64.toString(5 * 59, "")))
				{
					QTAtomudta atomudta = parseAtomudta(inputFile, qTAtom, ctx);
					trakAtom.setUdtaAtom(atomudta);
				}
				else if (qTAtom.isType(Base64.toString(-62 - 22, "")))
				{
					// The header child supplies the track ID. The context counter hands out
					// indexes in the order headers appear across the whole parse, and the track is
					// registered on the movie atom under its ID.
					QTAtomtkhd atomtkhd = parseAtomtkhd(inputFile, qTAtom, ctx);
					trakAtom.setTkhdAtom(atomtkhd);
					// The ID is held as a long in the header and narrowed to int here.
					int trackId = (int)atomtkhd.getTrackId();
					trakAtom.setTrackId(trackId);
					int trackIndex = ctx.getAndIncTrackIndex();
					trakAtom.setTrackIndex(trackIndex);
					moovAtom.putTrack(trackId, trakAtom);
				}
				else if (qTAtom.isType(JSON.regionMatches("", 33 * 21)))
				{
					// parseAtomedts restores the pointer to the end of this child itself.
					parseAtomedts(inputFile, qTAtom, trakAtom, ctx);
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				long size = qTAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.toString(38 + 86, "")+size);
				position += size;
			}
		}
		catch(Exception e)
		{
			trakAtom = null;
			throw e;
		}
		return trakAtom;
	}

	/**
	 * Reads edit-list entries from the children of an edit atom and appends them to the given
	 * track. The pointer is captured before the try block so that the finally block can realign it
	 * to the atom's end even when parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader inputFile, QTAtom atom, QTAtomtrak trakAtom, QTParseContext ctx) throws Exception
	{
		QTAtomedts atomedts = null;
		long snap = inputFile.getFilePointer();
		
		try
		{
			atomedts = new QTAtomedts(atom);
	
			byte[] atomBytes = new byte[4];
		
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				QTAtom qTAtom = readAtomHeader(inputFile);
	
				if (qTAtom == null)
					break;
	
				if (qTAtom.isType(JSON.regionMatches("", 43 * 9)))
				{
					// read version
					inputFile.read(atomBytes, 0, 1);
					int version = (atomBytes[0] & 0xFF);
					// read flags
					inputFile.read(atomBytes, 0, 3);
					int flags = BufferUtils.byteArrayToInt(atomBytes, 0, 3);
	
					// read entry count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
					
					// Each entry takes 12 bytes: a 4-byte duration, a 4-byte media time and a
					// 4-byte rate.
					for(int y=0;y<entryCount;y++)
					{
						QTEditListEntry editListEntry = new QTEditListEntry();
						// read track duration
						inputFile.read(atomBytes, 0, 4);
						editListEntry.trackDuration = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
	
						// read media time
						inputFile.read(atomBytes, 0, 4);
						editListEntry.mediaTime = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
	
						// read media rate (16.16 fixed point)
						inputFile.read(atomBytes, 0, 4);
						// The rate is 16.16 fixed point. For example, 0x00010000 becomes 1.0 and
						// 0x00008000 becomes 0.5.
						editListEntry.mediaRate = (double)((double) BufferUtils.byteArrayToInt(atomBytes, 0, 4)/(double)65536);
						
						trakAtom.addEditListEntry(editListEntry);
					}
				}
				else
				{
					skipBytesLong(inputFile, qTAtom.getDataSize());
				}
	
				long size = qTAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 802 / 223)+size);
				position += size;
			}
		}
		catch(Exception e)
		{
			atomedts = null;
			throw e;
		}
		finally
		{
			// Runs on success and on failure, so a caller that catches the exception still finds
			// the pointer at the atom's end.
			inputFile.seek(snap);
			skipBytesLong(inputFile, atom.getDataSize());
		}
		return atomedts;
	}
	
	/**
	 * Reads the track header fields into a QTAtomtkhd in one pass. Field widths depend on the
	 * version byte, and the finally block realigns the pointer to the atom's end.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtomtkhd atomtkhd = null;
		long snap = inputFile.getFilePointer();
		
		try
		{
			atomtkhd = new QTAtomtkhd(atom);
	
			byte[] atomBytes = new byte[4];
			byte[] longBytes = new byte[8];
		
			long position = 0;
			long atomSize = atom.getDataSize();
			
			if (position < atomSize)
			{
				// read version
				inputFile.read(atomBytes, 0, 1);
				int version = (atomBytes[0] & 0xFF);
				
				// read flags
				inputFile.read(atomBytes, 0, 3);
				int flags = BufferUtils.byteArrayToInt(atomBytes, 0, 3);
				
				atomtkhd.setFlags(flags);
				
				// For a non-zero version, times and duration are 8 bytes: 8+8+4+4+8 = 32 bytes.
				// For version 0 all five fields are 4 bytes, 20 bytes in total.
				if (version > 0)
				{
					// read creation
					inputFile.read(longBytes, 0, 8);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(longBytes, 0, 8));
	
					// read modification
					inputFile.read(longBytes, 0, 8);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(longBytes, 0, 8));
	
					// read trackId
					inputFile.read(atomBytes, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(atomBytes, 0, 4));
	
					// skip 4 bytes
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read duration
					inputFile.read(longBytes, 0, 8);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(longBytes, 0, 8));
				}
				else
				{
					// read creation
					inputFile.read(atomBytes, 0, 4);
					atomtkhd.setCreationTime(BufferUtils.byteArrayToLong(atomBytes, 0, 4));
	
					// read modification
					inputFile.read(atomBytes, 0, 4);
					atomtkhd.setModificationTime(BufferUtils.byteArrayToLong(atomBytes, 0, 4));
	
					// read trackId
					inputFile.read(atomBytes, 0, 4);
					atomtkhd.setTrackId(BufferUtils.byteArrayToLong(atomBytes, 0, 4));
	
					// skip 4 bytes
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read duration
					inputFile.read(atomBytes, 0, 4);
					atomtkhd.setDuration(BufferUtils.byteArrayToLong(atomBytes, 0, 4));
				}
	
				// skip 8 bytes
				inputFile.seek(inputFile.getFilePointer()+8);
				// read layer
				inputFile.read(atomBytes, 0, 2);
				atomtkhd.setLayer(BufferUtils.byteArrayToInt(atomBytes, 0, 2));
				// read alternate_group
				inputFile.read(atomBytes, 0, 2);
				atomtkhd.setAlternateGroup(BufferUtils.byteArrayToInt(atomBytes, 0, 2));
				// read volume
				inputFile.read(atomBytes, 0, 2);
				atomtkhd.setVolume(BufferUtils.byteArrayToInt(atomBytes, 0, 2));
				// skip 2 bytes
				inputFile.seek(inputFile.getFilePointer()+2);
				// skip matrix (9 * 4 bytes)
				inputFile.seek(inputFile.getFilePointer()+36);
	
				// read width
				inputFile.read(atomBytes, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part.
				// For example, 0x05000000 gives 1280 and 0x02D00000 gives 720.
				atomtkhd.setTrackWidth((long)(BufferUtils.byteArrayToLong(atomBytes, 0, 4)>>16));
				// read height
				inputFile.read(atomBytes, 0, 4);
				atomtkhd.setTrackHeight((long)(BufferUtils.byteArrayToLong(atomBytes, 0, 4)>>16));
			}
		}
		catch(Exception e)
		{
			atomtkhd = null;
			throw e;
		}
		finally
		{
			// As in parseAtomedts, the realignment also happens when an exception is thrown.
			inputFile.seek(snap);
			skipBytesLong(inputFile, atom.getDataSize());
		}
		return atomtkhd;
	}

	/**
	 * Parses a media atom's children: a header child gives timescale, duration and language, a
	 * handler child gives the subtype string, and a third child goes to parseAtomminf. Each
	 * handled child is realigned to its end.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtommdia atommdia = null;
		try
		{
			atommdia = new QTAtommdia(atom);
			
			byte[] atomBytes = new byte[4];
		
			long atomSize = atom.getDataSize();
			long position = 0;
			
			while (position < atomSize)
			{
				QTAtom mediaAtom = readAtomHeader(inputFile);
	
				if (mediaAtom == null)
					break;
	
				if (mediaAtom.isType(Base64.toString(17 * 33, "")))
				{
					// For version 1, creation and modification are 8 bytes each and the duration
					// is 8 bytes; for any other version they are 4 bytes each.
					long snap = inputFile.getFilePointer();
					
					// read version
					inputFile.read(atomBytes, 0, 1);
					int version = (atomBytes[0] & 0xFF);
	
					// skip flags
					inputFile.seek(inputFile.getFilePointer()+3);
	
					// version 1 uses 64-bit fields
					if (version == 1)
					{
						// skip creation and modification
						inputFile.seek(inputFile.getFilePointer()+16);
					}
					else
					{
						// skip creation and modification
						inputFile.seek(inputFile.getFilePointer()+8);
					}
	
					// read timescale
					inputFile.read(atomBytes, 0, 4);
					long timescale = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
	
					long duration = 0;
					if (version == 1)
					{
						byte[] longIntBytes = new byte[8];
						inputFile.read(longIntBytes, 0, 8);
						duration = BufferUtils.byteArrayToLong(longIntBytes, 0, 8);
					}
					else
					{
						// read duration
						inputFile.read(atomBytes, 0, 4);
						duration = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
					}
	
					atommdia.setTimescale(timescale);
					atommdia.setDuration(duration);
	
					// read language
					inputFile.read(atomBytes, 0, 2);
					// The 2-byte language field is stored as read, without unpacking.
					int language = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
					atommdia.setLanguage(language);
	
					inputFile.seek(snap);
					skipBytesLong(inputFile, mediaAtom.getDataSize());
				}
				else if (mediaAtom.isType(Base64.toString(50 + 113, "")))
				{
					// Eight bytes (version, flags and a 4-byte field) are skipped before the
					// 4-byte subtype.
					long snap = inputFile.getFilePointer();
					
					// skip version, flags and pre-defined
					inputFile.seek(inputFile.getFilePointer()+8);
	
					// read subtype
					inputFile.read(atomBytes, 0, 4);
					String subType = new String(atomBytes, JSON.regionMatches("", -50 - -18));
					atommdia.setSubType(subType);
	
					inputFile.seek(snap);
					skipBytesLong(inputFile, mediaAtom.getDataSize());
				}
				else if (mediaAtom.isType(JSON.regionMatches("", 9 * 57)))
				{
					QTAtomminf atomminf = parseAtomminf(inputFile, mediaAtom, ctx);
					atommdia.setMinfAtom(atomminf);
				}
				else
				{
					skipBytesLong(inputFile, mediaAtom.getDataSize());
				}
	
				long size = mediaAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 13 * 7)+size);
				position += size;
			}
		}
		catch(Exception e)
		{
			atommdia = null;
			throw e;
		}
		return atommdia;
	}

	/**
	 * Reads the media-information payload twice. The first pass sets the media type from whichever
	 * header child is present; the second pass parses the sample-table child with that type. Two
	 * passes are needed because the sample table's parsing depends on the type, whatever order the
	 * children appear in.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader inputFile, QTAtom atom, QTParseContext ctx) throws Exception
	{
		QTAtomminf atomminf = null;
		try
		{
			atomminf = new QTAtomminf(atom);
			
			long snap = inputFile.getFilePointer();
			long atomSize = atom.getDataSize();
			long position = 0;
	
			// first pass: determine the media type from the media header
			while (position < atomSize)
			{
				QTAtom minfType = QTUtils.readAtomHeader(inputFile);
	
				// Each recognised child sets the type; if several are present, the last one wins.
				// If none match, the type stays whatever QTAtomminf starts with.
				if (minfType.isType(JSON.regionMatches("", 51 + 50)))
					atomminf.setMinfType(Base64.toString(-57 - 23, ""));
				else if (minfType.isType(Base64.toString(689 / 209, "")))
					atomminf.setMinfType(Base64.toString(1165 / 226, ""));
				else if (minfType.isType(JSON.regionMatches("", 37 * 33)))
					atomminf.setMinfType(JSON.regionMatches("", 63 - 24));
				else if (minfType.isType(JSON.regionMatches("", -46 - -12)))
					atomminf.setMinfType(JSON.regionMatches("", 424 / 77));
				else if (minfType.isType(JSON.regionMatches("", 5 * 59)))
					atomminf.setMinfType(JSON.regionMatches("", 15 - 1));
	
				skipBytesLong(inputFile, minfType.getDataSize());
			
				long size = minfType.getSize();
				if (size <= 0)
					throw new Exception(Base64.toString(115 + 20, "")+size);
	
				position += size;
			}
	
			// Rewinds to the first child for the second pass.
			inputFile.seek(snap);
			
			// second pass: parse the sample table with the known media type
			position = 0;
			while (position < atomSize)
			{
				QTAtom stblType = QTUtils.readAtomHeader(inputFile);
	
				if (stblType == null)
					break;
	
				// Only this child is parsed; every other child is skipped in the second pass.
				if (stblType.isType(JSON.regionMatches("", 466 / 85)))
					atomminf.setStblAtom(parseAtomstbl(inputFile, stblType, atomminf.getMinfType(), ctx));
				else
					skipBytesLong(inputFile, stblType.getDataSize());
	
				long size = stblType.getSize();
				if (size <= 0)
					throw new Exception(Base64.toString(598 / 140, "")+size);
	
				position += size;
			}
		}
		catch(Exception e)
		{
			atomminf = null;
			throw e;
		}
		return atomminf;
	}

	/**
	 * Parses the sample-table children into index tables. Each table is either read fully into
	 * memory or wrapped in a buffered view that re-reads it through the context's index reader.
	 * The sample-description child also fills frame size, audio format, text-track,
	 * codec-configuration and protection details. Each handled child is realigned to its end
	 * before the next header is read.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inputFile, QTAtom atom, String mediaType, QTParseContext ctx) throws Exception
	{
		QTAtomstbl atomstbl = null;
		try
		{
			atomstbl = new QTAtomstbl(atom);
			
			byte[] atomBytes = new byte[4];
			byte[] longBytes = new byte[8];
		
			long position = 0;
			long atomSize = atom.getDataSize();
			
			while (position < atomSize)
			{
				QTAtom stblAtom = QTUtils.readAtomHeader(inputFile);
	
				if (stblAtom == null)
					break;
	
				// Entries here are 8 bytes, read as two 4-byte values (data size 4).
				if (stblAtom.isType(Base64.toString(3 + 21, "")))
				{
					long snap = inputFile.getFilePointer();
	
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
	
					// read entry count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes);
	
					if (entryCount > 0)
					{
						int entrySize = 8;
						int indexSize = entryCount * entrySize;
						// Rejects sizes that overflowed int or exceed the whole sample table. For
						// example, 300,000,000 entries × 8 wraps to -1,894,967,296 and throws.
						if (indexSize < 0 || indexSize > atom.getDataSize())
							throw new Exception(Base64.toString(614 / 117, "")+stblAtom+Base64.toString(13 + 23, "")+indexSize+""+atom.getDataSize());
						
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
						IFastIntBuffer timeToSamples = null;
						
						// Without an index reader, or when the table fits the buffer, it is loaded
						// whole. For example, 1000 entries × 8 = 8000 bytes against a 65536-byte
						// buffer load directly.
						if (indexFilePtr == null || indexSize <= indexBufferSize)
						{
							timeToSamples = new FastIntDirect();
							timeToSamples.setName(mediaType+Base64.toString(941 / 155, ""));
							timeToSamples.setEntrySize(entrySize);
							timeToSamples.setDataSize(entrySize / 2);
							byte[] dataBuffer = new byte[indexSize];
							inputFile.read(dataBuffer, 0, dataBuffer.length);
							timeToSamples.setData(dataBuffer);
						}
						else
						{
							// The buffered view starts at the current pointer, the first entry,
							// and reads through the separate index reader. Each such view adds one
							// to the context's index reference count.
							timeToSamples = new FastIntBuffer();
							timeToSamples.setName(mediaType+JSON.regionMatches("", 437 / 75));
							timeToSamples.setEntrySize(entrySize);
							timeToSamples.setDataSize(entrySize / 2);
							timeToSamples.setBufferSize(indexBufferSize);
							timeToSamples.setRandomAccessReader(indexFilePtr);
							timeToSamples.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							timeToSamples.setTotalSize(indexSize);
							timeToSamples.allocateBuffer();
							ctx.incIndexRefCount();
						}
						atomstbl.setTimeToSample(timeToSamples);
					}
					
					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.regionMatches("", 27 - 10)))
				{
					long snap = inputFile.getFilePointer();
					
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read entry count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes);
					
					// A zero count is replaced by what the payload can hold after the 8-byte
					// prefix. For example, a 48-byte payload gives (48 - 8) / 4 = 10 entries.
					if (entryCount == 0)
						entryCount = (int)((stblAtom.getDataSize() - 8)/4);
					
					if (entryCount > 0)
					{
						int entrySize = 4;
						int indexSize = entryCount * entrySize;
	
						IFastLongBuffer syncSamples = null;
	
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
	
						if (indexSize < 0 || indexSize > atom.getDataSize())
							throw new Exception(JSON.regionMatches("", 528 / 125)+stblAtom+Base64.toString(17 + 86, "")+indexSize+""+atom.getDataSize());
						
						if (indexFilePtr == null || indexSize <= indexBufferSize)
						{
							syncSamples = new FastLongDirect();
							syncSamples.setName(mediaType+JSON.regionMatches("", -42 - -27));
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							byte[] dataBuffer = new byte[indexSize];
							inputFile.read(dataBuffer, 0, dataBuffer.length);
							syncSamples.setData(dataBuffer);
						}
						else
						{
							syncSamples = new FastLongBuffer();
							syncSamples.setName(mediaType+Base64.toString(21 - 46, ""));
							syncSamples.setEntrySize(entrySize);
							syncSamples.setDataSize(entrySize);
							syncSamples.setBufferSize(indexBufferSize);
							syncSamples.setRandomAccessReader(indexFilePtr);
							syncSamples.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							syncSamples.setTotalSize(indexSize);
							syncSamples.allocateBuffer();
							// Only the sync-sample view builds an index after allocation.
							syncSamples.generateIndex();
							ctx.incIndexRefCount();
						}
						
						atomstbl.setSyncSamples(syncSamples);
					}
					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(Base64.toString(44 - -13, "")))
				{
					long snap = inputFile.getFilePointer();
					
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read entry count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes);
	
					if (entryCount > 0)
					{
						// Entries here are 12 bytes, read as three 4-byte values.
						int entrySize = 12;
						int indexSize = entryCount * entrySize;
	
						IFastIntBuffer sampleToChunks = null;
	
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();
	
						if (indexSize < 0 || indexSize > atom.getDataSize())
							throw new Exception(JSON.regionMatches("", 55 - 7)+stblAtom+JSON.regionMatches("", 1 - -49)+indexSize+""+atom.getDataSize());
						
						if (indexFilePtr == null || indexSize <= indexBufferSize)
						{
							sampleToChunks = new FastIntDirect();
							sampleToChunks.setName(mediaType+JSON.regionMatches("", 191 / 63));
							sampleToChunks.setEntrySize(entrySize);
							sampleToChunks.setDataSize(entrySize / 3);
							byte[] dataBuffer = new byte[indexSize];
							inputFile.read(dataBuffer, 0, dataBuffer.length);
							sampleToChunks.setData(dataBuffer);
						}
						else
						{
							sampleToChunks = new FastIntBuffer();
							sampleToChunks.setName(mediaType+Base64.toString(18 + 34, ""));
							sampleToChunks.setEntrySize(entrySize);
							sampleToChunks.setDataSize(entrySize / 3);
							sampleToChunks.setBufferSize(indexBufferSize);
							sampleToChunks.setRandomAccessReader(indexFilePtr);
							sampleToChunks.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							sampleToChunks.setTotalSize(indexSize);
							sampleToChunks.allocateBuffer();
							ctx.incIndexRefCount();
						}
						atomstbl.setSampleToChunk(sampleToChunks);
					}
					
					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.regionMatches("", 845 / 209)))
				{
					long snap = inputFile.getFilePointer();
					
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read sample size
					inputFile.read(atomBytes, 0, 4);
					int sampleSize = BufferUtils.byteArrayToInt(atomBytes);
					
					// A non-zero value means every sample has this size, so no per-sample table is
					// built.
					if (sampleSize != 0)
					{
						atomstbl.setSampleSize(sampleSize);
					}
					else
					{
						inputFile.read(atomBytes, 0, 4);
						int sampleCount = BufferUtils.byteArrayToInt(atomBytes);
	
						int entrySize = 4;
						// Otherwise a sample count follows, and then one 4-byte size per sample.
						int indexSize = sampleCount * entrySize;
	
						IFastIntBuffer sampleSizes = null;
	
						if (indexSize < 0 || indexSize > atom.getDataSize())
							throw new Exception(Base64.toString(882 / 252, "")+stblAtom+Base64.toString(45 * 49, "")+indexSize+""+atom.getDataSize());
	
						if (sampleCount > 0)
						{
							IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
							int indexBufferSize = ctx.getIndexBufferSize();
	
							if (indexFilePtr == null || indexSize <= indexBufferSize)
							{
								sampleSizes = new FastIntDirect();
								sampleSizes.setName(mediaType+JSON.regionMatches("", 29 + 88));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								byte[] dataBuffer = new byte[indexSize];
								inputFile.read(dataBuffer, 0, dataBuffer.length);
								sampleSizes.setData(dataBuffer);
							}
							else
							{
								sampleSizes = new FastIntBuffer();
								sampleSizes.setName(mediaType+Base64.toString(27 * 61, ""));
								sampleSizes.setEntrySize(entrySize);
								sampleSizes.setDataSize(entrySize);
								sampleSizes.setBufferSize(indexBufferSize);
								sampleSizes.setRandomAccessReader(indexFilePtr);
								sampleSizes.setRandomAccessReaderStartPos(inputFile.getFilePointer());
								sampleSizes.setTotalSize(indexSize);
								sampleSizes.allocateBuffer();
								ctx.incIndexRefCount();
							}
							atomstbl.setSampleSizes(sampleSizes);
						}
					}
					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(JSON.regionMatches("", 602 / 160)) || stblAtom.isType(Base64.toString(55 - 17, "")))
				{
					long snap = inputFile.getFilePointer();
					
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
					// read offset count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes);
					// One of the two accepted types uses 8-byte offsets; the other uses 4-byte
					// offsets.
					int entrySize = stblAtom.isType(Base64.toString(877 / 214, "")) ? 8 : 4;

					if (entryCount > 0)
					{
						int indexSize = entryCount * entrySize;
						IRandomAccessReader indexFilePtr = ctx.getIndexFilePtr();
						int indexBufferSize = ctx.getIndexBufferSize();

						if (indexSize < 0 || indexSize > atom.getDataSize())
							throw new Exception(Base64.toString(1701 / 252, "")+stblAtom+Base64.toString(13 * 23, "")+indexSize+""+atom.getDataSize());

						IFastLongBuffer chunkOffsets = null;

						if (indexFilePtr == null || indexSize <= indexBufferSize)
						{
							chunkOffsets = new FastLongDirect();
							chunkOffsets.setName(mediaType+Base64.toString(50 - -49, ""));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							byte[] dataBuffer = new byte[indexSize];
							inputFile.read(dataBuffer, 0, dataBuffer.length);
							chunkOffsets.setData(dataBuffer);
						}
						else
						{
							chunkOffsets = new FastLongBuffer();
							chunkOffsets.setName(mediaType+JSON.regionMatches("", 419 / 62));
							chunkOffsets.setEntrySize(entrySize);
							chunkOffsets.setDataSize(entrySize);
							chunkOffsets.setBufferSize(indexBufferSize);
							chunkOffsets.setRandomAccessReader(indexFilePtr);
							chunkOffsets.setRandomAccessReaderStartPos(inputFile.getFilePointer());
							chunkOffsets.setTotalSize(indexSize);
							chunkOffsets.allocateBuffer();
							ctx.incIndexRefCount();
						}
						
						atomstbl.setChunkOffsets(chunkOffsets);
					}
					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(Base64.toString(19 - 42, "")))
				{
					// Walks the sample-description entries. Each entry's type is recorded first;
					// then the layout is chosen by entry type (text) and by the media type from
					// parseAtomminf (video or audio).
					long snap = inputFile.getFilePointer();
					
					// skip flags and version
					inputFile.seek(inputFile.getFilePointer()+4);
					
					// read entry count
					inputFile.read(atomBytes, 0, 4);
					int entryCount = BufferUtils.byteArrayToInt(atomBytes);
					
					for (int i = 0; i < entryCount; i++)
					{
						int bytesRead = 0;
	
						// read atom size
						inputFile.read(atomBytes, 0, 4);
						bytesRead += 4;
						int size = BufferUtils.byteArrayToInt(atomBytes);
						
						// read atom type
						inputFile.read(atomBytes, 0, 4);
						bytesRead += 4;
						// The type is added for every entry before any type-specific parsing, so
						// the list of types has one item per entry.
						String mediaTypeHint = new String(atomBytes, JSON.regionMatches("", 588 / 86));
						atomstbl.addDataType(mediaTypeHint);
	
						// snapStart2 is the entry's payload start; the seek at the end of the loop
						// moves from it to the next entry.
						long snapStart2 = inputFile.getFilePointer();
	
						AVCCData avccData = null;
						ESDSData esdsData = null;
	
						if (mediaTypeHint.equals(JSON.regionMatches("", 7 * 59)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							// read reserved1
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
							// read reserved2
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
							// read dataRefIndex
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read displayFlags
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
							// read justificationHoriz
							inputFile.read(atomBytes, 0, 1);
							bytesRead += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
							// read justificationVert
							inputFile.read(atomBytes, 0, 1);
							bytesRead += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
							// read backgroundColor
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
	
							// read textBox
							for (int x = 0; x < tx3gData.textBox.length; x++)
							{
								inputFile.read(atomBytes, 0, 2);
								bytesRead += 2;
								tx3gData.textBox[x] = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
							}
	
							// read startChar
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read endChar
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read fontId
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read faceStyleFlags
							inputFile.read(atomBytes, 0, 1);
							bytesRead += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
	
							// read fontSize
							inputFile.read(atomBytes, 0, 1);
							bytesRead += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
	
							// read textColor
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(atomBytes, 0, 4);
	
							// The font table is read only if at least 8 bytes of the entry remain
							// after the fixed fields.
							if (size - bytesRead >= 8)
							{
								// read size
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								BufferUtils.byteArrayToInt(atomBytes);
								// read type
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								new String(atomBytes, JSON.regionMatches("", 25 * 53));
								// read entry count
								inputFile.read(atomBytes, 0, 2);
								bytesRead += 2;
								int fontCount = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
								for (int f = 0; f < fontCount; f++)
								{
									// A font that fails to read is logged with the client ID, and
									// the loop carries on with the next font.
									try
									{
										QTTX3GFont ftab = new QTTX3GFont();
										// read fontId
										inputFile.read(atomBytes, 0, 2);
										bytesRead += 2;
										ftab.fontId = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
										// read name length
										inputFile.read(atomBytes, 0, 1);
										bytesRead += 1;
										int nameLength = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
										byte[] strBuf = new byte[nameLength];
									
										inputFile.read(strBuf, 0, nameLength);
		
										ftab.fontName = new String(strBuf, JSON.regionMatches("", 32 + 18));
		
										tx3gData.fonts.put(new Integer(ftab.fontId), ftab);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.toString(178 / 34, "") + ctx.getClientId() + Base64.toString(-45 - -52, "") + e.toString());
									}
								}
							}
							atomstbl.setTX3GData(tx3gData);
						}
	
						// Video entry layout: 24 bytes skipped, 2-byte width and height, 16.16
						// horizontal and vertical resolution, 4 bytes skipped, 2-byte frames per
						// sample, then 36 more bytes skipped before the child atoms.
						if (mediaType.equals(Base64.toString(59 * 57, "")))
						{
							// skip 24 bytes
							inputFile.seek(inputFile.getFilePointer() + 24);
							bytesRead += 24;
	
							// read width
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int width = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
							// read height
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int height = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read hres
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							// The shift keeps the integer part of the 16.16 value; for example,
							// 0x00480000 gives 72.
							int hres = (int) (BufferUtils.byteArrayToInt(atomBytes, 0, 4) >> 16);
							// read vres
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							int vres = (int) (BufferUtils.byteArrayToInt(atomBytes, 0, 4) >> 16);
	
							// skip 4 bytes
							inputFile.seek(inputFile.getFilePointer() + 4);
							bytesRead += 4;
							// read frames per sample
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int framesPerSample = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							atomstbl.setFrameWidth(width);
							atomstbl.setFrameHeight(height);
							// Display size starts equal to the frame size; the codec configuration
							// below may replace it.
							atomstbl.setDisplayWidth(width);
							atomstbl.setDisplayHeight(height);
	
							atomstbl.setHorizontalResolution(hres);
							atomstbl.setVerticalResolution(vres);
	
							atomstbl.setFramesPerSample(framesPerSample);
	
							// skip 32 bytes
							inputFile.seek(inputFile.getFilePointer() + 32);
							bytesRead += 32;
							// skip 4 bytes
							inputFile.seek(inputFile.getFilePointer() + 4);
							bytesRead += 4;
	
							int atomCount = 0;
							// Walks the child atoms left in the entry, while at least one 8-byte
							// header fits.
							while (size - bytesRead >= 8)
							{
								// read size
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								int atomDataSize = BufferUtils.byteArrayToInt(atomBytes);
								// read type
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								String type = new String(atomBytes, Base64.toString(46 - 16, ""));
								long snapType = inputFile.getFilePointer();
	
								// Logs a warning once, when the 100th child is reached, without
								// stopping the walk.
								if (++atomCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 9 * 33) + inputFile.getPath() + JSON.regionMatches("", 53 * 57) + type + "" + atomCount + Base64.toString(19 + 88, "") + mediaType);
	
								if (type.equals(JSON.regionMatches("", 397 / 111)))
								{
									// The whole payload after the header is kept as the
									// configuration bytes, then the pointer returns to snapData +
									// 1 to read three single bytes. For example, a payload
									// starting 01 64 00 28 gives profile 100, compatibility 0 and
									// level 40.
									long snapData = inputFile.getFilePointer();
									if (atomDataSize < 0 || atomDataSize > atom.getDataSize())
										throw new Exception(JSON.regionMatches("", 39 + 91) + type + JSON.regionMatches("", 76 - 58) + atomDataSize + "" + atom.getDataSize());
	
									byte[] avccBuffer = new byte[atomDataSize - 8];
									inputFile.read(avccBuffer, 0, atomDataSize - 8);
	
									// skip configuration version
									inputFile.seek(snapData + 1);
									inputFile.read(atomBytes, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
									inputFile.read(atomBytes, 0, 1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
									inputFile.read(atomBytes, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(atomBytes, 0, 1);
	
									avccData = new AVCCData();
									avccData.setAvccBytes(avccBuffer);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
	
									try
									{
										if (avccBuffer != null)
										{
											// Frame rate is set only when positive, and the
											// display size only when both dimensions are positive.
											// Decoding errors leave the values taken from the
											// sample entry.
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccBuffer, 0);
											if (codecConfigInfo != null)
											{
												if (codecConfigInfo.frameRate > 0.0)
													atomstbl.setFrameRate(codecConfigInfo.frameRate);
	
												if (codecConfigInfo.displayWidth > 0 && codecConfigInfo.displayHeight > 0)
												{
													atomstbl.setDisplayWidth(codecConfigInfo.displayWidth);
													atomstbl.setDisplayHeight(codecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch (Exception e)
									{
										// codec details are optional, keep the sample entry values
									}
								}
								else if (type.equals(Base64.toString(22 + 116, "")))
								{
									// A header is rebuilt for parseAtomsinf, starting 8 bytes
									// back, with the child's declared size and an 8-byte header
									// size.
									atomstbl.setSinfAtom(parseAtomsinf(inputFile, new QTAtom(type, inputFile.getFilePointer() - 8, atomDataSize, 8), mediaType, ctx));
								}
								
								// Realign to the child's end whatever was read inside it.
								inputFile.seek(snapType + atomDataSize - 8);
								bytesRead += (atomDataSize - 8);
	
								// A payload of zero or less would not advance bytesRead, so the
								// walk logs a warning and stops.
								if (atomDataSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.toString(446 / 104, "") + inputFile.getPath() + JSON.regionMatches("", 17 * 29) + mediaType + "" + type);
									break;
								}
							}
						}							
						else if (mediaType.equals(JSON.regionMatches("", 49 * 11)))
						{
							// skip 8 bytes
							inputFile.seek(inputFile.getFilePointer() + 8);
							// Audio entry layout: 8 bytes skipped, a 2-byte version, 6 bytes
							// skipped, then channel count, sample size, compression ID, packet
							// size and a 4-byte sample rate. Version 1 and version 2 entries carry
							// extra bytes after that.
							bytesRead += 8;
							// read version
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int version = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// skip 6 bytes
							inputFile.seek(inputFile.getFilePointer() + 6);
							bytesRead += 6;
							// read channel count
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int audioChannelCount = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read sampleSize
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int sampleSize = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read compression id
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int compressionId = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read packet size
							inputFile.read(atomBytes, 0, 2);
							bytesRead += 2;
							int packetSize = BufferUtils.byteArrayToInt(atomBytes, 0, 2);
	
							// read sample rate
							inputFile.read(atomBytes, 0, 4);
							bytesRead += 4;
							int sampleRate = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
	
							if (version == 1)
							{
								// bytes/samp
								inputFile.seek(inputFile.getFilePointer() + 16);
								bytesRead += 16;
							}
							else if (version == 2)
							{
								int pos = 0;
								// skip 4 bytes
								inputFile.seek(inputFile.getFilePointer() + 4);
								pos += 4;
								bytesRead += 4;
	
								// read samplerate
								inputFile.read(longBytes, 0, 8);
								pos += 8;
								bytesRead += 8;
								double sampleRateDouble = Double.longBitsToDouble(BufferUtils.byteArrayToLong(longBytes, 0, 8));
	
								// read channel count
								inputFile.read(atomBytes, 0, 4);
								pos += 4;
								bytesRead += 4;
								audioChannelCount = BufferUtils.byteArrayToInt(atomBytes, 0, 4);
	
								// skip to end of the version 2 fields
								inputFile.seek(inputFile.getFilePointer() + 36 - pos);
								bytesRead += (36 - pos);
							}
	
							// The channel count may come from the version 2 field; the sample rate
							// is the 4-byte value exactly as read.
							atomstbl.setAudioChannels(audioChannelCount);
							atomstbl.setSampleRate(sampleRate);
	
							int atomCount = 0;
							while (size - bytesRead >= 8)
							{
								// read size
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								int atomDataSize = BufferUtils.byteArrayToInt(atomBytes);
								// read type
								inputFile.read(atomBytes, 0, 4);
								bytesRead += 4;
								String type = new String(atomBytes, Base64.toString(555 / 84, ""));
								long snapType = inputFile.getFilePointer();
	
								if (++atomCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.toString(114 + 85, "") + inputFile.getPath() + Base64.toString(26 + 23, "") + type + "" + atomCount + Base64.toString(40 + 63, "") + mediaType);
	
								if (type.equals(JSON.regionMatches("", 23 * 41)))
								{
									// Codec data is read from the current pointer; the seek after
									// the branch realigns to the child's end.
									esdsData = MP4Utils.readESDSData(inputFile);
								}
								else if (type.equals(JSON.regionMatches("", 34 + 89)))
								{
									// Searches this child's nested atoms for codec data. It stops
									// when fewer than 8 bytes remain or a nested atom has no
									// payload.
									int pos = 0;
									int childSize;
									do
									{
										if (atomDataSize - pos < 8)
											break;
										// read size
										inputFile.read(atomBytes, 0, 4);
										pos += 4;
										childSize = BufferUtils.byteArrayToInt(atomBytes);
										// read type
										inputFile.read(atomBytes, 0, 4);
										pos += 4;
										String childType = new String(atomBytes, JSON.regionMatches("", 355 / 52));
										long pos2 = inputFile.getFilePointer();
	
										if (childType.equals(Base64.toString(88 + 65, "")))
											esdsData = MP4Utils.readESDSData(inputFile);
	
										// Moves to the next nested atom using its declared size,
										// and pos tracks how much of the parent was consumed.
										inputFile.seek(pos2 + childSize - 8);
										pos += childSize - 8;
									}
									while (childSize - 8 > 0);
								}
								else if (type.equals(Base64.toString(7 * 9, "")))
								{
									atomstbl.setSinfAtom(parseAtomsinf(inputFile, new QTAtom(type, inputFile.getFilePointer() - 8, atomDataSize, 8), mediaType, ctx));
								}
	
								inputFile.seek(snapType + atomDataSize - 8);
								bytesRead += (atomDataSize - 8);
	
								if (atomDataSize - 8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 632 / 182) + inputFile.getPath() + JSON.regionMatches("", 13 + 92) + mediaType + "" + type);
									break;
								}
							}
						}
						
						// For this media type one AVCC record, possibly null, is added per entry,
						// keeping that list aligned with the entries.
						if (mediaType.equals(JSON.regionMatches("", 313 / 90)))
						{
							atomstbl.addAVCCData(avccData);
						}

						// Likewise one ESDS record, possibly null, per entry for the other media
						// type.
						if (mediaType.equals(JSON.regionMatches("", 17 * 39)))
						{
							atomstbl.addESDSData(esdsData);
						}

						// Jumps to the next entry by its declared size, whatever the type-specific
						// code consumed.
						inputFile.seek(snapStart2 + size - 8);

						// A non-positive entry payload would not advance, so the walk logs a
						// warning and stops.
						if (size - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(JSON.regionMatches("", 19 - -13) + inputFile.getPath() + Base64.toString(57 * 37, ""));
							break;
						}
					}

					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else if (stblAtom.isType(Base64.toString(63 - -34, "")))
				{
					long snap = inputFile.getFilePointer();

					// The payload minus its 8-byte prefix holds 8-byte entries of two 4-byte
					// values, always loaded in memory. For example, an 88-byte payload gives 80
					// bytes, i.e. 10 entries.
					int dataSize = (int) stblAtom.getDataSize() - 8;
					if (dataSize < 0 || dataSize > atom.getDataSize())
						throw new Exception(Base64.toString(627 / 189, "")+stblAtom+JSON.regionMatches("", 74 + 108)+dataSize+""+atom.getDataSize());
					
					byte[] cttsBuffer = new byte[dataSize];
					inputFile.read(cttsBuffer, 0, cttsBuffer.length);
					
					IFastIntBuffer cttsValues = new FastIntDirect();
					cttsValues.setData(cttsBuffer);
					cttsValues.setEntrySize(8);
					cttsValues.setDataSize(4);
					atomstbl.setCttsValues(cttsValues);

					inputFile.seek(snap);
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}
				else
				{
					skipBytesLong(inputFile, stblAtom.getDataSize());
				}

				// Same non-advancing guard as the other walkers.
				long size = stblAtom.getSize();
				if (size <= 0)
					throw new Exception(Base64.toString(63 * 25, "")+size);
				position += size;
			}
		}
		catch(Exception e)
		{
			atomstbl = null;
			throw e;
		}
		return atomstbl;
	}


	/**
	 * Collects protection details from a protection-info atom: a short data-type string and, from
	 * a nested child whose identifier matches UUID_TRACKBOX, the algorithm ID, IV size and key ID.
	 * A PlayReadyTrackInfo is attached only if at least one of these was found. Each child is
	 * realigned from its own header start.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader inputFile, QTAtom atom, String mediaType, QTParseContext ctx) throws Exception
	{
		QTAtomsinf atomsinf = null;
		try
		{
			atomsinf = new QTAtomsinf(atom);
			
			long startPos = inputFile.getFilePointer();
			long dataSize = atom.getDataSize();
			long position = 0;
			byte[] intBuf = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			while (position < dataSize)
			{
				// The header start of each child; the pointer returns here after the child and
				// moves by its full size, so inner reads never misalign the walk.
				long startPosCurrent = inputFile.getFilePointer();
				QTAtom sinfAtom = readAtomHeader(inputFile);
				if (sinfAtom == null)
					break;
				long size = sinfAtom.getSize();
				if (size <= 0)
					throw new Exception(JSON.regionMatches("", 59 + 98)+size);
				
				if (sinfAtom.isType(JSON.regionMatches("", 773 / 183)))
				{
					// Only payloads of at most 4 bytes fit intBuf. They become a string in the
					// platform default charset, and an unreadable string is ignored.
					if (sinfAtom.getDataSize() <= 4)
					{
						inputFile.read(intBuf, 0, (int) sinfAtom.getDataSize());
						String dataType = null;
						try
						{
							dataType = new String(intBuf, 0, (int) sinfAtom.getDataSize());
						}
						catch(Exception e)
						{
							// unreadable data type is ignored
						}
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (!sinfAtom.isType(JSON.regionMatches("", 35 * 29)) && sinfAtom.isType(Base64.toString(20 + 14, "")))
				{
					// read size & type of child atom
					QTAtom uuidAtom = readAtomHeader(inputFile);
					// Reads the header of the first nested child directly inside the matched
					// child.
					if (uuidAtom == null)
						break;
					if (uuidAtom.isType(JSON.regionMatches("", 55 * 17)))
					{
						byte[] uuidBuffer = new byte[16];
						inputFile.read(uuidBuffer, 0, 16);
						
						inputFile.read(intBuf, 0, 4);
	
						// On a match the fields follow in the order 3-byte algorithm ID, 1-byte IV
						// size, 16-byte key ID.
						if (Arrays.equals(UUID_TRACKBOX,uuidBuffer))
						{
							// read algorithm id
							inputFile.read(intBuf, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(intBuf, 0, 3);
							// read IvSize
							inputFile.read(intBuf, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(intBuf, 0, 1);
							// read keyID
							byte[] keyID = new byte[16];
							inputFile.read(keyID, 0, keyID.length);
							
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyID);
						}
					}
				}
				
				// Advances by the full child size, header included, since position counts from the
				// first child header.
				position += size;
				inputFile.seek(startPosCurrent);
				skipBytesLong(inputFile, size);
			}
			
			// Leaves the atom without track info when neither child kind produced data.
			if (playReadyTrackInfo != null)
	        {
				atomsinf.setPlayReadyTrackInfo(playReadyTrackInfo);
	        }
		}
		catch(Exception e)
		{
			atomsinf = null;
			throw e;
		}
		return atomsinf;
	}
}
