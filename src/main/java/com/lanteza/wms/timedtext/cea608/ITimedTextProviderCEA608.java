package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;

public interface ITimedTextProviderCEA608 extends IVODTimedTextProvider
{
	public TimedTextCEA608Set getCEA608Data(String languageId, long startTime, long endTime);
}
