package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int id, TranscoderVideoOverlayFrame frame);
	public void clearOverlay(int id);
}
