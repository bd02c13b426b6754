/*
 * Shared base for timed-text readers: it stores what init receives and manages one random-access
 * reader through exists, open, close, isOpen and getPath. setMediaReaderItem must be called before
 * init, because init reads the file extension from that item. fileStream must be set before open
 * or getPath is called. open and close synchronize on a lock that becomes the stream whenever one
 * is given, and resolveLanguage maps language codes to three-letter ISO 639 codes with a
 * locale-based fallback.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.util.Locale;

abstract public class TimedTextReaderBase implements ITimedTextReader
{
	private static final Class<TimedTextReaderBase> loggerClass = TimedTextReaderBase.class;
	/**
	 * Default for maxFileLength: 1024 * 1024 = 1,048,576.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;	
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.toString(6 - -49, "");
	protected String mediaReaderExt = Base64.toString(-7 - 12, "");
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = JSON.regionMatches("", 48 - 54);
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * Fallback for resolveLanguage, read from the JVM default locale when the object is built.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = Base64.toString(9 * 29, "");
	protected boolean debugParsing = false;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if(stream != null)
			this.lock = stream;
		// mediaReaderName must be non-null; the lowercased name also becomes mediaReaderExt.
		this.mediaReaderType = mediaReaderName.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = this.mediaReaderItem.getFileExtension();
		
		this.contextStr = appInstance.getContextStr() + "" + mediaName;
	}

	public boolean exists()
	{
		if (fileStream == null)
			return false;
		
		return fileStream.exists();
	}
	
	public void open()
	{
		synchronized (lock)
		{
			// Reopening first closes the current handle, so only one is ever open.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				// errorReported logs only the first of a run of failed opens; a successful open
				// clears it, so the next failure is logged again.
				if (!errorReported)
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(-31 - -64, "") + contextStr + Base64.toString(543 / 141, "") + e.toString());
				errorReported = true;
			}

		}
	}

	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(15 * 39, "") + contextStr + JSON.regionMatches("", 848 / 144) + e.toString());
			}

		}
	}

	@Override
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();

		return false;
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mdi)
	{
		this.mediaReaderItem = mdi;
	}

	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	protected String resolveLanguage(String language)
	{
		String resolvedLanguage = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		// A null result means the code could not be resolved, so the locale default stands in.
		if(resolvedLanguage == null)
		{
			if(debugParsing)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.toString(45 - -23, ""), Base64.toString(681 / 223, ""), getContextStr(), undefinedLanguageId));
			return undefinedLanguageId;
		}
		if(debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 114 + 17), Base64.toString(211 / 33, ""), getContextStr(), language, resolvedLanguage));
		return resolvedLanguage;
	}

	protected String getContextStr()
	{
		if (contextStr == null)
			return Base64.toString(201 / 55, "");

		return contextStr;
	}

}
