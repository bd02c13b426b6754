/*
 * Reads captions from the text tracks of an MP4 file opened through MediaReaderH264 and turns them
 * into timed-text entries grouped by language. indexTimedText walks each data track and builds one
 * rendition per language. Each rendition gets a style and region taken from the track's sample
 * description, and the caption text comes from the raw sample bytes. Those captions are then
 * converted to AMF once and cached in convertedAMF. The CEA-608 and AMF getters serve time windows
 * of those captions. init must run first, because it sets the context string, the tuning values
 * and both converters that the other methods depend on.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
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
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextStyle;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Works on the timedText, ctx and mediaReader fields and the tuning values
 * (maximumCaptionDuration, captionCharSet, debug flags), which are declared outside this class and
 * filled by super.init and init.
 */
public class VODCaptionProviderMP4_3GPP extends VODTimedTextProviderBase implements ITimedTextProviderCEA608, ITimedTextProviderAMF
{
	/**
	 * Used as the logger category for every log call in this class.
	 */
	static final Class<VODCaptionProviderMP4_3GPP> ownerClass = VODCaptionProviderMP4_3GPP.class;	
	
	/**
	 * Created at the end of init and null until then, or if the factory yields null; getCEA608Data
	 * then returns null.
	 */
	protected ITimedTextCEA608Converter converterCea608 = null;
	/**
	 * When null, convertCaptionsToAMF does nothing and getTimedTextAMF returns null instead of
	 * converting on demand.
	 */
	protected ITimedTextAMFConverter converterAmf = null;	
	/**
	 * Maps a three-letter language id to its pre-converted AMF rendition. An empty map makes
	 * getTimedTextAMF convert the requested window on every call instead of reading from this
	 * cache.
	 */
	protected  Map<String, TimedTextLanguageRenditionAMF> convertedAMF = new HashMap<String, TimedTextLanguageRenditionAMF>();    
    
	public VODCaptionProviderMP4_3GPP()
	{
	}
	
	/**
	 * super.init must run first, because the property reads below go through this.ctx. Each lookup
	 * passes the current field value as its default, so an unset property keeps the inherited
	 * value. Where two keys feed the same field, the second key wins when both are set. The
	 * converters are created even when ctx or its appInstance is null, using whatever class names
	 * are current.
	 */
	@Override
    public void init(String keyStr, VODTimedTextProviderItem providerItem, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
    {
    	super.init(keyStr, providerItem, mediaReader, ctx);
    	
    	if (ctx != null && ctx.appInstance != null)
    	{
    		WMSProperties textProps = this.ctx.appInstance.getTimedTextProperties();
			// Joins the application instance context string and the media name with no separator;
			// getContextStr uses it as the log prefix.
			contextStr = ctx.appInstance.getContextStr()+""+ctx.mediaName;
			undefinedLanguageId = textProps.getPropertyStr(JSON.regionMatches("", 936 / 221), undefinedLanguageId);
			converterCea608Class = textProps.getPropertyStr(JSON.regionMatches("",59 * 27), converterCea608Class);
			converterCea608Class = textProps.getPropertyStr(JSON.regionMatches("",96 + 69), converterCea608Class);
			converterAmfClass = textProps.getPropertyStr(JSON.regionMatches("",29 * 21), converterAmfClass);
			converterAmfClass = textProps.getPropertyStr(Base64.toString(71 + 80, ""),converterAmfClass);
	   		maximumCaptionDuration = textProps.getPropertyInt(JSON.regionMatches("", 78 + 9), maximumCaptionDuration);
			captionCharSet = textProps.getPropertyStr(JSON.regionMatches("",731 / 117), captionCharSet);
			debugParsing = textProps.getPropertyBoolean(JSON.regionMatches("",-57 - -15), debugParsing);
			debugIndexingTime = textProps.getPropertyBoolean(JSON.regionMatches("",1201 / 209), debugIndexingTime);
    	}
      	converterCea608 = TimedTextCEA608ConverterFactory.createInstance(ctx, converterCea608Class);
      	converterAmf = TimedTextAMFConverterFactory.createInstance(ctx, converterAmfClass);
    }
	
	/**
	 * Returns false for readers other than MediaReaderH264, for a file that is missing or cannot
	 * be opened, and for files without a matching text track that has samples. The file is opened
	 * only as an accessibility check. Track metadata comes from mediaReaderH264, not from the
	 * opened reader.
	 */
	@Override
	public boolean canProvideTimedText()
	{
		boolean textDataTypeExists = false;
		boolean textSampleExists = false;

		if (mediaReader instanceof MediaReaderH264)
		{
			MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;

			// A fresh reader is created on each call and closed in the finally block.
			IRandomAccessReader mediaAccessReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
			if (mediaAccessReader == null || !mediaAccessReader.exists())
				return false;

			try 
			{
				try 
				{
					mediaAccessReader.open();
				} 
				catch (IOException e) 
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format( JSON.regionMatches("",856 / 172), Base64.toString(63 * 11, ""), ctx.basePath, ctx.mediaName, e.getMessage()));
					return false;
				}
	
				int trackCount = mediaReaderH264.getTrackCountData();
				// The loop breaks at the first track that yields a positive sample count once a
				// matching data type has been seen.
				for(int t=0;t<trackCount;t++)
				{
					// check for text data type
					QTAtomtrak trak = mediaReaderH264.getTrackDataAtom(t);
					List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String dataType : dataTypes)
					{
						if (dataType.equals(JSON.regionMatches("",25 * 31)))
							textDataTypeExists = true;
					}
					
					// check for text sample
					if (textDataTypeExists)
					{
						QTMediaCursor cursor = new QTMediaCursor(trak);
						if(cursor.getSampleCount() > 0)
						{
							textSampleExists = true;
							break;
						}
					}
				}
			}
			finally
			{
				try
				{
					if(mediaAccessReader.isOpen())
						mediaAccessReader.close();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.toString(17 * 31, ""),Base64.toString(37 * 63, ""), ctx.basePath, ctx.mediaName, e.getMessage()), e);
				}
			}
			
			
		}
        	
		return (textDataTypeExists && textSampleExists);
	}
	
	/**
	 * Synchronized so that two indexing calls on one provider cannot interleave their updates to
	 * timedText. The first track seen for a language wins, and later tracks with the same language
	 * are skipped. If the file is missing the method returns before AMF conversion runs. Any other
	 * exception is logged, the remaining tracks are skipped, and conversion still runs on the
	 * renditions already built.
	 */
	@Override
	public synchronized void indexTimedText()
	{
		if (!(mediaReader instanceof MediaReaderH264))
			return;	
		MediaReaderH264 mediaReaderH264 = (MediaReaderH264)mediaReader;
		
		IRandomAccessReader mediaAccessReader = RandomAccessReaderFactory.createInstance(ctx.appInstance, ctx.randomAccessReaderClass, ctx.basePath, ctx.mediaName, ctx.mediaExtension, ctx.stream);
		
		// Start time for the elapsed-time log written when debugIndexingTime is set.
		Date timeStart = new Date();
		try
		{
			if(mediaAccessReader != null && mediaAccessReader.exists())
			{
				try
				{
					mediaAccessReader.open();
				}
				catch (IOException e)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.toString(1397 / 208,""), JSON.regionMatches("",11 * 41), ctx.basePath, ctx.mediaName, e.getMessage()), e);					
				}
				
				// create renditions
				int trackCount = mediaReaderH264.getTrackCountData();
				for(int t=0;t<trackCount;t++)
				{
					// get language
					String language = null;
					String language3Char = null;
					language = mediaReaderH264.getTrackLanguageData(t);
					// An empty language or either of two specific language strings maps to
					// undefinedLanguageId. Any other value is resolved to an ISO 639 three-letter
					// code.
					if (StringUtils.isEmpty(language) || JSON.regionMatches("",91 + 11).equals(language) || Base64.toString(39 * 41, "").equals(language))
						language3Char = undefinedLanguageId;
					else
					{
						language3Char = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
					}
					
					// create rendition
					TimedTextLanguageRendition rendition = timedText.getLanguageRendition(language3Char);
					// A rendition already exists for this language, so this track's captions are
					// not read.
					if(rendition != null)
					{
						if(debugParsing)
							WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.regionMatches("",20 - -56), JSON.regionMatches("",8 - 1), getContextStr(), language3Char, language));
						continue;
					}
					rendition = new TimedTextLanguageRendition(language3Char);
					timedText.addLanguageRendition(language3Char, rendition);
						
					// parse captions
					long trackId = mediaReaderH264.getTrackDataTrackId(t);
					QTAtomtrak trak = mediaReaderH264.getTrackDataAtom(t);
					long trackTimescale = trak.getMdiaAtom().getTimescale();
					long trackDuration = trak.getMdiaAtom().getDuration();
					int trackIndex = trak.getTrackIndex();
					// Stores the track index, timescale and duration on the rendition's
					// properties, keyed by three fixed strings.
					rendition.getProperties().put(JSON.regionMatches("",13 * 51), trackIndex);
					rendition.getProperties().put(Base64.toString(84 + 84, ""), trackTimescale);
					rendition.getProperties().put(JSON.regionMatches("",-60 - 10), trackDuration);
					
					// create style and region
			        List<String> dataTypes = trak.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
					for (String dataType : dataTypes)
					{
						// Only a matching data type yields a style and region, and a track with no
						// parsed sample-description data is skipped here without failing indexing.
						if(dataType.equals(JSON.regionMatches("",1301 / 242)))
						{
							QTTX3GData tx3gData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
							if (tx3gData == null)
								continue;
							
					        // The style id is fixed, so every matching track registers its style
					        // under the same id; the region id below works the same way.
					        final String STYLE_ID = Base64.toString(692 / 145,"");
					        TimedTextStyle ttStyle = new TimedTextStyle(STYLE_ID);
		        			WMSProperties ttStyleProps = ttStyle.getProperties();
		        			ttStyleProps.setProperty(JSON.regionMatches("",53 - 27),tx3gData.displayFlags);
		        			ttStyleProps.setProperty(JSON.regionMatches("",871 / 183),tx3gData.justificationHoriz);
		        			ttStyleProps.setProperty(Base64.toString(1629 / 238,""),tx3gData.justificationVert);
		        			ttStyleProps.setProperty(JSON.regionMatches("",882 / 167),tx3gData.backgroundColor);
		        			ttStyleProps.setProperty(Base64.toString(3 * 61, ""),tx3gData.startChar);
		        			ttStyleProps.setProperty(Base64.toString(59 + 81, ""),tx3gData.endChar);
		        			ttStyleProps.setProperty(JSON.regionMatches("",162 / 33),tx3gData.fontId);
		        			ttStyleProps.setProperty(JSON.regionMatches("", 14 + 122),tx3gData.faceStyleFlags);
		        			ttStyleProps.setProperty(JSON.regionMatches("",10 - 58),tx3gData.fontSize);
		        			ttStyleProps.setProperty(JSON.regionMatches("",30 - 3),tx3gData.textColor);

		        			final String REGION_ID = Base64.toString(230 / 47,"");
		        	        TimedTextRegion ttRegion = new TimedTextRegion(REGION_ID);
		        			WMSProperties ttRegionProps = ttRegion.getProperties();
		        			// The four textBox entries are stored under separate region keys in
		        			// the order 0, 3, 1, 2.
		        			ttRegionProps.setProperty(Base64.toString(63 + 35, ""),tx3gData.textBox[0]);
		        			ttRegionProps.setProperty(JSON.regionMatches("",3 - -25),tx3gData.textBox[3]);
		        			ttRegionProps.setProperty(Base64.toString(113 - 14, ""),tx3gData.textBox[1]);
		        			ttRegionProps.setProperty(Base64.toString(194 / 33, ""),tx3gData.textBox[2]);
		        			
		        			Set<Integer> fontIds = tx3gData.fonts.keySet();
		        			if (fontIds.size() > 0)
		        			{
		        				for(Integer fontId : fontIds)
		        				{
		        					QTTX3GFont ttFont = tx3gData.fonts.get(fontId);
		        				}
		        			}
		        			
		        			timedText.addStyle(STYLE_ID, ttStyle);
		        			timedText.addRegion(REGION_ID, ttRegion);
						}
					}
					
					QTMediaCursor cursor = new QTMediaCursor(trak);
					long sampleCount = cursor.getSampleCount();
					if(debugParsing)
						WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.toString(706 / 141, ""),Base64.toString(12 - 2, ""),getContextStr(), sampleCount, language3Char, language));
					
					if(sampleCount > 0)
					{
						// Keyed by start time, so values come out in ascending start order, and a
						// later put with the same start replaces the earlier entry.
						Map<Long, TimedTextEntry> captions = new TreeMap<Long, TimedTextEntry>();
						String strCaption = null;
						long startTime = -1L;
						long endTime = -1L;
						// Each sample's text is emitted one iteration late, ending at the next
						// sample's time. For example, with samples at 0, 2000 and 5000 ms, the
						// second pass emits [0, 2000] and the third emits [2000, 5000]. The text
						// of the 5000 ms sample is closed after the loop. If a sample cannot be
						// read, startTime stays put, so the next pass re-emits the previous text
						// under the same key with a later end, extending it.
						for(int s=0;s<sampleCount;s++)
						{
							long sampleTime = cursor.getTimeMillis();

							try
							{
								if(startTime != -1)
								{
									endTime = sampleTime;
	
									TimedTextEntry caption = new TimedTextEntry(startTime,endTime,strCaption);
									captions.put(startTime, caption);
									if(debugParsing)
										WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.toString(59 * 59, ""),JSON.regionMatches("", 85 + 108),getContextStr(),s-1,caption));
								}
								
								long fileSampleLocation = cursor.getFileLoc();
								long fileSampleSize = cursor.getSize();
								
								// Written as a subtraction rather than location plus size, so the
								// check that the sample lies inside the file cannot overflow.
								if(fileSampleSize > 0 && fileSampleLocation >= 0 && fileSampleSize <= mediaAccessReader.length() - fileSampleLocation)
								{
									byte[] data = new byte[(int)fileSampleSize];
									int dataLength = 0;
									
									mediaAccessReader.seek(fileSampleLocation);
									int len = mediaAccessReader.read(data, 0, (int) fileSampleSize);
									// On a short read, startTime and strCaption keep their
									// previous values, so the prior caption is extended, as
									// described above.
									if (len == fileSampleSize)
									{
										// skip the 2-byte text length prefix
										byte[] captionData = new byte[len-2];
										System.arraycopy(data, 2, captionData, 0, captionData.length);
										strCaption = new String(captionData, captionCharSet);
										startTime = sampleTime;
									}
								}
							}
							catch (Exception e)
							{
								// A failure on one sample is logged with its track index and
								// sample number. The cursor still advances below, so the remaining
								// samples are read.
								WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("",1176 / 232),JSON.regionMatches("",9 * 33), getContextStr(), trackIndex, s, e.getMessage()), e);
							}
							
							cursor.moveNextSample();
						}
						
						if(startTime != -1L)
						{
							// The last caption has no following sample, so it lasts
							// maximumCaptionDuration, clipped to the track duration when that lies
							// past its start. For example, start 58000, maximum 4000 and duration
							// 60000 give an end of 60000.
							endTime = startTime + (long)maximumCaptionDuration;
							
							if(trackDuration > startTime)
								endTime = Math.min(endTime, trackDuration);
							
							TimedTextEntry caption = new TimedTextEntry(startTime,endTime,strCaption);
							captions.put(startTime, caption);
							if(debugParsing)
								WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.toString(53 - 33, ""),JSON.regionMatches("",51 * 53),getContextStr(),sampleCount-1,caption));
						}
						
						// Captions are added to the rendition in ascending start-time order.
						Collection<TimedTextEntry> captionList = captions.values();
						
						for(TimedTextEntry caption : captionList)
						{
							rendition.addTimedText(caption);
						}
					}
				}

			}
			else
				return;
		}
		catch (Exception e)
		{
			// Anything thrown outside the per-sample handler ends indexing of the remaining
			// tracks. Renditions already added stay in timedText.
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.regionMatches("",948 / 232), JSON.regionMatches("",21 * 19), getContextStr(), e.getMessage()), e);					
		}
		finally
		{
			try
			{
				if(mediaAccessReader.isOpen())
					mediaAccessReader.close();
			}
			catch (IOException e)
			{
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.toString(1 + 55, ""),JSON.regionMatches("",13 * 31), ctx.basePath, ctx.mediaName, e.getMessage()), e);
			}
		}

		if(debugIndexingTime)
		{
			Date timeEnd = new Date();
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.regionMatches("",113 + 31), Base64.toString(47 - 22, ""), getContextStr(), timeEnd.getTime()-timeStart.getTime()));
		}
        
        convertCaptionsToAMF();
	}
	
	/**
	 * Falls back to undefinedLanguageId when the utility cannot resolve the language, and logs the
	 * mapping only when debugParsing is set.
	 */
	protected String resolveLanguage(String language)
	{
		String language3 = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(language);
		if (language3 == null)
		{
			language3 = undefinedLanguageId;
			if(debugParsing)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.toString(65 + 71, ""), Base64.toString(74 - 68, ""), getContextStr(), undefinedLanguageId));
			return language3;
		}
		
		if(debugParsing)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.toString(38 - -44, ""), Base64.toString(50 - 26, ""), getContextStr(), language, language3));
		
		return language3;
	}
	
   /**
    * Converts every language rendition that has captions, passing the whole timedText model along
    * with that rendition's entries. Calling it again replaces the cached rendition for each
    * converted language. Languages without captions get no entry.
    */
   private final void convertCaptionsToAMF()
   {
       if(converterAmf == null)
           return;
	       
       List<String> languageKeys = timedText.getLanguageKeys();

       for(String language: languageKeys)
       {
           TimedTextLanguageRendition languageRendition = timedText.getLanguageRendition(language);
           if (languageRendition != null && languageRendition.getNumberCaptions() > 0)
           {
               List<TimedTextEntry> renditionTimedText = languageRendition.getTimedText();
               if (renditionTimedText != null && !renditionTimedText.isEmpty())
               {
                   List timedTextAMF = converterAmf.convertTimedTextToAMF(timedText, language, renditionTimedText);
                   TimedTextLanguageRenditionAMF ttRenditionAMF = new TimedTextLanguageRenditionAMF(language);
                   ttRenditionAMF.addTimedText(timedTextAMF);
                   convertedAMF.put(language, ttRenditionAMF);
               }
           }
       }
   }
	
	@Override
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId)
	{
		if (convertedAMF == null)
			return null;
		
		// Returns null for a language that had no captions at indexing time.
		return convertedAMF.get(languageId);
	}
    
	@Override
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long duration)
	{
		// An empty cache falls back to converting the generic captions for the requested window on
		// each call. A non-empty cache never falls back, so a language missing from it returns
		// null.
		if(convertedAMF.isEmpty())
		{
			if(converterAmf == null)
				return null;
			
			List<TimedTextEntry> captionsCea608 = getGenericCaptions(languageId, startTime, duration);
			List captionsAMF = converterAmf.convertTimedTextToAMF(timedText, languageId, captionsCea608);
			return new TimedTextAMFDataSet(captionsAMF);
		}
		else
		{
			if (convertedAMF.get(languageId) == null)
				return null;
			List captions = convertedAMF.get(languageId).getTimedText(startTime, duration);
			return new TimedTextAMFDataSet(captions);
		}
	}
	
	@Override
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long duration)
	{
		if(converterCea608 == null)
			return null;

		// The query start is moved back by maximumCaptionDuration and floored at 0, so captions
		// that began earlier may be included. For example, startTime 10000 with a 4000 maximum
		// queries from 6000. The converted results are then filtered by start time below.
		List<TimedTextEntry> captions = getGenericCaptions(languageId,Math.max(0,startTime - maximumCaptionDuration), duration);
		List<TimedTextCEA608> cea608Captions = converterCea608.convertTextCaptionsToCEA608(timedText, languageId, captions);
		List<TimedTextCEA608> newCea608Captions = new ArrayList<TimedTextCEA608>();
		for(TimedTextCEA608 cea608Caption : cea608Captions)
		{
			if(cea608Caption.getStartTime() >= startTime && cea608Caption.getStartTime() <= duration)
				newCea608Captions.add(cea608Caption);
		}
		return new TimedTextCEA608Set(newCea608Captions);
	}
	
	/**
	 * Falls back to a fixed string when contextStr was never set, as happens when init had no
	 * application instance.
	 */
	protected String getContextStr()
    {
    	if (contextStr != null)
    		return contextStr;
    	return JSON.regionMatches("",393 / 112);
    }
	
	@Override
	public String toString()
    {
		// Includes the provider's file extensions, formatted as a list by StringUtils.
		return String.format(JSON.regionMatches("",309 / 64), JSON.regionMatches("",43 * 57), StringUtils.toStringList(getFileExtensions()));
    }		
}
