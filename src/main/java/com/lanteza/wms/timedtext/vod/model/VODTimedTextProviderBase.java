package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is the base class that all components that provide caption content (VODTimedTextProviderItems) are derived from.  
 */
public abstract class VODTimedTextProviderBase implements IVODTimedTextProvider
{
	static final Class<VODTimedTextProviderBase> loggerClass = VODTimedTextProviderBase.class;
	
	/**
	 * The unique name of the provider
	 */
	protected String name;
	
	/** 
	 * The media reader that invoked this provider
	 */
	protected IMediaReader mediaReader;
		
	/** 
	 * The type of media reader that invoked this provider
	 */
	protected String sourceType;
	
	/** 
	 * The converter class to use to decode CEA-608-compatible captions
	 */
	protected String converterCea608Class = JSON.regionMatches("", 48 - -37);	
	protected String converterAmfClass = JSON.regionMatches("", 426 / 105);
	
	/** 
	 * The config item that generated this provider
	 */
	protected VODTimedTextProviderItem item = null;
	
	/** 
	 * The environment that this provider is operating in
	 */
	protected TimedTextMediaReaderContext ctx;		// environment
	
	/** 
	 * The ID string to use when a caption has no language ID code
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();

	/** 
	 * The internal data struture being used to represent a timedtext caption reprensentation
	 */
	protected TimedTextRepresentation timedText = new TimedTextRepresentation(Base64.toString(907/142, ""));

	/** 
	 * The assumed maximum duration (in milliseconds) of any caption. 
	 */
	protected int maximumCaptionDuration = 10000;

	/** 
	 * Whether or not the caption file has been determined
	 */
	protected boolean determinedCaptionFile = false;
	
	/** 
	 * Instructs the provider to read this side-car file for captions, if caption files is supported
	 */
	protected ITimedTextReader captionFile = null;
	
	/** 
	 * The naming convention used for identifying side-car caption files.
	 */
	protected String captionPathNamingRule = Base64.toString(53 * 9, "");
	
	/** 
	 * The naming convention used for identifying side-car caption filenames.
	 */
	protected String captionFileNamingRule = JSON.regionMatches("", 24 + 102);
	
	/** 
	 * The character set to use when decoding side-car caption files.
	 */
	protected String captionCharSet = JSON.regionMatches("", 37 * 57);
	
	/** 
	 * Context info for the provider (for debug & logging purposes).
	 */
	protected String contextStr = "";
	
	/** 
	 * Whether or not to debug captions for companion file usage
	 */
	protected boolean debugCaptionFileDetermination = false;	
	
	/** 
	 * Whether or not to debug caption parsing
	 */
	protected boolean debugParsing = false;
	
	/** 
	 * Whether or not to give information on indexing time
	 */
	protected boolean debugIndexingTime = false;
	
	/** 
	 * @param name unique name of instance
	 * @param item configuration to apply to this instance
	 * @param mediaReader the media reader invoking this provider
	 * @param ctx the environment for the provider
	 */
	@Override
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
	{
		this.name = name;
		this.item = item;
		this.mediaReader = mediaReader;
		this.sourceType = item.getSourceType();
		this.ctx = ctx;
	}

	/**
	 * Returns the timed text language rendition for the specified language id code.
	 * 
	 * @return language rendition or null
	 */
	public synchronized TimedTextLanguageRendition getLanguageRendition(String languageId)
	{		
		if (timedText == null)
			return null;

		return timedText.getLanguageRendition(languageId);
	}

	/**
	 * Returns the timed text representation (internal data structure representation).
	 * 
	 * @return map of language renditions
	 */
	public synchronized TimedTextRepresentation getTimedTextRepresentation()
	{
		return timedText;
	}

	/**
	 * Returns the number of captions supported in the specifed language
	 * 
	 * @return count
	 */
	public int getNumberCaptions(String languageId)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return 0;
		
		return rendition.getNumberCaptions();
	}
	
	/**
	 * Lists file extensions of this provider's companion caption file, if the provider supports that type of source.
	 * @return list of file extensions
	 */
	public List<String> getFileExtensions()
	{
		return item.getFileExtensions();
	}

	/**
	 * Returns a list of language ids supported by this provider.
	 * @return list of language ids
	 */
	public List<String> getSupportedLanguageIDs()
	{
		List<String> supportedLanguageIds = new ArrayList<String>();
		
		if (timedText == null)
			return supportedLanguageIds;
		
		List<String> languageIds = timedText.getLanguageKeys();
		if (!CollectionUtils.isEmpty(languageIds))
			supportedLanguageIds.addAll(languageIds);
		return supportedLanguageIds;
	}

	/**
	 * Does this provider have contents in written in this language for the referenced media?
	 * 
	 * @return true or false
	 */
	public boolean supportsLanguage(String languageId)
	{
		if (timedText == null)
			return false;

		return timedText.getLanguageRendition(languageId) != null;
	}

	/**
	 * Does this provider support the desired interface?
	 * 
	 * @return true or false
	 */
	@Override
	public boolean supportsInterface(Class<?> interfaceClass)
	{
		if (interfaceClass == null)
			return false;

		return interfaceClass.isInstance(this);
	}
	
	/**
	 * Returns this handler's media source type.
	 * 
	 * @return source type string
	 */
	public String getSourceType()
	{
		return sourceType;
	}
	
	/**
	 * Returns this handler's name.
	 * 
	 * @return name
	 */
	public String getName()
	{
		return name;
	}
	

	/**
	 * Checks to see if the specified context is valid (i.e. populated).
	 * @param ctx the context to validate
	 * @return whether or not the context is valid
	 */
	protected boolean isContextValid(TimedTextMediaReaderContext ctx)
	{
		if (ctx == null || ctx.appInstance == null 
			|| StringUtils.isEmpty(ctx.mediaName) || StringUtils.isEmpty(ctx.mediaExtension) || StringUtils.isEmpty(ctx.basePath) 
			|| StringUtils.isEmpty(ctx.randomAccessReaderClass)
			)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads captions for a given language.
	 * 
	 * @param languageId
	 * @param startTime
	 * @param endTime
	 * @return caption contents
	 */
	protected List<TimedTextEntry> getGenericCaptions(String languageId, long startTime, long endTime)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return new ArrayList<TimedTextEntry>();
		
		return rendition.getTimedText(startTime, endTime);
	}
	
	/**
	 * Reads captions for a given language, at a given time.
	 * 
	 * @param languageId
	 * @param timeInPlayhead
	 * @return caption contents
	 */
	protected TimedTextEntry getGenericCaption(String languageId, long timeInPlayhead)
	{
		TimedTextLanguageRendition rendition = getLanguageRendition(languageId);
		if (rendition == null)
			return null;
		
		return rendition.getTimedText(timeInPlayhead);
	}
	
	/**
	 * Returns a pointer to the reader that represents the companion caption file to be used with this resource (if caption files are supported).
	 * 
	 * @return file reader
	 */
	protected ITimedTextReader getCompanionCaptionFile()
	{
		if (!determinedCaptionFile)
			determineCaptionFile();
		
		return captionFile;
	}
	
	/**
	 * Determines the path and file of the companion file to be used with this resource (if caption files are supported).
	 */
	protected void determineCaptionFile()
	{
		String captionPathNamingRule = this.captionPathNamingRule;
		String captionFileNamingRule = this.captionFileNamingRule; 
		boolean requestedFileName = false;
		ITimedTextReader file = null;
				
		List<String> extensions = getFileExtensions();
		determinedCaptionFile = true;
		
		if (ctx == null || !isContextValid(ctx))
		{
			captionFile = null;
			return;
		}

		String strMediaName = ctx.mediaName;
		int i = strMediaName.lastIndexOf("");
		if (i != -1 && i > 0)
			strMediaName = strMediaName.substring(0, i);

		IApplicationInstance appInstance = ctx.appInstance;
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put(Base64.toString(300/83, ""), appInstance.getVHost().getName());
		tokens.put(Base64.toString(13 * 47, ""), appInstance.getVHost().getHomePath());
		tokens.put(Base64.toString(17 - 49, ""), appInstance.getApplication().getName());
		tokens.put(Base64.toString(33 + 98, ""), appInstance.getName());
		tokens.put(Base64.toString(-66 - 40, ""), appInstance.getName());
		tokens.put(JSON.regionMatches("", 33 * 47), ctx.basePath);
		tokens.put(Base64.toString(502/98, ""), strMediaName);

		if (ctx.captionRequest != null && !StringUtils.isEmpty(ctx.captionRequest.getFilename()))
		{
			if (debugCaptionFileDetermination)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(1450/222, ""), Base64.toString(-11 - 46, ""), ctx.captionRequest.getFilenameQueryParameter(), ctx.captionRequest.getFilename()));
			captionFileNamingRule = ctx.captionRequest.getFilename();
			requestedFileName = true;
		}
		
		if (CollectionUtils.isEmpty(extensions))
			extensions.add("");
		
		for(String fileExtension : extensions)
		{	
			String fileName = "";
			String pathName = "";
			
			try
			{
				boolean openable = false;
				boolean validContents = true;
				tokens.put(Base64.toString(61*63, ""), fileExtension);
				
				// deal with filename
				fileName = SystemUtils.expandEnvironmentVariables(captionFileNamingRule, tokens);
				
				// deal with path
				pathName = SystemUtils.expandEnvironmentVariables(captionPathNamingRule, tokens);			
				
				if (requestedFileName && !isInsideFolder(pathName, fileName))
				{
					file = null;
					continue;
				}
				
				// attempt to open file
				file = TimedTextReaderFactory.getInstance(ctx.appInstance, pathName, fileName, fileExtension);
				if (file == null)
					continue;
				
				if (file.exists())
				{
					openable = true;
					try
					{
						file.open();
						
						if (file.isOpen() && !file.hasValidContents())
							validContents = false;
					}
					finally
					{
						file.close();
					}
				}
				else
				{
					file = null;
				}
				
				// found it
				if (openable && validContents)
				{
					if (debugCaptionFileDetermination)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(-35 - 61, ""), Base64.toString(56 - -6, ""), pathName, fileName, ctx.basePath, ctx.mediaName));
					break;
				}

				else if (!validContents)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 853/163), Base64.toString(124 + 41, ""), pathName, fileName));
					break;
				}
				else if (!openable && debugCaptionFileDetermination)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(24 - -20, ""), Base64.toString(-60 - 59, ""), pathName, fileName));
			}
			
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.toString(5 * 63, ""), JSON.regionMatches("", 58 - -4), fileName, e.getMessage()), e);
			}
		}

		captionFile = file;
	}
	
	private static boolean isInsideFolder(String pathName, String fileName) throws IOException
	{
		if (fileName == null || new File(fileName).isAbsolute())
			return false;
		File base = new File(StringUtils.isEmpty(pathName) ? "." : pathName).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		return target.toPath().startsWith(base.toPath());
	}
	
	/**
	 * @return describes this instance
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.regionMatches("", 14 - 49), Base64.toString(753/134, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
}
