package com.lanteza.wms.transcoder.model;

import java.util.Map;

public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int imageId, TranscoderVideoOverlayFrame frame);
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
