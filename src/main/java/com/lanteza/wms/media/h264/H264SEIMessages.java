/*
 * Reads SEI messages out of an H.264 video packet and writes a rebuilt SEI NAL unit back into one.
 * extractSEIMessages walks the length-prefixed NAL units after 5 leading bytes, unescapes each SEI
 * unit and parses its messages. Callers may add messages and set the modified flag.
 * injectSEIMessages then drops every existing SEI unit, inserts one unit built from the list
 * before the first slice, and clears the flag.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private boolean modified = false;

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Returns null when the packet holds no more than the 5 leading bytes.
		if (data == null || size <= 5)
			return null;

		H264SEIMessages ret = new H264SEIMessages();
		int pos = 5;
		while (pos + nalUnitLen < size)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			pos += nalUnitLen;
			// A zero, negative or overrunning length ends the scan and keeps what was found so
			// far.
			if (len <= 0 || pos + len > size)
				break;
			if ((data[pos] & 0x1f) == 6)
				ret.parseSEI(H264Utils.nalUnescape(data, pos + 1, len - 1));
			pos += len;
		}
		return ret;
	}

	private void parseSEI(byte[] rbsp)
	{
		int pos = 0;
		// Stops before the last byte, which carries the trailing stop bits rather than a message.
		while (pos < rbsp.length - 1)
		{
			int payloadType = 0;
			// Type and size are each a run of 0xFF bytes adding 255 apiece plus a final byte; FF
			// 05 gives 260. A message cut short ends parsing and keeps the earlier ones.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadType += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadType += rbsp[pos++] & 0xff;
			int payloadSize = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
			{
				payloadSize += 255;
				pos++;
			}
			if (pos >= rbsp.length)
				break;
			payloadSize += rbsp[pos++] & 0xff;
			if (pos + payloadSize > rbsp.length)
				break;
			messages.add(new H264SEIMessage(payloadType, rbsp, pos, payloadSize));
			pos += payloadSize;
		}
	}

	public void addMessage(H264SEIMessage message)
	{
		messages.add(message);
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	/**
	 * Uses the same encoding in reverse (a size of 300 becomes FF 2D), appends the 0x80 stop byte,
	 * escapes only when needed and prefixes NAL header byte 6.
	 */
	private byte[] toNALUnit()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (H264SEIMessage message : messages)
		{
			int value = message.payloadType;
			for (; value >= 255; value -= 255)
				rbsp.write(0xff);
			rbsp.write(value);
			value = message.payload.length;
			for (; value >= 255; value -= 255)
				rbsp.write(0xff);
			rbsp.write(value);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		if (H264Utils.needsNALEscape(body, 0, body.length))
			body = H264Utils.nalEscape(body, 0, body.length);
		byte[] nal = new byte[body.length + 1];
		nal[0] = 6;
		System.arraycopy(body, 0, nal, 1, body.length);
		return nal;
	}

	public void injectSEIMessages(AMFPacket packet, int nalUnitLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// With no messages, sei is null: existing SEI units are still removed and nothing is
		// inserted.
		byte[] sei = messages.size() > 0 ? toNALUnit() : null;

		ByteArrayOutputStream out = new ByteArrayOutputStream(size + (sei == null ? 0 : sei.length + nalUnitLen));
		out.write(data, 0, 5);
		byte[] lenBytes = new byte[nalUnitLen];
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
			if (len <= 0 || pos + nalUnitLen + len > size)
				break;
			int nalType = data[pos + nalUnitLen] & 0x1f;
			// The unit goes before the first slice NAL (types 1 to 5), and nulling sei makes it go
			// in once; a packet with no slice gets none.
			if (sei != null && nalType >= 1 && nalType <= 5)
			{
				BufferUtils.intToByteArray(sei.length, lenBytes, 0, nalUnitLen);
				out.write(lenBytes, 0, nalUnitLen);
				out.write(sei, 0, sei.length);
				sei = null;
			}
			// Every original SEI unit is dropped, since its messages are expected to be in the
			// rebuilt unit.
			if (nalType != 6)
				out.write(data, pos, nalUnitLen + len);
			pos += nalUnitLen + len;
		}
		// Bytes after a length that fails the check are not copied into the new buffer.
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}
}
