/*
 * Reads a stream file's duration and byte size through the media reader that matches its
 * extension, to report length in seconds and average bitrate in bits per second. Writes one media
 * message to an output stream in one of two forms: a WOWZ packet framed by the stream's session,
 * or RTMP-layout chunks (a basic header, then timestamp, size, type and an optional little-endian
 * source id). Both writers keep per-chunk-stream state in the AMFObj passed in, so later calls on
 * the same object can send shorter headers. Stream definitions are loaded from an XML file into a
 * StreamList.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamUtils
{
	public static double getStreamLength(IMediaStream stream)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		// Stays 0 when no reader exists for the extension or when reading fails.
		double ret = 0;

		try
		{
			// The reader is chosen by the stream's extension from the virtual host's configured
			// media readers. A null result means the extension has no reader.
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (reader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				
				reader.init(appInstance, stream, stream.getExt(), storageDir, stream.getName());
				
				// Dividing the reader's duration by 1000 gives seconds, which is the unit the
				// bits/sec bitrate below assumes. For example, 90500 becomes 90.5.
				ret=reader.getDuration()/1000.0;

				// Reached only when init and getDuration do not throw.
				reader.close();
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the application instance and stream name, and the method
			// then returns 0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(28 - -3,"")+appInstance+""+streamName+Base64.toString(37 - -27,"")+e.toString());
		}

		return ret;
	}

	public static double getStreamBitrate(IMediaStream stream)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();

		double ret = 0;

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (reader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				
				reader.init(appInstance, stream, stream.getExt(), storageDir, stream.getName());
				
				// Seconds, as in getStreamLength.
				double length=reader.getDuration()/1000.0;

				long sizeBytes = reader.getLength();

				// A zero duration leaves the result at 0 instead of dividing by zero.
				if (length != 0)
				{
					// Example: 1,000,000 bytes over a duration of 8000 gives 8.0 s, and 8,000,000
					// bits / 8.0 = 1,000,000 bits/sec.
					ret = (sizeBytes*8.0)/length; // in bits/sec
				}
				
				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("",47 + 88)+appInstance+""+streamName+JSON.regionMatches("",47 * 31)+e.toString());
		}

		return ret;
	}

	/**
	 * Same result as the IMediaStream overload, but works from a name alone. The extension is
	 * split off using delim, and an optional playlist part is separated before the reader is
	 * opened.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName)
	{
		String streamFileName = null;
		String streamExt = null;
		String playList = "";
		String delim = Base64.toString(2 - -28,"");

		// Element 0 is the file name and element 1 the extension, and both are used below.
		String nameParts[] = ModuleUtils.decodeStreamExtension(streamName,delim);
		streamFileName = nameParts[0];
		streamExt = nameParts[1];
	
		// When the marker is present, the file name is kept whole and no playlist is split off.
		boolean hasQuickPlaylist = streamFileName.indexOf(JSON.regionMatches("",53 * 33)) >= 0;
		int playListPos = streamFileName.indexOf("");
		// Only when the marker is absent and playListPos is non-negative, the text after that
		// position becomes playList and the text before it becomes the file name.
		if (hasQuickPlaylist == false && playListPos >= 0)
		{
			playList = streamFileName.substring(playListPos+1);
			streamFileName = streamFileName.substring(0,playListPos);
		}

		double ret = 0;

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();

				// No live stream exists for a bare name, so a disconnected stream object is
				// created to carry the name, extension and playlist into reader.init.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamFileName, null, streamExt, playList, 0, -1, 1);

				reader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamFileName);
				
				// Seconds. The result is 0 if no reader matches streamExt.
				ret=reader.getDuration()/1000.0;

				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(-26 - -9,"")+appInstance+""+streamFileName+Base64.toString(-52 - 58,"")+e.toString());
		}

		return ret;
	}
	
	/**
	 * Name parsing is the same as in getStreamLength(appInstance, streamName), and the bitrate
	 * formula is the same as in getStreamBitrate(stream).
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName)
	{
		String streamFileName = null;
		String streamExt = null;
		String playList = "";
		String delim = JSON.regionMatches("",214 / 65);

		String nameParts[] = ModuleUtils.decodeStreamExtension(streamName,delim);
		streamFileName = nameParts[0];
		streamExt = nameParts[1];
	
		boolean hasQuickPlaylist = streamFileName.indexOf(JSON.regionMatches("",74 - 56)) >= 0;
		int playListPos = streamFileName.indexOf("");
		if (hasQuickPlaylist == false && playListPos >= 0)
		{
			playList = streamFileName.substring(playListPos+1);
			streamFileName = streamFileName.substring(0,playListPos);
		}

		double ret = 0;

		try
		{
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();

				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());
				stream.setName(streamFileName, null, streamExt, playList, 0, -1, 1);

				reader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamFileName);

				double length=reader.getDuration()/1000.0;

				long sizeBytes = reader.getLength();

				// A zero duration returns 0 rather than dividing by zero.
				if (length != 0)
				{
					ret = (sizeBytes*8.0)/length; // in bits/sec
				}

				reader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("",63 * 35)+appInstance+""+streamFileName+Base64.toString(799 / 236,"")+e.toString());
		}

		return ret;
	}

	/**
	 * Writes a message whose header fields arrive in packetHeader and whose payload is the first
	 * packetHeader[1] bytes of buffer. It returns the count of bytes written, as summed by the
	 * code. chunkHeaderBuf is scratch space of at least 12 bytes. bufferSize is the largest
	 * payload slice per chunk and must be positive, because a zero slice never advances the
	 * offset.
	 */
	static public int directOutput(
			byte[] buffer,
			int[] packetHeader,
			boolean force,
			int src,
			OutputStream outStream,
			AMFObj outAMF,
			byte[] chunkHeaderBuf,
			int bufferSize)
	{
		int ret = 0;
		
		try
		{	
			// Masking reads the int as unsigned 32 bits, so -1 becomes 4294967295 instead of a
			// negative long.
			long chunkTC = (long) packetHeader[2] & 0xFFFFFFFFL;
			int chunkSize = packetHeader[1];
			int chunkType = packetHeader[0];

			int chunkProtocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			
			int chunkId = outAMF.getId();
			// An AMFObj that is still new has not carried a message yet. Its first message, or any
			// message sent with force, is treated as an absolute timecode.
			boolean isSameChunk = !outAMF.isNew();

			boolean isTimecodeAbs = force || isSameChunk == false;
			boolean isTimecodeExt = false; 
			// Cleared now so that the next call on this chunk stream sees isSameChunk as true.
			outAMF.setNew(false);
			
			// Protocol value 4 sends the message as a WOWZ packet through the session bound to
			// outStream. Any other value produces chunked output.
			if (chunkProtocol == 4)
			{
				// write the WOWZ packet
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outStream);

				WOWZHeader header = new WOWZHeader();

				header.cid = chunkId;
				header.timecode = chunkTC;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = chunkSize;
				header.type = chunkType;
				header.src = src;

				header.updateFlags();

				// Records what was sent on this chunk stream, for later calls that share outAMF.
				outAMF.setSize(chunkSize);
				outAMF.setType(chunkType);
				outAMF.setTimecode(chunkTC);
				outAMF.setLastSentAbsTimecode(!isSameChunk);
				outAMF.setSrc(src);

				// The framing order is start, header, payload, then stop. ret adds the byte count
				// each session call returns.
				ret += session.sendStart(outStream);

				ret += session.writeHeader(outStream, header);

				if (chunkSize > 0)
				{
					outStream.write(buffer, 0, chunkSize);
					
					ret += chunkSize;
				}

				ret += session.sendStop(outStream);
			}
			else
			{
				int chunkHeaderOffset = 0;
				// Byte 0 is the one-byte basic header slot, and its low bits hold the chunk id.
				// The format bits are OR-ed in later.
				chunkHeaderBuf[0] = (byte) (chunkId&0xFF);
								
				// A timecode that does not fit below 0xFFFFFF gets the marker FF FF FF, and the
				// full value follows as 4 extra bytes. For example, 0x01000000 is written as FF FF
				// FF and then 01 00 00 00.
				if (chunkTC >= 0x00FFFFFF)
				{
					// timecode goes into the extended timestamp field
					chunkHeaderBuf[1] = (byte) 0xFF;
					chunkHeaderBuf[2] = (byte) 0xFF;
					chunkHeaderBuf[3] = (byte) 0xFF;
					isTimecodeExt = true;
				}
				else
				{
					chunkHeaderBuf[1] = (byte) (0xFF & (chunkTC >> 16));
					chunkHeaderBuf[2] = (byte) (0xFF & (chunkTC >> 8));
					chunkHeaderBuf[3] = (byte) (0xFF & (chunkTC >> 0));
				}

				// The size field is 24 bits big-endian, so payloads must stay under 16 MiB to be
				// described exactly.
				chunkHeaderBuf[4] = (byte) (0xFF & (chunkSize >> 16));
				chunkHeaderBuf[5] = (byte) (0xFF & (chunkSize >> 8));
				chunkHeaderBuf[6] = (byte) (0xFF & (chunkSize >> 0));
				chunkHeaderBuf[7] = (byte) chunkType;
				chunkHeaderOffset += 8;
				
				outAMF.setSize(chunkSize);
				outAMF.setType(chunkType);
				outAMF.setTimecode(chunkTC);

							
				// A relative message from the same source omits the 4-byte source id, leaving an
				// 8-byte header. Otherwise the source id is appended little-endian, giving 12
				// bytes.
				if (isTimecodeAbs == false && outAMF.getSrc() == src)
				{					
				}
				else
				{
					chunkHeaderBuf[chunkHeaderOffset + 0] = (byte) (0xFF & (src >> 0));
					chunkHeaderBuf[chunkHeaderOffset + 1] = (byte) (0xFF & (src >> 8));
					chunkHeaderBuf[chunkHeaderOffset + 2] = (byte) (0xFF & (src >> 16));
					chunkHeaderBuf[chunkHeaderOffset + 3] = (byte) (0xFF & (src >> 24));
					chunkHeaderOffset += 4;					
										
					outAMF.setSrc(src);
				}

				// Ids of 64 and above need a two-byte basic header: a first byte of 0x40 (8-byte
				// header) or 0 (12-byte header), then chunkId-64. For example, chunk id 70 gives
				// 0x40, 6. The header is then written from index 1, skipping the one-byte slot, so
				// it grows by one byte.
				if (chunkId >= 64)
				{
					byte[] tmpHeader = new byte[2];
					if (chunkHeaderOffset < 12)
						tmpHeader[0] = (byte) 0x40;
					tmpHeader[1] = (byte) ((chunkId - 64) & 0xff);
					
					outStream.write(tmpHeader, 0, tmpHeader.length);
					outStream.write(chunkHeaderBuf, 1, chunkHeaderOffset-1);
					
					ret += chunkHeaderOffset + 1;
				}
				else
				{
					// 0x40 marks the shorter 8-byte header that has no source id. The 12-byte form
					// keeps the top bits at zero.
					if (chunkHeaderOffset < 12)
						chunkHeaderBuf[0] |= 0x40;
					
					outStream.write(chunkHeaderBuf, 0, chunkHeaderOffset);

					ret += chunkHeaderOffset;
				}

				// chunkHeaderBuf is reused to hold the extended timestamp, big-endian, right after
				// the message header.
				if (isTimecodeExt)
				{
					chunkHeaderBuf[0] = (byte) (0xFF & (chunkTC >> 24));
					chunkHeaderBuf[1] = (byte) (0xFF & (chunkTC >> 16));
					chunkHeaderBuf[2] = (byte) (0xFF & (chunkTC >> 8));
					chunkHeaderBuf[3] = (byte) (0xFF & (chunkTC >> 0));
					
					outStream.write(chunkHeaderBuf, 0, 4);
					
					ret += 4;
				}

				if (chunkSize > 0)
				{
					int offset = 0;

					// The payload is split into slices of at most bufferSize. Example: 300 bytes
					// with bufferSize 128 gives slices of 128, 128 and 44, with a continuation
					// header before the second and third.
					do
					{
						// Each slice after the first starts with a header-only byte (0xC0 plus id,
						// or 0xC0 followed by id-64) that repeats no fields, except the extended
						// timestamp when one is in use.
						if (offset > 0)
						{
							// continuation chunk header
							if (chunkId >= 64)
							{
								chunkHeaderBuf[0] = (byte) 0xC0;
								chunkHeaderBuf[1] = (byte) ((chunkId - 64) & 0xff);
								
								outStream.write(chunkHeaderBuf, 0, 2);
								ret += 2;
							}
							else
							{
								chunkHeaderBuf[0] = (byte) ((chunkId & 0xFF) | 0xC0); // header byte
								
								outStream.write(chunkHeaderBuf, 0, 1);
								ret++;
							}
							
							if (isTimecodeExt)
							{
								chunkHeaderBuf[0] = (byte) (0xFF & (chunkTC >> 24));
								chunkHeaderBuf[1] = (byte) (0xFF & (chunkTC >> 16));
								chunkHeaderBuf[2] = (byte) (0xFF & (chunkTC >> 8));
								chunkHeaderBuf[3] = (byte) (0xFF & (chunkTC >> 0));
								
								outStream.write(chunkHeaderBuf, 0, 4);
								ret += 4;
							}
						}

						int writeSize = bufferSize;
						if (writeSize > chunkSize - offset)
							writeSize = chunkSize - offset;
						outStream.write(buffer, offset, writeSize);

						offset += writeSize;

						ret += writeSize;
					}
					while (offset != chunkSize);
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and printed. The return value then covers only the bytes
			// counted before the failure.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(788 / 135,"")+e.toString());
			e.printStackTrace();
		}
		return ret;
	}
	
	static public int packetOutput(
			OutputStream outStream,
			IMediaStream mediaStream, 
			AMFPacket outPacket, 
			long chunkTC, 
			AMFObj outAMF,
			byte[] chunkHeaderBuf,
			int bufferSize) 	 
	{
		// Same as the full overload with fast copy enabled.
		return packetOutput(outStream,mediaStream,outPacket,chunkTC,outAMF,chunkHeaderBuf,bufferSize,true);
	}
	   
	/**
	 * Writes outPacket's data under chunk stream outAMF, sending the timecode relative to the
	 * previous message when possible. The buffer rules match directOutput. When enableFastCopy is
	 * set and outStream supports reference writes, all writes go through
	 * IFasterByteArrayWriteReference.write(..., true).
	 */
	static public int packetOutput(
			OutputStream outStream,
			IMediaStream mediaStream, 
			AMFPacket outPacket, 
			long chunkTC, 
			AMFObj outAMF,
			byte[] chunkHeaderBuf,
			int bufferSize,
			boolean enableFastCopy) 	 
	{
		int ret = 0;
		
		try
		{	
			byte[] chunkBuf = outPacket.getData();

			int chunkProtocol = IFasterByteArrayOutputStream.getProtocol(outStream);

			int chunkId = outAMF.getId();
			int chunkSrc = mediaStream.getSrc();
			// A packet with no data is sent as a header with size 0 and no payload.
			int chunkSize = chunkBuf != null ? chunkBuf.length : 0;
			int chunkType = outPacket.getType();

			boolean isTimecodeExt = false;		
			boolean isTimecodeAbs = outAMF.isNew();

			IFasterByteArrayWriteReference byteRefStream = null;
			if (enableFastCopy && outStream instanceof IFasterByteArrayWriteReference)
				byteRefStream = (IFasterByteArrayWriteReference)outStream;

			// The timecode is also sent as absolute when it goes backwards. For example, with a
			// last absolute time of 1000, 1040 is sent as relative 40, while 900 is sent as
			// absolute 900.
			if (!isTimecodeAbs)
				isTimecodeAbs = chunkTC < outAMF.getAbsTimecode();
			
			long relTimecode=chunkTC;
			if (isTimecodeAbs == false)
			{
				relTimecode -= outAMF.getAbsTimecode();
			}

			// The raw chunkTC is stored for the comparison and delta on the next call, whether
			// this message was sent as absolute or relative.
			outAMF.setAbsTimecodeLong(chunkTC);
			
			// Only the low 24 bits go into the 3-byte field, and exactly 0xFFFFFF is replaced by
			// 0. For example, a relTimecode of 0x01000005 gives 5.
			long chunkTS = relTimecode & 0x00FFFFFF;
			if (chunkTS == 0x00FFFFFF)
				chunkTS = 0;
			
			// Marks the chunk stream as used, so the next call can send relative timecodes.
			outAMF.setNew(false);
			
			if (chunkProtocol == 4)
			{
				// write the WOWZ packet
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				
				WOWZHeader header = new WOWZHeader();

				header.cid = chunkId;
				header.timecode = relTimecode;
				header.isTimecodeAbs = isTimecodeAbs;
				header.size = chunkSize;
				header.type = chunkType;
				header.src = chunkSrc;

				header.updateFlags();

				outAMF.setSize(chunkSize);
				outAMF.setType(chunkType);
				// The stored timecode is 0 after an absolute send and the delta after a relative
				// one.
				outAMF.setTimecode(isTimecodeAbs?0:relTimecode);
				outAMF.setLastSentAbsTimecode(isTimecodeAbs);
				outAMF.setSrc(chunkSrc);

				ret += session.sendStart(outStream);

				ret += session.writeHeader(outStream, header);

				if (chunkSize > 0)
				{
					if (byteRefStream != null)
						byteRefStream.write(chunkBuf, 0, chunkSize, true);
					else
						outStream.write(chunkBuf, 0, chunkSize);
					
					ret += chunkSize;
				}
				
				ret += session.sendStop(outStream);
			}
			else
			{
				int chunkHeaderOffset = 0;
				
				// The layout matches directOutput's chunked branch, with chunkTS in place of the
				// raw timecode.
				chunkHeaderBuf[0] = (byte) (chunkId&0xFF);
								
				if (chunkTS >= 0x00FFFFFF)
				{
					// timecode goes into the extended timestamp field
					chunkHeaderBuf[1] = (byte) 0xFF;
					chunkHeaderBuf[2] = (byte) 0xFF;
					chunkHeaderBuf[3] = (byte) 0xFF;
					isTimecodeExt = true;
				}
				else
				{
					chunkHeaderBuf[1] = (byte) (0xFF & (chunkTS >> 16));
					chunkHeaderBuf[2] = (byte) (0xFF & (chunkTS >> 8));
					chunkHeaderBuf[3] = (byte) (0xFF & (chunkTS >> 0));
				}

				chunkHeaderBuf[4] = (byte) (0xFF & (chunkSize >> 16));
				chunkHeaderBuf[5] = (byte) (0xFF & (chunkSize >> 8));
				chunkHeaderBuf[6] = (byte) (0xFF & (chunkSize >> 0));
				chunkHeaderBuf[7] = (byte) chunkType;
				chunkHeaderOffset += 8;
				
				outAMF.setSize(chunkSize);
				outAMF.setType(chunkType);
				outAMF.setTimecode(isTimecodeAbs?0:relTimecode);

						
				// Omitting the source id on a relative send from the same source gives the 8-byte
				// header. Otherwise it is the 12-byte header with the source id appended.
				if (isTimecodeAbs == false && outAMF.getSrc() == chunkSrc)
				{					
				}
				else
				{
					chunkHeaderBuf[chunkHeaderOffset + 0] = (byte) (0xFF & (chunkSrc >> 0));
					chunkHeaderBuf[chunkHeaderOffset + 1] = (byte) (0xFF & (chunkSrc >> 8));
					chunkHeaderBuf[chunkHeaderOffset + 2] = (byte) (0xFF & (chunkSrc >> 16));
					chunkHeaderBuf[chunkHeaderOffset + 3] = (byte) (0xFF & (chunkSrc >> 24));
					chunkHeaderOffset += 4;					
										
					outAMF.setSrc(chunkSrc);
				}
				
				outAMF.setLastSentAbsTimecode(isTimecodeAbs);

				if (chunkId >= 64)
				{
					// Ids from 320 up need a three-byte basic header. Its first byte is 0x41 for
					// the 8-byte header, followed by id-64 little-endian. For example, chunk id
					// 400 gives 336, written as 0x41, 0x50, 0x01.
					int len = (chunkId-64)>255?3:2;
					
					byte[] tmpHeader = new byte[len];
					if (chunkHeaderOffset < 12)
						tmpHeader[0] = (byte) (64 + (len-2));
					tmpHeader[1] = (byte) ((chunkId - 64) & 0xff);
					if (len == 3)
						tmpHeader[2] = (byte) (((chunkId - 64) >> 8) & 0xff);
					// The header bytes are copied into fresh arrays before each reference write,
					// because chunkHeaderBuf is rewritten for later headers within this same call.
					if (byteRefStream != null)
					{
						byteRefStream.write(tmpHeader, 0, len, true);
						byte tmpHeader2[] = new byte[chunkHeaderOffset-1];
						System.arraycopy(chunkHeaderBuf, 1, tmpHeader2, 0, chunkHeaderOffset-1);
						byteRefStream.write(tmpHeader2, 0, tmpHeader2.length, true);								
					}
					else
					{
						outStream.write(tmpHeader, 0, len);
						outStream.write(chunkHeaderBuf, 1, chunkHeaderOffset-1);
					}
					// The basic header is len bytes instead of the one-byte slot, so the header
					// grows by len-1.
					ret += chunkHeaderOffset + len - 1;
				}
				else
				{
					// Short ids keep the one-byte basic header, with 0x40 set for the 8-byte form.
					if (chunkHeaderOffset < 12)
						chunkHeaderBuf[0] |= 0x40;
					
					if (byteRefStream != null)
					{
						byte tmpHeader[] = new byte[chunkHeaderOffset];
						System.arraycopy(chunkHeaderBuf, 0, tmpHeader, 0, chunkHeaderOffset);
						byteRefStream.write(tmpHeader, 0, tmpHeader.length, true);
					}
					else
						outStream.write(chunkHeaderBuf, 0, chunkHeaderOffset);

					ret += chunkHeaderOffset;
				}

				if (isTimecodeExt)
				{
					chunkHeaderBuf[0] = (byte) (0xFF & (relTimecode >> 24));
					chunkHeaderBuf[1] = (byte) (0xFF & (relTimecode >> 16));
					chunkHeaderBuf[2] = (byte) (0xFF & (relTimecode >> 8));
					chunkHeaderBuf[3] = (byte) (0xFF & (relTimecode >> 0));
					
					if (byteRefStream != null)
					{
						byte tmpHeader[] = new byte[4];
						System.arraycopy(chunkHeaderBuf, 0, tmpHeader, 0, 4);
						byteRefStream.write(tmpHeader, 0, tmpHeader.length, true);
					}
					else
						outStream.write(chunkHeaderBuf, 0, 4);

					ret = 4;
				}

				if (chunkSize > 0)
				{
					int offset = 0;

					// A payload no larger than bufferSize goes out in a single write with no
					// continuation headers.
					if (chunkSize <= bufferSize)
					{
						if (byteRefStream != null)
							byteRefStream.write(chunkBuf, 0, chunkSize, true);
						else
							outStream.write(chunkBuf, 0, chunkSize);

						ret += chunkSize;
					}
					else
					{
						// In this branch chunkBuf is non-null and its length equals chunkSize, so
						// the loop ends exactly at the payload's end.
						int bufferLen = chunkBuf.length;
						do
						{
							if (offset > 0)
							{
								// continuation chunk header
								if (chunkId >= 64)
								{
									// The continuation header keeps the same id width as the first
									// header: 0xC0 for two bytes or 0xC1 for three, followed by
									// id-64 little-endian.
									int len = (chunkId-64)>255?3:2;
									chunkHeaderBuf[0] = (byte) (192 + (len-2));
									chunkHeaderBuf[1] = (byte) ((chunkId - 64) & 0xff);
									if (len == 3)
										chunkHeaderBuf[2] = (byte) (((chunkId - 64) >> 8) & 0xff);
									
									if (byteRefStream != null)
									{
										byte tmpHeader2[] = new byte[len];
										System.arraycopy(chunkHeaderBuf, 0, tmpHeader2, 0, len);
										byteRefStream.write(tmpHeader2, 0, tmpHeader2.length, true);
									}
									else
										outStream.write(chunkHeaderBuf, 0, len);
									ret += len;
								}
								else
								{
									// A header-only byte with the format bits 0xC0 and the short
									// id.
									chunkHeaderBuf[0] = (byte) ((chunkId & 0xFF) | 0xC0); // header byte
									
									if (byteRefStream != null)
									{
										byte[] tmpHeader = new byte[1];
										System.arraycopy(chunkHeaderBuf, 0, tmpHeader, 0, 1);
										byteRefStream.write(tmpHeader, 0, tmpHeader.length, true);
									}
									else
										outStream.write(chunkHeaderBuf, 0, 1);
									ret++;
								}
								
								if (isTimecodeExt)
								{
									chunkHeaderBuf[0] = (byte) (0xFF & (relTimecode >> 24));
									chunkHeaderBuf[1] = (byte) (0xFF & (relTimecode >> 16));
									chunkHeaderBuf[2] = (byte) (0xFF & (relTimecode >> 8));
									chunkHeaderBuf[3] = (byte) (0xFF & (relTimecode >> 0));
									
									if (byteRefStream != null)
									{
										byte[] tmpHeader = new byte[4];
										System.arraycopy(chunkHeaderBuf, 0, tmpHeader, 0, 4);
										byteRefStream.write(tmpHeader, 0, tmpHeader.length, true);
									}
									else
										outStream.write(chunkHeaderBuf, 0, 4);
									ret = 4;
								}
							}

							// Each slice is at most bufferSize bytes, and the last one takes
							// whatever remains.
							int writeSize = bufferSize;
							if (writeSize > bufferLen - offset)
								writeSize = bufferLen - offset;
							
							if (byteRefStream!=null)
							{
								byteRefStream.write(chunkBuf, offset, writeSize, true);		
							}
							else
								outStream.write(chunkBuf, offset, writeSize);								

							offset += writeSize;

							ret += writeSize;
						}
						while (offset != chunkSize);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed rather than thrown, so callers see only the returned
			// byte count.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(810 / 242,"")+e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Parses the XML file at cfgFilePath and adds one StreamItem per matching stream node into
	 * streamList's stream definitions, keyed by name. Errors are logged and not thrown, and items
	 * added before a failure stay in the list.
	 */
	public static void loadConfigFile(StreamList streamList, String cfgFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.regionMatches("",97 - 30)+cfgFilePath);

		try
		{
			// External general and parameter entities, external DTD loading and entity-reference
			// expansion are all turned off before the builder is created.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(cfgFilePath);
			
			XPath xPath =  XMLUtils.newXPathFactory().newXPath();

			// Both XPath expressions come from the string table. One selects stream nodes under
			// the document element, and the other selects each stream's property nodes.
			String streamExprStr = JSON.regionMatches("", 341 / 50);
			String streamFieldExprStr = JSON.regionMatches("", 119 + 64);
			if (doc != null)
			{
				Element docEl = doc.getDocumentElement();
				XPathExpression streamExpr = xPath.compile(streamExprStr);
				XPathExpression streamFieldExpr = xPath.compile(streamFieldExprStr);
						
				NodeList streamNodes = (NodeList) streamExpr.evaluate(docEl,XPathConstants.NODESET);
						
				if (streamNodes != null)
				{
					int n = streamNodes.getLength();
					for (int i=0; i<n; i++)
					{
						Node streamDefNode = streamNodes.item(i);
						// The cast assumes the stream expression matches only element nodes.
						Element streamDefEl = (Element)streamDefNode; 
						
						Node streamNameNode = XMLUtils.getNodeByTagName(streamDefEl, JSON.regionMatches("",-64 - 40));
						Node streamServerNode = XMLUtils.getNodeByTagName(streamDefEl, Base64.toString(47 * 15,""));
						Node streamURLNode = XMLUtils.getNodeByTagName(streamDefEl, Base64.toString(-47 - 11,""));
						
						// A stream node missing any of its three required child tags is skipped
						// without logging.
						if (streamNameNode == null || streamServerNode == null || streamURLNode == null)
							continue;
						
						String streamName = XMLUtils.getNodeValue(streamNameNode);
						String streamServer = XMLUtils.getNodeValue(streamServerNode);
						String streamURL = XMLUtils.getNodeValue(streamURLNode);
	
						// A URL equal to this string, ignoring case, is stored as null in the
						// StreamItem.
						if (streamURL.compareToIgnoreCase(JSON.regionMatches("",48 - 47))==0)
						{
							streamURL = null;
						}
	
						StreamItem streamItem = new StreamItem(streamName,streamServer,streamURL);
						
						// Stored under its name before the optional description and properties are
						// filled in on the same item object.
						streamList.getStreamDefs().put(streamName,streamItem);
						
						// The description child is optional, and it is set only when present.
						Element streamDescEl = (Element) XMLUtils.getNodeByTagName(streamDefEl, Base64.toString(-37 - -36,""));
						if (streamDescEl != null)
						{
							streamItem.setDescription(XMLUtils.getNodeValue(streamDescEl));
						}
												
						WMSProperties globalStreamProps = streamItem.getProperties();
						
						// The property nodes are evaluated relative to this stream node, so each
						// item gets only its own properties.
						NodeList streamChildNodes = (NodeList) streamFieldExpr.evaluate(streamDefNode,XPathConstants.NODESET);
						if (streamChildNodes != null)
						{
							XMLUtils.loadConfigProperies(streamChildNodes, globalStreamProps);
						}
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
					}
				}
				else
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.toString(187 / 52,"")+cfgFilePath+JSON.regionMatches("",41 - -55)+streamExprStr+Base64.toString(467 / 93,""));
			}
		}
		catch (Exception e)
		{
			// The message includes the file path and the exception text, and the stack trace is
			// printed as well.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.regionMatches("",9 - 28)+cfgFilePath+JSON.regionMatches("",597 / 130)+e.toString());
			e.printStackTrace();
		}
	}
}
