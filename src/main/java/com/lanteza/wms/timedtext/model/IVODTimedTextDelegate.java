package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.Map;

public interface IVODTimedTextDelegate
{
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public void initializeTimedTextProviders();
	public void indexTimedText();
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest request, Class<?> providerWantedClass);
}
