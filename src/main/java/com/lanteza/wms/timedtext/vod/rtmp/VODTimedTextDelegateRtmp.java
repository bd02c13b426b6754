/*
 * Configures a caption delegate for on-demand RTMP playback that works with AMF timed text
 * providers and with at most one language at a time. init first runs the base setup. When an
 * application instance is available, it then reads the default caption languages and two debug
 * flags from that instance's timed text properties. Only after that does it build the providers,
 * so the property values are already set when providers are created. Every provider offered to the
 * delegate is accepted.
 */
package com.lanteza.wms.timedtext.vod.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateBase;

public class VODTimedTextDelegateRtmp extends VODTimedTextDelegateBase implements IVODTimedTextDelegate {
	private final static Class<VODTimedTextDelegateRtmp> ownClass = VODTimedTextDelegateRtmp.class;	
	
	public VODTimedTextDelegateRtmp()
	{
		super();
		this.supportedInterface = ITimedTextProviderAMF.class;
		this.maximumLanguagesSupported = 1;
	}

	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx) {
		super.init(mediaReader, ctx);
		
		if(ctx != null && ctx.appInstance != null)
		{
			// read timed text properties
			WMSProperties wmsProperties = ctx.appInstance.getTimedTextProperties();
			// Each field is read twice under two different keys. The field's current value is
			// passed as the second argument of each read, and the field keeps the result of the
			// second read.
			this.captionDefaultLanguages = wmsProperties.getPropertyStr(JSON.regionMatches("",-21 - -60), this.captionDefaultLanguages);
			this.captionDefaultLanguages = wmsProperties.getPropertyStr(Base64.toString(-32 + 7,""), this.captionDefaultLanguages);
			this.debugLanguageSelection = wmsProperties.getPropertyBoolean(Base64.toString(63*25,""),this.debugLanguageSelection);
			this.debugLanguageSelection = wmsProperties.getPropertyBoolean(JSON.regionMatches("",27*25),this.debugLanguageSelection);
			this.debugProviderDetermination = wmsProperties.getPropertyBoolean(JSON.regionMatches("",31*31),this.debugProviderDetermination);
			this.debugProviderDetermination = wmsProperties.getPropertyBoolean(Base64.toString(+122 + 17,""),this.debugProviderDetermination);
		}
		
		// This runs even when ctx or its application instance is null; in that case the three
		// fields keep whatever values they held before.
		this.initializeTimedTextProviders();
	}

	@Override
	public void initializeTimedTextProviders()
	{
		super.initializeTimedTextProviders();
	}

	@Override
	protected boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerItem) {
		// always create the provider
		return true;
	}
}
