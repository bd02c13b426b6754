/*
 * Holds per-application transcoder settings: a template name plus profile and template
 * directories, all starting as empty strings and changed only through the setters, along with the
 * application instance given to the constructor.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String templateName = "";
	private String profileDir = "";
	private String templateDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
}
