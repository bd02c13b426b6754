/*
 * Describes one reader type: its name, the class to instantiate, a description, a file extension,
 * a content type and its own properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = null;
	/**
	 * contentType starts at 1 until setContentType changes it.
	 */
	private int contentType = 1;
	private WMSProperties properties = new WMSProperties();

	public MediaReaderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The extension defaults to the type name until setFileExtension replaces it; for example,
		// an item named "mp4" maps to the extension "mp4".
		this.fileExtension = name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
