package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

import java.util.List;

public interface IVODTimedTextProvider
{
	public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx);
	public String getName();
	public String getSourceType();
	public boolean canProvideTimedText();
	public void indexTimedText();
	public List<String> getSupportedLanguageIDs();
	public boolean supportsLanguage(String languageId);
	public boolean supportsInterface(Class<?> interfaceClass);
	public TimedTextLanguageRendition getLanguageRendition(String languageId);
}
