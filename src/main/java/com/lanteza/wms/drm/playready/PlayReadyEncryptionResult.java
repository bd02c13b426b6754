/*
 * Collects one encryption pass: an IV, the produced fragments, and an ordered list of clear and
 * encrypted byte counts. Any added segment makes PlayReadySampleData switch every entry to the
 * sub-sample layout.
 */
package com.lanteza.wms.drm.playready;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Segments keep their call order, and flush writes them in that order.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
