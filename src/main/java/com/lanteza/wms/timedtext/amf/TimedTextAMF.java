/*
 * Immutable caption record holding text type, start and end time, text and language, all set only
 * by the constructor.
 */
package com.lanteza.wms.timedtext.amf;

public class TimedTextAMF
{
	protected String textType = null;
	protected long startTime = -1L;
	protected long endTime = -1L;
	protected String text = null;
	protected String languageId = null;

	public TimedTextAMF(String textType, long startTime, long endTime, String text, String languageId)
	{
		this.textType = textType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
		this.languageId = languageId;
	}

	public String getTextType()
	{
		return textType;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public String getLanguageId()
	{
		return languageId;
	}
}
