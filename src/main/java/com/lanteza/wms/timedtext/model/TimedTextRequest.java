package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class TimedTextRequest
{
	private static final Class<TimedTextRequest> loggerClass = TimedTextRequest.class;

	private static final Object displayLabel = JSON.regionMatches("", 41 * 43);

	protected List<String> languageIDs = new ArrayList<String>();
	protected String captionLanguageQueryParameter;
	protected String captionLanguageStr;

	// this is the filename request parameter - file name to read
	protected String filenameQueryParameter = "";
	protected String filename = null;

	public String getLanguageUrlRequestName()
	{
		return captionLanguageQueryParameter;
	}

	public void setLanguageURLRequestName(String languageName)
	{
		this.captionLanguageQueryParameter = languageName;
	}

	public String getLanguageRequestStr()
	{
		return captionLanguageStr;
	}

	public void setLanguageRequestStr(String languageRequestStr)
	{
		this.captionLanguageStr = languageRequestStr;
	}

	public void setFilenameQueryParam(String filenameQueryParameter){
		this.filenameQueryParameter = filenameQueryParameter;
	}
	
	public String getFilenameQueryParameter(){
		return this.filenameQueryParameter;
	}

	/**
	 * @param filename
	 *            - filename included in request parameters - if supported
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * filename included in the request parameter
	 * 
	 * @return the filename
	 */
	public String getFilename()
	{
		return this.filename;
	}

	public List<String> getLanguageIDs()
	{
		return languageIDs;
	}

	public void setLanguageIDs(List<String> languageIDs)
	{
		if(languageIDs != null)
			this.languageIDs = languageIDs;
	}

	/**
	 * Splits a list of language IDs, with spaces removed, into a List
	 * 
	 * @param languageIdsStr
	 *            - list of language IDs to parse
	 * @return - List of language ID Strings
	 */
	public static List<String> parseTimedTextLanguageIDs(String languageIdsStr)
	{
		List<String> languageIDs = new ArrayList<String>();
		try
		{
			if (StringUtils.isEmpty(languageIdsStr) || StringUtils.isBlank(languageIdsStr))
				return languageIDs;
			
			languageIdsStr = languageIdsStr.replaceAll(" ", "");
			if (StringUtils.isEmpty(languageIdsStr) || StringUtils.isBlank(languageIdsStr))
				return languageIDs;

			String[] tempLangs = languageIdsStr.split(JSON.regionMatches("", -13 - 60));
			for (String languageID : tempLangs)
			{
				if (JSON.regionMatches("", 39 * 11).equals(languageID))
					languageID = Locale.getDefault().getISO3Language();

				languageIDs.add(languageID);
			}
		}
		catch (Exception ignore)
		{
			// parse errors yield the IDs collected so far
		}
		return languageIDs;
	}

	public String toString()
	{
		return String.format(Base64.toString(-5 - 18, ""), displayLabel, languageIDs);
	}

}
