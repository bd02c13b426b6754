/*
 * Reads and writes message headers for one connection and reacts to incoming messages, holding the
 * local version and the version the peer reports. getHeaderSize needs only the first byte, so
 * parseHeader reads the flags before anything else, and writeHeader sizes its output from
 * header.flags rather than from the boolean fields. wrapWrite frames a raw payload behind a
 * protocol header. handleProtocolMessage records the peer's version and closes when it is newer
 * than the local one.
 */
package com.lanteza.wms.protocol.wowz;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public static final int PROTOCOLMSG_VERSION = 1;

	private int version = 0;
	private int peerVersion = 0;

	public WOWZSession(int version, int peerVersion)
	{
		this.version = version;
		this.peerVersion = peerVersion;
	}

	// flags(1) cid(2) type(1) size(4) src(4) timecode(4, or 8 when absolute)
	public int getHeaderSize(int flags)
	{
		// Twelve fixed bytes plus a timecode of 4 or 8 bytes: flags 0x00 give 16 and flags 0x01
		// give 20.
		return 12 + (((flags & WOWZHeader.FLAG_TIMECODEABS) != 0) ? 8 : 4);
	}

	public WOWZHeader parseHeader(byte[] data, int offset, int len)
	{
		// Returns null whenever too few bytes are present, either for the flags byte or for the
		// full header size those flags require, so the caller can wait for more data.
		if (len < 1)
			return null;
		int flags = data[offset] & 0xff;
		int headerSize = getHeaderSize(flags);
		if (len < headerSize)
			return null;
		WOWZHeader header = new WOWZHeader();
		header.flags = flags;
		header.isTimecodeAbs = (flags & WOWZHeader.FLAG_TIMECODEABS) != 0;
		header.isProtocol = (flags & WOWZHeader.FLAG_PROTOCOL) != 0;
		// Multi-byte fields are read big-endian. size and src are cast from four unsigned bytes,
		// so a field with its top bit set becomes a negative int.
		header.cid = (int)readLong(data, offset + 1, 2);
		header.type = data[offset + 3] & 0xff;
		header.size = (int)readLong(data, offset + 4, 4);
		header.src = (int)readLong(data, offset + 8, 4);
		// Reads the 4 or 8 timecode bytes that remain. An 8-byte timecode with its top bit set
		// yields a negative long.
		header.timecode = readLong(data, offset + 12, headerSize - 12);
		return header;
	}

	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		// The size comes from header.flags, not from isTimecodeAbs. Callers that set the booleans
		// must call updateFlags first, as wrapWrite does, or the timecode is written at the wrong
		// width.
		int headerSize = getHeaderSize(header.flags);
		byte[] buf = new byte[headerSize];
		buf[0] = (byte)header.flags;
		// writeLong keeps only the low bytes of each value, so a cid above 0xffff loses its upper
		// bits.
		writeLong(buf, 1, 2, header.cid);
		buf[3] = (byte)header.type;
		writeLong(buf, 4, 4, header.size);
		writeLong(buf, 8, 4, header.src);
		writeLong(buf, 12, headerSize - 12, header.timecode);
		out.write(buf);
		return headerSize;
	}

	// raw RTMP bytes travel as a protocol message on the control channel
	public int wrapWrite(OutputStream out, byte[] data, int offset, int len) throws IOException
	{
		WOWZHeader header = new WOWZHeader();
		// Uses channel 2 with the protocol flag set and a timecode of 0 without the absolute flag,
		// so the header is 16 bytes.
		header.cid = 2;
		header.size = len;
		header.isProtocol = true;
		header.updateFlags();
		int size = writeHeader(out, header);
		out.write(data, offset, len);
		// Returns the header bytes plus the payload bytes; a 100-byte payload gives 16 + 100 =
		// 116.
		return size + len;
	}

	public int sendStart(OutputStream out)
	{
		return 0;
	}

	public int sendStop(OutputStream out)
	{
		return 0;
	}

	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		// size is negative when the top bit of its four-byte field was set at parse time. Such a
		// header closes the session, with the size and cid as the description.
		if (header.size < 0 || header.cid < 0)
			return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, header.size + ": " + header.cid);
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] data, int offset, int len)
	{
		// Only a payload of at least two bytes whose first byte equals PROTOCOLMSG_VERSION is
		// examined; anything else continues.
		if (len >= 2 && (data[offset] & 0xff) == PROTOCOLMSG_VERSION)
		{
			// peerVersion is stored before the comparison, so it keeps a newer version even when
			// the session closes. For example, local version 1 and peer byte 2 close with
			// description "2".
			peerVersion = data[offset + 1] & 0xff;
			if (peerVersion > version)
				return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CLOSE, String.valueOf(peerVersion));
		}
		return new WOWZProtocolMsgResponse(WOWZProtocolMsgResponse.ACTION_CONTINUE, null);
	}

	private static long readLong(byte[] data, int offset, int len)
	{
		long value = 0;
		// Big-endian accumulation: bytes 01 02 give 0x0102 = 258.
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[offset + i] & 0xff);
		return value;
	}

	private static void writeLong(byte[] buf, int offset, int len, long value)
	{
		// Fills bytes from last to first, so 258 with len 2 gives 01 02, and any bits above len*8
		// are dropped.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)value;
			value >>= 8;
		}
	}
}
