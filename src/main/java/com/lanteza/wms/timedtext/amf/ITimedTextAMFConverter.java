/*
 * Turns the timed text entries of one language into TimedTextAMF items;
 * TimedTextAMFConverterFactory calls init with the reader context right after creating the
 * converter, before any conversion.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface ITimedTextAMFConverter
{
	public void init(TimedTextMediaReaderContext ctx);
	public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation timedText, String languageId, List<TimedTextEntry> timedTextEntries);
}
