/*
 * Collects fragments in order and keeps a running total of their lengths, so toByteArray() can
 * allocate once and copy each slice end to end.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// The length is read when the fragment is added, so its len must not change afterwards, or
		// size() and toByteArray() disagree.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList != null)
			addPacketFragments(fragmentList.fragments);
	}

	public void addPacketFragments(List<IPacketFragment> fragmentList)
	{
		// A null list throws NullPointerException.
		for (IPacketFragment fragment : fragmentList)
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		return new ArrayList<IPacketFragment>(fragments);
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		// Returns the live list; fragments added through it bypass the size total.
		return fragments;
	}

	// total length in bytes of all fragments
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}
