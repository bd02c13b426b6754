/*
 * Contract for writing a stream's packets. MediaWriterFactory sets the item and the parent stream
 * first; writePackets then takes seven lists plus flags for a new write and the last pass.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
	public void writePackets(List list1, List list2, List list3, List list4, List list5, List list6, List list7, boolean newWrite, boolean lastPass);
	public long getDuration();
	public void putMetaData(String name, AMFData data);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
}
