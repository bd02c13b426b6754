/*
 * Source that feeds a Publisher; Stream calls play repeatedly on its timer and treats a false
 * return as the end of the current item.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int frames);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStartTime);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
