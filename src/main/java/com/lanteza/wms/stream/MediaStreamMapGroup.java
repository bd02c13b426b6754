/*
 * Named group of stream names, with an id and a media list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	/**
	 * The TreeSet keeps names sorted and unique, so toHashString depends only on the content and
	 * not on the order of adds. For example, name "g" with "b" then "a" added gives "g:[a, b]".
	 */
	private Set<String> names = new TreeSet<String>();

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public void add(String streamName)
	{
		names.add(streamName);
	}

	public Set<String> getNames()
	{
		return names;
	}

	public void addNamesToSet(HashSet<String> nameSet)
	{
		// Adds this group's names to the caller's set, so several groups can be merged into one
		// set without duplicates.
		nameSet.addAll(names);
	}

	public String toHashString()
	{
		return name + ":" + names.toString();
	}
}
