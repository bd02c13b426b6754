/*
 * Output buffer that copies written bytes into fixed-size blocks, closing each block as it fills,
 * and keeps by-reference writes as separate fragments in order. size counts all bytes, and
 * toByteArray, toByteBuffer and getBuffers read the fragments back in write order.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// collects written bytes in blocks; bytes written by reference are kept as the caller's array
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private int blockSize = 0;
	private List<IPacketFragment> blocks = new ArrayList<IPacketFragment>();
	private byte[] current = null;
	private int currentLen = 0;
	private int size = 0;

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = blockSize;
	}

	private void closeCurrent()
	{
		if (current != null && currentLen > 0)
			blocks.add(new PacketFragment(current, 0, currentLen));
		current = null;
		currentLen = 0;
	}

	public void write(int b)
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] buffer, int offset, int len)
	{
		size += len;
		while (len > 0)
		{
			if (current == null)
				current = new byte[Math.max(blockSize, 1)];
			int count = Math.min(len, current.length - currentLen);
			System.arraycopy(buffer, offset, current, currentLen, count);
			currentLen += count;
			offset += count;
			len -= count;
			// With a block size of 4, writing 10 bytes closes two full blocks and leaves 2 bytes
			// in the current one.
			if (currentLen == current.length)
				closeCurrent();
		}
	}

	public void write(byte[] buffer, int offset, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buffer, offset, len);
			return;
		}
		// Closing the partial block first keeps the byte order, since its bytes come before the
		// referenced ones. The caller's array is read only later, so it must stay unchanged until
		// the output is taken.
		closeCurrent();
		blocks.add(new PacketFragment(buffer, offset, len));
		size += len;
	}

	public int write(byte[] buffer, int offset, int len, int messageOffset, int channel, int timecode)
	{
		write(buffer, offset, len);
		return len;
	}

	// encrypts a copy, so that bytes written by reference stay as they were
	public void encrypt(IRTMPEncrypt encryptor, boolean shouldEncrypt)
	{
		if (!shouldEncrypt || size == 0)
			return;
		// Flattening into one new array and writing it back also replaces any referenced fragments
		// with encrypted copies.
		byte[] data = toByteArray();
		encryptor.encrypt(data, 0, data.length);
		reset();
		write(data, 0, data.length);
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		blocks.clear();
		current = null;
		currentLen = 0;
		size = 0;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment block : blocks)
		{
			System.arraycopy(block.getBuffer(), block.getOffset(), data, pos, block.getLen());
			pos += block.getLen();
		}
		if (current != null)
			System.arraycopy(current, 0, data, pos, currentLen);
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
		for (IPacketFragment block : blocks)
			buffers.add(ByteBuffer.wrap(block.getBuffer(), block.getOffset(), block.getLen()));
		if (current != null && currentLen > 0)
			buffers.add(ByteBuffer.wrap(current, 0, currentLen));
		return buffers;
	}
}
