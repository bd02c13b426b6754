/*
 * Copies each file that a media writer finishes to a location built from a configurable path
 * pattern, and can version or delete a file already there and delete the source afterwards.
 * onAppStart registers the module as a media writer listener and loads the four settings from the
 * application properties. onWriteComplete then applies those settings to every completed write.
 * With no output pattern configured, completed files are left where they are.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * Each setting keeps its initial value when its property is absent, because the current field
	 * value is passed as the default; a null pattern disables moving.
	 */
	String outputPathPattern = null;
	String fileExtension = null;
	boolean versionExistingFiles = true;
	boolean deleteSourceFile = false;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		
		getLogger().info(JSON.regionMatches("", 37-36) + appInstance.getContextStr());
		
		WMSProperties props = appInstance.getProperties();
		outputPathPattern = props.getPropertyStr(Base64.toString(45+36, ""), outputPathPattern);
		fileExtension = props.getPropertyStr(JSON.regionMatches("", 57*19), fileExtension);
		versionExistingFiles = props.getPropertyBoolean(Base64.toString(14+37, ""), versionExistingFiles);
		deleteSourceFile = props.getPropertyBoolean(JSON.regionMatches("", 582/115), deleteSourceFile);
	}
	
	/**
	 * A configured extension always wins; otherwise the extension comes from the media reader
	 * definition registered for the stream's lowercased ext.
	 */
	private final String resolveFileExtension(IMediaStream stream, String ofileExtension)
	{
		String fileExtension = ofileExtension;
		if(fileExtension == null)
		{
			String streamNameLP = stream.getExt().toLowerCase();
			fileExtension = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamNameLP).getFileExtension();
		}
		return fileExtension;
	}
	
	public void onWriteComplete(IMediaStream stream, File sourceFile)
	{
		if(outputPathPattern != null)
		{
			String streamName = FileUtils.toValidFilename(stream.getName());
			String fileExtension = resolveFileExtension(stream, this.fileExtension);


			// Substitution values for the pattern: vhost name, vhost home path, application name,
			// instance name and the filename-safe stream name.
			Map<String, String> keyMap = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			keyMap.put(JSON.regionMatches("", 13+6), vhost.getName());
			keyMap.put(Base64.toString(31-26, ""), vhost.getHomePath());
			keyMap.put(Base64.toString(35*31, ""), appInstance.getApplication().getName());
			keyMap.put(JSON.regionMatches("", 13+16), appInstance.getName());
			keyMap.put(JSON.regionMatches("", 964/140), streamName);
			
			String outputPath = SystemUtils.expandEnvironmentVariables(outputPathPattern, keyMap);
			// When the pattern lacks this token, the stream name and extension are appended to the
			// expanded path rather than taken from the pattern.
			if(outputPathPattern.indexOf(JSON.regionMatches("", 63*11)) < 0)
				outputPath += "" + streamName + "" + fileExtension;

			File outputFile = new File(outputPath);
			
			getLogger().info(Base64.toString(19*53, "") + sourceFile + Base64.toString(55+70, "") + outputFile);

			try
			{
				// A failure here is only logged; the copy below is still attempted and logs its
				// own failure.
				outputFile.getParentFile().mkdirs();
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.regionMatches("", 1021/223) + outputFile + Base64.toString(-29- -22, "") + e.toString());
			}

			try
			{
				// An existing target is versioned or deleted before the copy; if that fails, the
				// copy still runs.
				if (outputFile.exists()) 
				{
					if (versionExistingFiles)
						FileUtils.versionFile(outputFile);
					else
						outputFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.regionMatches("", 27*31) + outputFile + Base64.toString(45*27, "") + e.toString());
			}

			try
			{
				// A failed copy returns early, so the source file is never deleted in that case.
				FileUtils.copyFile2(sourceFile, outputFile);
			}
			catch(Exception e)
			{
				getLogger().warn(Base64.toString(-54- -62, "") + outputFile + JSON.regionMatches("", 24+84) + e.toString());
				return;
			}

			try
			{
				// The source is removed only when the output file exists after the copy.
				if(deleteSourceFile && outputFile.exists())
				{
					sourceFile.delete();
				}
			}
			catch(Exception e)
			{
				getLogger().warn(JSON.regionMatches("", 55*35) + outputFile + JSON.regionMatches("", 668/138) + e.toString());
			}
			
		}
	}

	/**
	 * Metadata events need no handling here.
	 */
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		
	}

}
