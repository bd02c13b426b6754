package com.lanteza.wms.module;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.live.LiveStreamTest;
import com.lanteza.wms.stream.publish.Publisher;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	@Test
	public void recordingIsKeptWhenTheCopyFails() throws Exception
	{
		IApplicationInstance appInstance = LiveStreamTest.startAppInstance("h4-mover");
		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("cam");

		File dir = new File(System.getProperty("java.io.tmpdir"), "h4-mover");
		dir.mkdirs();
		File source = new File(dir, "cam.mp4");
		FileOutputStream out = new FileOutputStream(source);
		out.write(new byte[]{1, 2, 3});
		out.close();
		// a folder with a file in it stands where the copy should go, so the copy cannot be written
		File target = new File(dir, "moved");
		new File(target, "other").mkdirs();

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPathPattern = target.getPath();
		mover.fileExtension = ".mp4";
		mover.versionExistingFiles = false;
		mover.deleteSourceFile = true;
		mover.onWriteComplete(publisher.getStream(), source);

		assertTrue(source.exists());
	}
}
