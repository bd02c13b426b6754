package com.lanteza.wms.timedtext.cea608;

public class TimedTextCEA608
{
	protected long startTime = -1L;
	protected long endTime = -1L;
	public short[] ccCommands = null;

	public TimedTextCEA608(long startTime, long endTime, short[] ccCommands)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.ccCommands = ccCommands;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public short[] getCEA608Commands()
	{
		return ccCommands;
	}
}
