/*
 * Timed-text provider that also serves captions as AMF, either as a whole language rendition or as
 * a data set for a time range.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;

public interface ITimedTextProviderAMF extends IVODTimedTextProvider
{
	public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String languageId);
	public TimedTextAMFDataSet getTimedTextAMF(String languageId, long startTime, long endTime);
}
