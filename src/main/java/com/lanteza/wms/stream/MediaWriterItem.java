/*
 * Describes one writer type: its name, the class to instantiate, a description, a file extension
 * and its properties.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaWriterItem
{
	private String name = null;
	private String baseClass = null;
	private String description = "";
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();

	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		// The extension starts as the type name, for example "flv" for an item named flv, until
		// setFileExtension replaces it.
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

	public WMSProperties getProperties()
	{
		return properties;
	}
}
