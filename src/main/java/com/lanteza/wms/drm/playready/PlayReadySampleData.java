/*
 * Queues encryption results with add and turns them into table entries on flush. The fragment
 * list, the running entry count and the byte size keep growing across flushes.
 */
package com.lanteza.wms.drm.playready;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;

// the per-sample entries of the PIFF sample encryption box: IV, and with sub samples their clear/encrypted byte counts
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private boolean subSamples = false;
	/**
	 * Results waiting for flush; the list is cleared once they are written.
	 */
	private List<PlayReadyEncryptionResult> pending = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;

	/**
	 * Any result with segments sets subSamples for good; nothing clears it.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		pending.add(result);
		if (!result.getSegments().isEmpty())
			subSamples = true;
	}

	/**
	 * The sub-sample flag is read at flush time, so results flushed before a result with segments
	 * arrived keep the IV-only layout.
	 */
	public void flush()
	{
		for (PlayReadyEncryptionResult result : pending)
		{
			byte[] iv = result.getIv();
			int ivSize = iv == null ? 0 : iv.length;
			List<PlayReadySubSampleInfo> segments = result.getSegments();
			// For example, an 8-byte IV with two segments gives 8 + 2 + 2*6 = 22 bytes; with
			// subSamples set and no segments it gives 8 + 2 = 10; without the flag it gives just
			// 8.
			int len = ivSize + (subSamples ? 2 + (segments.size() * 6) : 0);
			byte[] entry = new byte[len];
			int pos = 0;
			if (iv != null)
				System.arraycopy(iv, 0, entry, pos, ivSize);
			pos += ivSize;
			if (subSamples)
			{
				// Each entry is laid out as the IV, a two-byte segment count, and then two clear
				// bytes and four encrypted bytes per segment.
				BufferUtils.intToByteArray(segments.size(), entry, pos, 2);
				pos += 2;
				for (PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, entry, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(segment.bytesEncrypted, entry, pos, 4);
					pos += 4;
				}
			}
			fragments.add(new PacketFragment(entry, 0, len));
			count++;
			size += len;
		}
		pending.clear();
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}
}
