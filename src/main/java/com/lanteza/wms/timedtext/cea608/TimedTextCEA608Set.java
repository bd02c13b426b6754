package com.lanteza.wms.timedtext.cea608;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TimedTextCEA608Set
{
	protected TreeMap<Long, TimedTextCEA608> cea608TimedText = new TreeMap<Long, TimedTextCEA608>();

	public TimedTextCEA608Set(List<TimedTextCEA608> captions)
	{
		if (captions != null)
		{
			for (TimedTextCEA608 caption : captions)
			{
				if (caption != null)
					cea608TimedText.put(caption.getStartTime(), caption);
			}
		}
	}

	public Map<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return cea608TimedText;
	}
}
