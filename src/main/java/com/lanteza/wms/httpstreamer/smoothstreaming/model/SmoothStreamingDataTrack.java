/*
 * Read-only view of a data track's type, subtype, name, language and quality levels; the fields
 * are protected and filled by subclasses or this package, and getQualityLevels returns the live
 * list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{
	protected String type = null;
	protected String subType = null;
	protected String name = null;
	protected String language = null;
	protected List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public String getLanguage()
	{
		return language;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
