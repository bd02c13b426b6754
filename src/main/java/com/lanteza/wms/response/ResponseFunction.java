/*
 * Builds one outgoing message and writes it as RTMP chunks. The payload comes from exactly one
 * source, checked in this order: rawBytes are written as they are with no header, else the data
 * bytes, else body serialized as AMF; with none of these, write returns 0. The header carries the
 * chunk stream id retAMFNumber, the message type, the stream src and the timecode. objectEncoding,
 * taken from the client, decides whether a type-20 call goes out as AMF3 type 17.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	public boolean doBreak = false;

	private int objectEncoding = 0;
	/**
	 * The chunk stream id used in every basic header: 3 by default, replaced by an AMFObj's id
	 * when one is given.
	 */
	private int retAMFNumber = 3;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private ByteArrayOutputStream data = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		if (client != null)
			objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		if (amfObj != null)
			retAMFNumber = amfObj.getId();
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
		src = stream.getSrc();
	}

	public ResponseFunction(INetConnection netConnection)
	{
		// Sets only the encoding; src, chunk stream id and type keep their defaults.
		objectEncoding = netConnection.getObjectEncoding();
	}

	public void createDefaultMessage(String name, double callbackId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(callbackId));
		// The third item is a no-argument AMFDataItem, and the message type is 20.
		body.add(new AMFDataItem());
		type = 20;
	}

	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		type = 18;
	}

	public void createSOMessage(byte[] buffer, int encoding)
	{
		// An encoding above 0 gives type 16, otherwise 19. The bytes go to data, so any body is
		// ignored by write.
		type = encoding > 0 ? 16 : 19;
		addData(buffer, 0, buffer.length);
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// A duplicate shares the content but has its own position, so reading here leaves the
		// caller's buffer position unchanged.
		ByteBuffer message = buffer.duplicate();
		byte[] data = new byte[message.remaining()];
		message.get(data);
		addData(data, 0, data.length);
	}

	public void addBody(AMFData item)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(item);
	}

	public void setBody(int index, AMFData item)
	{
		// body must already exist, from addBody or a create method, or this throws
		// NullPointerException.
		body.set(index, item);
	}

	public void addBytes(byte[] buffer)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		// Raw bytes bypass the header and chunking in write and take priority over data and body.
		rawBytes.write(buffer, 0, buffer.length);
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new ByteArrayOutputStream();
		data.write(buffer, offset, len);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	public int write(OutputStream out, boolean absoluteTimecode, int chunkSize)
	{
		try
		{
			if (rawBytes != null)
			{
				byte[] raw = rawBytes.toByteArray();
				out.write(raw);
				return raw.length;
			}

			byte[] payload = null;
			int msgType = type;
			if (data != null)
				payload = data.toByteArray();
			else if (body != null)
			{
				// Only type 20 is upgraded to 17, and forceAMF0 keeps it at 20.
				if (msgType == 20 && objectEncoding > 0 && !forceAMF0)
					msgType = 17;
				if (msgType == 17 || msgType == 15)
				{
					byte[] amf = body.serialize(3);
					// AMF3 payloads get a leading zero byte from the fresh array, so a 10-byte
					// serialization becomes an 11-byte payload.
					payload = new byte[amf.length + 1];
					System.arraycopy(amf, 0, payload, 1, amf.length);
				}
				else
					payload = body.serialize();
			}
			else
				return 0;

			int len = payload.length;

			// A timecode of 0xffffff or more does not fit three bytes. The field then holds
			// 0xffffff, and the full value follows as four bytes, repeated after every
			// continuation header.
			boolean extended = timecode >= 0xffffff;
			// The capacity estimate is the payload, the header, and one byte per chunk.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(len + 16 + len / Math.max(chunkSize, 1));
			writeBasicHeader(bout, 0);
			writeInt(bout, extended ? 0xffffff : timecode, 3);
			writeInt(bout, len, 3);
			bout.write(msgType);
			// The stream id is written little-endian, unlike the other fields: src 1 gives 01 00
			// 00 00.
			for (int i = 0; i < 4; i++)
				bout.write((src >> (i * 8)) & 0xff);
			if (extended)
				writeInt(bout, timecode, 4);

			int pos = 0;
			while (true)
			{
				// For len 300 and chunkSize 128, chunks of 128, 128 and 44 are written with two
				// continuation headers between them. An empty payload writes the header only.
				int chunk = Math.min(chunkSize, len - pos);
				bout.write(payload, pos, chunk);
				pos += chunk;
				if (pos >= len)
					break;
				// Continuation chunks use format 3, so they carry only the basic header.
				writeBasicHeader(bout, 3);
				if (extended)
					writeInt(bout, timecode, 4);
			}
			byte[] msg = bout.toByteArray();
			out.write(msg);
			return msg.length;
		}
		catch (Exception e)
		{
			// Any exception reports 0 bytes, the same value as writing nothing.
			return 0;
		}
	}

	private void writeBasicHeader(ByteArrayOutputStream bout, int fmt)
	{
		// Ids below 64 fit in the low six bits. Larger ids use a zero marker byte followed by the
		// id minus 64, so 70 gives fmt<<6 then 6.
		if (retAMFNumber < 64)
			bout.write((fmt << 6) | retAMFNumber);
		else
		{
			bout.write(fmt << 6);
			bout.write(retAMFNumber - 64);
		}
	}

	private static void writeInt(ByteArrayOutputStream bout, long value, int len)
	{
		// Writes the low len bytes big-endian: 0x012345 with len 3 gives 01 23 45.
		for (int i = len - 1; i >= 0; i--)
			bout.write((int)(value >> (i * 8)) & 0xff);
	}
}
