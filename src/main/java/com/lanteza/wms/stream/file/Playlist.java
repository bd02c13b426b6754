/*
 * Ordered list of playlist nodes; each method locks the playlist, but a size call followed by a
 * get call is two separately locked steps.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
