/*
 * Builds the next output file name for a recorder by filling the template's variables while
 * keeping the base file's folder and extension.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.SystemUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecordFileVersionDelegate
{
	public static final String DEFAULT_FILE_TEMPLATE = "${BaseFileName}_${SegmentNumber}";

	private String fileTemplate = DEFAULT_FILE_TEMPLATE;

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public String getFilename(ILiveStreamRecord recorder)
	{
		File baseFile = new File(recorder.getBaseFilePath());
		String name = baseFile.getName();
		String ext = "";
		int pos = name.lastIndexOf('.');
		// A dot at position 0, as in a hidden file name, is not taken as an extension.
		if (pos > 0)
		{
			ext = name.substring(pos);
			name = name.substring(0, pos);
		}

		// Without a recording start time the current time is used; SegmentTime is always the
		// current time.
		DateTime startTime = recorder.getRecordStartTime() == null ? DateTime.now() : recorder.getRecordStartTime();
		Map<String, String> vars = new HashMap<String, String>();
		vars.put("BaseFileName", name);
		vars.put("RecordingStartTime", startTime.toString("yyyy-MM-dd-HH.mm.ss.SSS"));
		vars.put("SegmentTime", DateTime.now().toString("yyyy-MM-dd-HH.mm.ss.SSS"));

		int number = recorder.getSegmentNumber();
		String previous = null;
		while (true)
		{
			vars.put("SegmentNumber", String.valueOf(number));
			File file = new File(baseFile.getParentFile(), SystemUtils.expandEnvironmentVariables(fileTemplate, vars) + ext);
			// a version of an unsegmented recording takes the first free number
			String path = file.getPath();
			// Example: base live.mp4 and segment number 0 give live_0.mp4; when unsegmented and
			// that file exists, live_1.mp4 is tried next. The previous-path check ends the loop
			// when the template does not vary with SegmentNumber, returning the existing path.
			if (recorder.getSplitType() != 0 || !file.exists() || path.equals(previous))
				return path;
			previous = path;
			number++;
		}
	}
}
