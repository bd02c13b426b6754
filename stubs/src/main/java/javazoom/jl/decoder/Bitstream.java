// stands in for JLayer's javazoom.jl.decoder.Bitstream (the served jar doesn't match its callers): reads MPEG audio frames from the project's reader
package javazoom.jl.decoder;

import com.lanteza.io.IRandomAccessReader;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class Bitstream
{
	public int framesize = -1;
	public byte[] frame_bytes = new byte[1732];

	private IRandomAccessReader reader = null;
	private long headerPos = 0;
	private long tailSize = 0;
	private int vbrFrames = -1;
	private boolean firstFrame = true;

	public Bitstream(IRandomAccessReader reader)
	{
		this.reader = reader;
		byte[] tag = new byte[10];
		reader.seek(0);
		if (reader.read(tag, 0, 10) == 10 && tag[0] == 'I' && tag[1] == 'D' && tag[2] == '3')
		{
			headerPos = 10 + (((tag[6] & 0x7f) << 21) | ((tag[7] & 0x7f) << 14) | ((tag[8] & 0x7f) << 7) | (tag[9] & 0x7f));
			if ((tag[5] & 0x10) != 0)
				headerPos += 10;
		}
		long length = reader.length();
		if (length >= headerPos + 128)
		{
			reader.seek(length - 128);
			if (reader.read(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				tailSize = 128;
		}
		reader.seek(headerPos);
	}

	public Header readFrame()
	{
		long end = reader.length() - tailSize;
		byte[] sync = new byte[4];
		MP3HeaderData data = new MP3HeaderData();
		long pos = reader.getFilePointer();
		while (pos + 4 <= end)
		{
			reader.seek(pos);
			if (reader.read(sync, 0, 4) != 4)
				return null;
			int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, sync, data);
			if (syncHeader != 0)
			{
				Header header = new Header(syncHeader);
				framesize = MP3BufferedDecoder.calculateFrameSize(header.data);
				if (framesize > 0 && pos + 4 + framesize <= end)
				{
					if (frame_bytes.length < framesize)
						frame_bytes = new byte[framesize];
					if (reader.read(frame_bytes, 0, framesize) != framesize)
						return null;
					if (firstFrame)
					{
						firstFrame = false;
						readVBRFrames(header.data);
					}
					header.vbrFrames = vbrFrames;
					return header;
				}
			}
			pos++;
		}
		return null;
	}

	private void readVBRFrames(MP3HeaderData data)
	{
		int offset = data.h_version == 3 ? (data.h_mode == 3 ? 17 : 32) : (data.h_mode == 3 ? 9 : 17);
		if (framesize >= offset + 12 && frame_bytes[offset] == 'X' && frame_bytes[offset + 1] == 'i' && frame_bytes[offset + 2] == 'n' && frame_bytes[offset + 3] == 'g' && (frame_bytes[offset + 7] & 0x1) != 0)
			vbrFrames = ((frame_bytes[offset + 8] & 0xff) << 24) | ((frame_bytes[offset + 9] & 0xff) << 16) | ((frame_bytes[offset + 10] & 0xff) << 8) | (frame_bytes[offset + 11] & 0xff);
		else if (framesize >= 32 + 18 && frame_bytes[32] == 'V' && frame_bytes[33] == 'B' && frame_bytes[34] == 'R' && frame_bytes[35] == 'I')
			vbrFrames = ((frame_bytes[46] & 0xff) << 24) | ((frame_bytes[47] & 0xff) << 16) | ((frame_bytes[48] & 0xff) << 8) | (frame_bytes[49] & 0xff);
	}

	/**
	 * This body is empty, so framesize keeps the size of the last frame read; JLayer's closeFrame
	 * sets framesize back to -1.
	 */
	public void closeFrame()
	{
	}

	public void rewind()
	{
		reader.seek(headerPos);
	}

	public long header_pos()
	{
		return headerPos;
	}

	public long tail_size()
	{
		return tailSize;
	}

	/**
	 * Any exception from closing the reader is dropped here, whereas JLayer's close wraps an
	 * IOException in a BitstreamException.
	 */
	public void close()
	{
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
		}
	}
}
