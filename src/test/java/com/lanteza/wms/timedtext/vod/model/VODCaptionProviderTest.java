package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

import org.junit.Test;

public class VODCaptionProviderTest
{
	@Test
	public void ttmlAMFForALanguageWithoutConvertedCaptionsIsNone()
	{
		VODCaptionProviderTTML provider = new VODCaptionProviderTTML();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertNull(provider.getTimedTextAMF("fra", 0, 1000));
	}

	@Test
	public void mp4AMFForALanguageWithoutConvertedCaptionsIsNone()
	{
		VODCaptionProviderMP4_3GPP provider = new VODCaptionProviderMP4_3GPP();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		assertNull(provider.getTimedTextAMF("fra", 0, 1000));
	}

	public static class ProviderFailingInit extends VODCaptionProviderTTML
	{
		public void init(String name, VODTimedTextProviderItem item, IMediaReader mediaReader, TimedTextMediaReaderContext ctx)
		{
			throw new IllegalStateException();
		}
	}

	@Test
	public void factoryGivesNoProviderWhoseInitFailed()
	{
		VODTimedTextProviderItem item = new VODTimedTextProviderItem("ttml", "file", ProviderFailingInit.class.getName());
		assertNull(VODTimedTextProviderFactory.createInstance(null, null, item));
	}
}
