/*
 * Holds one playlist entry: a name, a start, a length and a position index. Only the index can
 * change after construction, through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem
{
	private String name = null;
	private int start = -1;
	private int length = -1;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
	
	@Override
	public String toString()
	{
		// Builds the text by putting the fields in the order index, name, start, length, each
		// after a label that the helper lookups return.
		StringBuffer buff = new StringBuffer();
		buff.append(JSON.regionMatches("", 63-(-1)));
		buff.append(Base64.toString(12-10, "") + this.index + "");
		buff.append(Base64.toString(49-(-19), "") + this.name + JSON.regionMatches("", -21-(-56)));
		buff.append(JSON.regionMatches("", 11*17) + this.start + "");
		buff.append(JSON.regionMatches("", -56-47)+ this.length + "");
		buff.append("");
		return buff.toString();
	}
}
