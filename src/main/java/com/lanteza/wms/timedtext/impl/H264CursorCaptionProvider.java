/*
 * Runs an H264Cursor whose data track comes from an ITimedTextProviderAMF caption source rather
 * than from a movie track. When a provider is given, the data cursor is a
 * QTDataCursorCaptionProvider for one language. dataDataToAMF then turns the caption starting at a
 * data sample's time into a serialized AMF list: the text type, followed by an object holding
 * text, track index and language id. Without a provider the ordinary data cursor is set up.
 */
package com.lanteza.wms.timedtext.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.IQTDataDataToAMF;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

import java.util.TreeMap;

public class H264CursorCaptionProvider extends H264Cursor implements IQTDataDataToAMF
{
	private String languageName = "";
	private ITimedTextProviderAMF provider;
	/**
	 * -1 means not yet looked up; getTrackIndex fills it once.
	 */
	private int trackIndex = -1;

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String languageName, QTAtomtrak videoTrack, QTAtomtrak audioTrack)
	{
		super(videoTrack, audioTrack, null);
		this.languageName = languageName;
		this.provider = provider;
		// Called after the fields are assigned, because Java runs the super constructor first and
		// the caption cursor needs provider and languageName.
		initCursors();
	}

	public H264CursorCaptionProvider(ITimedTextProviderAMF provider, String languageName, QTAtomtrak videoTrack, QTAtomtrak audioTrack, int cursorType)
	{
		super(videoTrack, audioTrack, null, cursorType);
		this.languageName = languageName;
		this.provider = provider;
		initCursors();
	}

	private final void initCursors()
	{
		if (provider == null)
		{
			initDataCursor();
		}
		else
		{
			dCursor = new QTDataCursorCaptionProvider(this.languageName, provider);

			if (dCursor != null)
				dCursor.setCursorType(cursorType);

			if (dCursor == null)
				dAtEnd = true;
		}

		// Video and audio cursors are set up in both branches.
		initVideoCursor();
		initAudioCursor();
	}
	
	protected int getTrackIndex()
	{
		if (trackIndex == -1)
		{
			// 99 stays when the provider has no rendition for the language; the value is cached
			// either way, so the lookup runs once.
			trackIndex = 99;
			TimedTextLanguageRenditionAMF langaugeRendition = provider.getLanguageRenditionAMF(languageName);
			if (langaugeRendition != null)
				trackIndex = langaugeRendition.getTrackIndex();
		}
		return trackIndex;
	}
	
	/****************************************************************************************
	 IQTDataDataToAMF
	****************************************************************************************/

	@Override
	public byte [] dataDataToAMF(long gopID, QTAtomtrak trak, byte [] sampledata, int start, int sampleSize)
	{
		byte[] dataBytes = null;

		AMFDataList dataList = null;
		
		// gopID is used as the caption sample number. Start and end are equal, so the provider is
		// asked about a single instant.
		long startTime = dCursor.sampleToTimecode(gopID); 
		long endTime = startTime;

		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();
		
		TimedTextAMFDataSet captionDataSet = provider.getTimedTextAMF(languageName, startTime, endTime);
		if (captionDataSet != null)
		{
			timedTextMap.putAll(captionDataSet.getTimedTextMap());
			
			if (!timedTextMap.isEmpty())
			{
				// send the current timed text
				dataList = buildCaptionList(timedTextMap.get((Long)startTime), getTrackIndex());

				if (dataList != null)
					dataBytes = dataList.serialize(0);
			}
		}
		// Null when the provider returns no data set or an empty map.
		return dataBytes;
	}
	
	/**
	 * Builds a two-element list: the text type first, then an object with text, track index and
	 * language id.
	 */
	private final AMFDataList buildCaptionList(TimedTextAMF currentTimedText, int trackIndex)
	{
		AMFDataList dataList = new AMFDataList();
		AMFDataObj captionData = new AMFDataObj();

		dataList.add(new AMFDataItem(currentTimedText.getTextType()));
		dataList.add(captionData);
		
		captionData.put(JSON.regionMatches("",-115), new AMFDataItem(currentTimedText.getText()));
		
		captionData.put(JSON.regionMatches("",6), new AMFDataItem(trackIndex));
		
		captionData.put(JSON.regionMatches("",351), new AMFDataItem(currentTimedText.getLanguageId()));
		
		return dataList;
	}
}
