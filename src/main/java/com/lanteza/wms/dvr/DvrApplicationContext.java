/*
 * Mutable holder for the settings used to configure an IDvrStreamManager: storage directory, store
 * name, archive strategy, window duration and repeater chunk origin URL, tied at construction to
 * one application instance. The setters do no checking, so callers must supply valid values. The
 * directory and strategy start from constants, the store name starts empty, the window duration
 * starts at zero and the URL starts null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * Encapsulation of properties that are used to configure an 
 * IDvrStreamManager
 */
public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = JSON.regionMatches("", 23 * 3);
	private String storeName = "";
	private String archiveStrategy = JSON.regionMatches("", -36 - 46);
	/**
	 * Stays 0 until setWindowDuration is called.
	 */
	private int windowDuration = 0;
	/**
	 * Has no initializer, so it is null until setRepeaterChunkOriginUrl is called.
	 */
	private String repeaterChunkOriginUrl;
	
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	public String getStorageDir()
	{
		return storageDir;
	}
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}
	public String getStoreName()
	{
		return storeName;
	}
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}
	public int getWindowDuration()
	{
		return windowDuration;
	}
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}
	
	/**
	 * @return the repeater chunk origin url, or null if not set
	 */
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	/**
	 * @param repeaterChunkOriginUrl the repeaterChunkOriginUrl, or null
	 */
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	@Override
	public String toString()
	{
		// Formats store name, storage directory, archive strategy, window duration and origin URL
		// in that order; String.format renders a null URL as "null".
		return String.format(JSON.regionMatches("", 641 / 106),storeName,storageDir,archiveStrategy,windowDuration,repeaterChunkOriginUrl);
	}
	
	
}
