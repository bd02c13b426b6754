/*
 * Reads bytes one at a time as a single stream across a list of fragments, each a buffer slice
 * given by an offset and a length, and steps over empty ones. The index, position and cached
 * buffer fields track the read point. remaining() uses the totalLength passed in, not the
 * fragments' real lengths.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first read starts at fragment 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] curBuf = null;
	private int curOffset = 0;
	private int curLen = 0;
	private int totalLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Keeps whole fragments while they fit, shortens the one that crosses newLength and removes
	 * the rest. Example: lengths 4, 4, 4 with newLength 6 keep the first, set the second to 2 and
	 * delete the third. Removal waits until after the loop, since changing the list while
	 * iterating it would throw.
	 */
	public static void trim(List<IPacketFragment> fragments, int newLength)
	{
		List<IPacketFragment> fragmentsToDelete = null;
		
		int totalBytesRead = 0;
		for(IPacketFragment packetFragment : fragments)
		{
			if(totalBytesRead >= newLength)
			{
				if(fragmentsToDelete == null)
					fragmentsToDelete = new ArrayList<IPacketFragment>();

				fragmentsToDelete.add(packetFragment);			
			}
			else
			{
				int packetFragmentLen = packetFragment.getLen();
				
				if(totalBytesRead + packetFragmentLen <= newLength)
				{
					totalBytesRead += packetFragmentLen;
				}
				else
				{
					packetFragment.setLen(newLength - totalBytesRead);
					totalBytesRead += newLength - totalBytesRead;
				}
			}				
		}
		
		if(fragmentsToDelete != null)
			fragments.removeAll(fragmentsToDelete);
	}
	
	
	public int remaining()
	{
		return totalLength-bytesRead;
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int val = 0;

		// Past the last fragment curBuf stays null, so the call returns 0 without counting a byte.
		// A 0 result is a real byte only if remaining() was positive.
		if(fragmentIndex == -1 || fragmentPos >= curLen)
		{
			do
			{
				fragmentIndex++;
				curBuf = null;
				
				if(fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					curBuf = fragment.getBuffer();
					curOffset = fragment.getOffset();
					curLen = fragment.getLen();
				}
				
				// skip empty fragments
				if(curBuf == null || curLen > 0)
					break;
				
			} while(true);
			
			fragmentPos = 0;
		}
		
		if(curBuf != null)
		{
			val = curBuf[curOffset+fragmentPos] & 0xff;
			fragmentPos++;
			bytesRead++;
		}
				
		return val;
	}

	public void skip()
	{
		getByte();
	}
	
	/**
	 * Negative counts are logged and ignored, and zero does nothing. Otherwise one getByte loads a
	 * fragment, then the position jumps within fragments, with getByte loading the next one.
	 * Example: fragments of 3 and 5 bytes, skip 6: read 1, jump 2, read 1, jump 2, giving
	 * bytesRead 6.
	 */
	public void skip(int skip)
	{
		if(skip <= 0)
		{
			if(skip < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(JSON.regionMatches("", 4) + skip);
			return;
		}
		
		int skipped = 0;
		
		getByte();
		skipped++;

		while(skipped != skip)
		{
			int toSkipRemains = skip-skipped;
			if(toSkipRemains == 0)
				break;
			if(toSkipRemains > curLen-fragmentPos)
			{
				int curSkip = curLen-fragmentPos;
				skipped += curSkip;
				fragmentPos += curSkip;
				bytesRead += curSkip;
				
				getByte();
				skipped++;
			}
			else
			{
				skipped += toSkipRemains;
				fragmentPos += toSkipRemains;
				bytesRead += toSkipRemains;
			}
		}
	}
	
	public void get(byte[] b)
	{
		get(b, 0, b.length);
	}
	
	/**
	 * Reads past the end of the fragments write 0.
	 */
	public void get(byte[] b, int offset, int len)
	{
		for(int i=0; i<len; i++)
		{
			b[offset+i] = (byte)getByte();
		}
	}
	
}
