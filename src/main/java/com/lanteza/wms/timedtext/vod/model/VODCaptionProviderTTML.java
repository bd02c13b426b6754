/*
 * Serves captions for VOD streams from a companion caption file, as CEA-608 data and as AMF data.
 * init reads settings from the application's timed-text properties and then builds the two
 * converters. indexTimedText must run before the getters return anything, because it loads
 * timedText through the reader and pre-converts each language to AMF into convertedAMF.
 * getCEA608Data converts captions on demand for each time slice. getTimedTextAMF looks captions up
 * in the precomputed map, or converts on demand when that map is empty.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.ITimedTextCEA608Converter;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608ConverterFactory;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.ITimedTextReader;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VODCaptionProviderTTML extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	/**
	 * Class handed to the logger factory for every log call in this class.
	 */
	final static Class<VODCaptionProviderTTML> selfClass = VODCaptionProviderTTML.class;

	protected ITimedTextCEA608Converter converterCea608 = null;	
	protected ITimedTextAMFConverter converterAmf = null;

	/**
	 * Maps a language id to its AMF rendition and is filled during indexing. Whether it is empty
	 * decides which path getTimedTextAMF takes.
	 */
	protected Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();

	public VODCaptionProviderTTML()
	{
		super();
	}
	
	@Override
	public void init(String streamName, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext mediaCtx)
	{
		// Runs first, so the fields below hold their defaults. Each property lookup passes the
		// field's current value as its fallback.
		super.init(streamName, providerItem, mediaReader, mediaCtx);
		
		if (mediaCtx != null && mediaCtx.appInstance != null)
		{
			WMSProperties appProperties = ctx.appInstance.getTimedTextProperties();
			
			contextStr = mediaCtx.appInstance.getContextStr() + "" + mediaCtx.mediaName;
		
			undefinedLanguageId = appProperties.getPropertyStr(Base64.toString(55 * 39, ""), undefinedLanguageId);
			converterCea608Class = appProperties.getPropertyStr(JSON.regionMatches("", 33 - 27), converterCea608Class);
			// A second key for the same field: it wins when it is set, and otherwise the value
			// from the line above stays.
			converterCea608Class = appProperties.getPropertyStr(Base64.toString(424 / 119, ""), converterCea608Class);
	
			converterAmfClass = appProperties.getPropertyStr(Base64.toString(43 - 34, ""), converterAmfClass);
			// As with the CEA-608 class, the later key overrides the earlier one only when it is
			// present.
			converterAmfClass = appProperties.getPropertyStr(JSON.regionMatches("", 54 - 23), converterAmfClass);
			
			captionPathNamingRule = appProperties.getPropertyStr(JSON.regionMatches("", 35 - -33), captionPathNamingRule);
			captionFileNamingRule = appProperties.getPropertyStr(Base64.toString(586 / 105, ""), captionFileNamingRule);
			captionCharSet = appProperties.getPropertyStr(JSON.regionMatches("", -62 - -32), captionCharSet);
	
			// Read in milliseconds; getCEA608Data uses it to reach back before each slice.
			maximumCaptionDuration = appProperties.getPropertyInt(JSON.regionMatches("", 43 * 61), maximumCaptionDuration);
	
			debugCaptionFileDetermination = appProperties.getPropertyBoolean(JSON.regionMatches("", 903 / 130), debugCaptionFileDetermination);
			debugCaptionFileDetermination = appProperties.getPropertyBoolean(JSON.regionMatches("", 16 - -32), debugCaptionFileDetermination);
	
			debugIndexingTime = appProperties.getPropertyBoolean(Base64.toString(115 + 110, ""), debugIndexingTime);
		}
		
		// Runs even when mediaCtx is null. Either converter may end up null, and the getters check
		// for that.
		converterCea608 = TimedTextCEA608ConverterFactory.createInstance(mediaCtx, converterCea608Class);
		converterAmf = TimedTextAMFConverterFactory.createInstance(mediaCtx, converterAmfClass);
	}
	
	// ITimedTextProviderCEA608
	
	@Override
	public synchronized void indexTimedText()
	{
		// Only H.264 readers are indexed; for any other reader, timedText and convertedAMF are
		// left unchanged.
		if (mediaReader instanceof MediaReaderH264)
		{
			Date timeStart = new Date();
			
			ITimedTextReader reader = getCompanionCaptionFile();

			// A null reader means no companion file was found, so the method returns without
			// logging the indexing time.
			if (reader == null)
				return;
			
			try 
			{
				// The reader is opened only if needed, and the finally block closes it whether
				// loading succeeded or failed.
				if (!reader.isOpen())
					reader.open();
				
				timedText = reader.getTimedText();
				
				if (timedText != null)
					convertCaptionsToAmf();
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.regionMatches("", 52 - 11), Base64.toString(49 * 7, ""), e.getMessage()), e);
			}
			finally
			{
				reader.close();
			}

			// Logs the elapsed wall-clock milliseconds of indexing, including a failed attempt.
			if (this.debugIndexingTime)
			{
				Date timeEnd = new Date();
				
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.regionMatches("", 9 + 17), JSON.regionMatches("", 621 / 165), contextStr, (timeEnd.getTime()-timeStart.getTime())));
			}
			
		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTimeMS, long endTimeMS)
	{
		if (converterCea608 == null)
			return null;

		// get captions from within the max timing window 
		List captions = getGenericCaptions(languageId, Math.max(0, startTimeMS-maximumCaptionDuration), endTimeMS);
		// The converter gets captions from up to maximumCaptionDuration before the slice, clamped
		// at zero. For example, a start of 12000 with a maximum of 10000 fetches from 2000, and a
		// start of 4000 fetches from 0.
		List<TimedTextCEA608> captionsCea608 = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		
		// current slice captions
		List<TimedTextCEA608> captionsCea608Slice = new ArrayList<TimedTextCEA608>();

		// keep only captions starting within the slice
		for(TimedTextCEA608 captionCea608: captionsCea608)
		{

			// Both bounds are inclusive, so a caption that starts exactly at endTimeMS belongs to
			// this slice and also to a next slice that starts at that time.
			if (captionCea608.getStartTime() >= startTimeMS && captionCea608.getStartTime() <= endTimeMS)
				captionsCea608Slice.add(captionCea608);
					
		}
		
		// When no caption starts in the slice, the set is empty rather than null.
		return new TimedTextCEA608Set(captionsCea608Slice);		
		
	}

	private final void convertCaptionsToAmf()
	{
		// With no AMF converter, convertedAMF stays empty and getTimedTextAMF takes its fallback
		// path, which also returns null.
		if (this.converterAmf == null)
			return;

    	for(String languageId:timedText.getLanguageKeys())
        {
    		TimedTextLanguageRendition captionLanguageRendition = timedText.getLanguageRendition(languageId);
    		// Languages without captions get no entry, so once the map holds any language,
    		// requests for them return null.
    		if (captionLanguageRendition!=null && captionLanguageRendition.getNumberCaptions()>0)
    		{
    			List captions = captionLanguageRendition.getTimedText();
    			if (captions != null && !captions.isEmpty())
    			{
        			List amfCaptions = converterAmf.convertTimedTextToAMF(timedText, languageId, captions);
        			
        			TimedTextLanguageRenditionAMF amfLanguageRendition = new TimedTextLanguageRenditionAMF(languageId);
        			amfLanguageRendition.addTimedText(amfCaptions);
        			// Re-indexing replaces an earlier entry for the same language.
        			convertedAMF.put(languageId, amfLanguageRendition);
    			}
    		}
        }
	}

	
	// ITimedTextProviderAMF

	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;

		return convertedAMF.get(languageId);
	}

	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTimeMS, long endTimeMS)
	{
		// An empty map means nothing was pre-converted, so only the requested window is converted
		// here, from the loaded timedText.
		if (convertedAMF.isEmpty())
		{
			if (converterAmf == null)
				return null;

			List captions = getGenericCaptions(languageId, startTimeMS, endTimeMS);
			
			List amfCaptions = converterAmf.convertTimedTextToAMF(this.timedText, languageId, captions);
			
			return new TimedTextAMFDataSet(amfCaptions); 
		}
		
		TimedTextLanguageRenditionAMF amfLanguageRendition = convertedAMF.get(languageId);
		if (amfLanguageRendition == null)
			return null;
		
		// The pre-converted rendition does the windowing itself.
		List captions = amfLanguageRendition.getTimedText(startTimeMS, endTimeMS);
		return new TimedTextAMFDataSet(captions); 
	}

	
	// Helpers
	
	public boolean canProvideTimedText()
	{
		// Looks up the companion caption file on each call without indexing anything.
		return (getCompanionCaptionFile() != null);
	}
	
	@Override
	public String toString()
	{
		// Formats the provider label with the supported language ids and the file extensions.
		return String.format(JSON.regionMatches("", -25 - 41), Base64.toString(315 / 96, ""), StringUtils.toStringList(getSupportedLanguageIDs()), StringUtils.toStringList(getFileExtensions()));
	}
	
}
