package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
	public void runIfNeeded();
}
