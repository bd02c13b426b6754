package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;

import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class TranscoderStreamUtilsTest
{
	@Test
	public void overlayWithoutAlignmentIsAdded() throws Exception
	{
		Element overlay = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestination().addVideo();

		TranscoderStreamUtils.loadConfigOverlay(overlay, video, video, new HashSet<Integer>());
		assertNotNull(video.getOverlayImages());
		assertTrue(video.isOverlayAvailable());
	}
}
