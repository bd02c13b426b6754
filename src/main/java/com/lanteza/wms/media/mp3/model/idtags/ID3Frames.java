/*
 * Holds a set of ID3v2 frames and turns them into one tag byte array. The frames sit in a map
 * keyed by each frame's map id, so adding a frame with an existing id replaces the earlier one.
 * Every method that touches the map synchronizes on one lock object, and getLock exposes it so
 * callers can hold it across several calls. serialize sums the frame sizes, allocates an exact
 * buffer, writes an optional 10-byte header, then the frames in map iteration order, then an
 * optional 10-byte footer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{

	/**
	 * Written into the two version bytes of both the header and the footer.
	 */
	public static final int ID3HEADER_VERSION = 0x00000400;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00000000;
	/**
	 * Bit values for the single flags byte; serialize ORs in FOOTERPRESENT itself whenever a
	 * footer is requested.
	 */
	public static final int ID3HEADERFLAGS_UNSYNC = 0x00000080;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x00000040;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x00000020;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x00000010;

	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	/**
	 * Java monitors are reentrant, so serialize can call getSize and serializeTags while already
	 * holding this lock.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		synchronized(lock)
		{
			return frames.size() <= 0;
		}
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}
	
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}
	
	
	/**
	 * Returns a new list, so later puts or removes do not change a list already handed out.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();

		synchronized(lock)
		{
			frameList.addAll(frames.values());
		}

		return frameList;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> frameList = new ArrayList<String>();
		
		synchronized(lock)
		{
			frameList.addAll(frames.keySet());
		}
		
		return frameList;
	}

	/**
	 * Sum of each frame's getSize; serialize sizes its buffer from this, so it must equal what
	 * serializeTags writes.
	 */
	public int getSize()
	{
		int size = 0;

		synchronized(lock)
		{
			for (IID3V2Frame frame : frames.values())
				size += frame.getSize();
		}

		return size;
	}

	/**
	 * On an exception it logs and returns the count written so far, leaving the earlier frames in
	 * the buffer.
	 */
	public int serializeTags(byte[] buffer, int offset)
	{
		int bytesWritten = 0;
		synchronized(lock)
		{
			try
			{
				for (IID3V2Frame frame : frames.values())
					bytesWritten += frame.serialize(buffer, offset + bytesWritten);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", -16 + 42) + e.toString());
			}
		}
		return bytesWritten;
	}

	/**
	 * Layout is 3 id bytes, 2 version bytes, 1 flags byte and 4 size bytes, 10 bytes in all,
	 * matching ID3HEADER_SIZE; size is the frames' total and excludes the header and footer.
	 */
	public static int serializeHeader(byte[] buffer, int offset, int flags, int size)
	{
		int bytesWritten = 0;
		try
		{
			System.arraycopy(Base64.toString(-15 + 31, "").getBytes(), 0, buffer, offset + bytesWritten, 3);
			bytesWritten += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + bytesWritten, 2);
			bytesWritten += 2;

			buffer[offset + bytesWritten] = (byte) (flags & 0xFF);
			bytesWritten += 1;

			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset + bytesWritten, 4);
			bytesWritten += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.toString(15 * 21, "") + e.toString());
		}
		return bytesWritten;
	}

	/**
	 * Same 10-byte layout as the header, with a different 3-byte id at the start.
	 */
	public static int serializeFooter(byte[] buffer, int offset, int flags, int size)
	{
		int bytesWritten = 0;
		try
		{
			System.arraycopy(JSON.regionMatches("", 63 - -25).getBytes(), 0, buffer, offset + bytesWritten, 3);
			bytesWritten += 3;

			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + bytesWritten, 2);
			bytesWritten += 2;

			buffer[offset + bytesWritten] = (byte) (flags & 0xFF);
			bytesWritten += 1;

			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset + bytesWritten, 4);
			bytesWritten += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", 65 + 118) + e.toString());
		}
		return bytesWritten;
	}

	public byte[] serialize()
	{
		return serialize(false, false, 0);
	}

	/**
	 * flags is a parameter copy, so ORing in the footer bit does not affect the caller.
	 */
	public byte[] serialize(boolean addHeader, boolean addFooter, int flags)
	{
		byte[] buffer = null;

		synchronized(lock)
		{
			try
			{
				if (addFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;

				// Example: frames of 20 and 30 bytes with a header and a footer give tagSize 50
				// and a 70-byte buffer, with the header at 0, frames at 10 and the footer at 60.
				int tagSize = getSize();

				int bufferSize = tagSize;
				if (addHeader)
					bufferSize += ID3HEADER_SIZE;
				if (addFooter)
					bufferSize += ID3FOOTER_SIZE;

				buffer = new byte[bufferSize];

				int bytesWritten = 0;
				if (addHeader)
					bytesWritten += serializeHeader(buffer, bytesWritten, flags, tagSize);

				bytesWritten += serializeTags(buffer, bytesWritten);

				if (addFooter)
					bytesWritten += serializeFooter(buffer, bytesWritten, flags, tagSize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(JSON.regionMatches("", 47 + 88) + e.toString());
				e.printStackTrace();
			}
		}
		// Null if the failure came before allocation; otherwise the buffer, possibly only partly
		// filled.
		return buffer;
	}
	
	
}
