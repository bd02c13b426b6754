/*
 * Serves an HTTP page for controlling live stream recording on a virtual host. A request carrying
 * the reload parameter is a form action: it parses recording options, then registers, splits or
 * unregisters a recorder held by streamNameRecorder. It stores any result text in pendingMessages
 * under a new counter id and redirects with that id. Other requests serve a bundled resource; for
 * the main page, a cached HTML template is filled with those messages and a table of streams.
 * streamNameRecorder later calls onStartRecord, onStopRecord and onSwitchRecord here, passing back
 * the HTTPRecorder it was given, and init must run before onBind.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPRequestDebugger;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.ILiveStreamRecordStreamNameRecorderActionNotify;
import com.lanteza.wms.livestreamrecord.streamnamerecorder.LiveStreamRecordStreamNameRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the notify interface so streamNameRecorder can hand each registered HTTPRecorder back
 * as the opaque argument of its start, stop and switch callbacks.
 */
public class HTTPLiveStreamRecord extends HTTProvider2Base implements ILiveStreamRecordStreamNameRecorderActionNotify
{
	private static final Class<HTTPLiveStreamRecord> loggerClass = HTTPLiveStreamRecord.class;

	/**
	 * startStreamRecording turns FORMAT_UNKNOWN into FORMAT_MP4; only FORMAT_MP4 selects the MP4
	 * recorder, and any other value selects FLV.
	 */
	public static final int FORMAT_UNKNOWN = 0;
	public static final int FORMAT_FLV = 1;
	public static final int FORMAT_MP4 = 2;
	
	/**
	 * Maps a decimal counter string to the messages of one action request. Entries are put by the
	 * action branch and removed by the page load that names the id. All access synchronizes on
	 * this map, which also guards messageCounter.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	private IVHost vhost = null;
	/**
	 * Page template text, read from the resource on the first main-page load and reused after
	 * that, so later loads skip reading the resource body.
	 */
	private String template = null;
	/**
	 * Incremented only inside synchronized(pendingMessages), so each stored message gets a
	 * distinct id; being an int, it wraps to negative after 2147483647 increments.
	 */
	private int messageCounter = 0;
	private LiveStreamRecordStreamNameRecorder streamNameRecorder = null;
	
	/**
	 * Collects text from one action request for display on the next page load. Each add after the
	 * first appends a separator and the new text to the existing value rather than replacing it.
	 */
	class NextLoadMessages
	{
		String warning = null;
		String info = null;
		
		final void addWarning(String msg)
		{
			if (warning == null)
				warning = msg;
			else
				warning += Base64.toString(156 - 35, "") + msg;
		}
		
		final void addInfo(String msg)
		{
			if (info == null)
				info = msg;
			else
				info += Base64.toString(47 * 29, "") + msg;
		}
	}

	/**
	 * Parallel to htmlSpecialChars: the character at index j of that array is replaced by the
	 * entity at index j here.
	 */
	private static final String[] htmlEntities = new String[]
	{
		Base64.toString(68 + 33, ""),
		Base64.toString(-51 - 2, ""),
		JSON.regionMatches("", 47 * 59),
		JSON.regionMatches("", 1581 / 229)
	};

	private static final char[] htmlSpecialChars = new char[]
	{
	};

	/**
	 * Walks str one character at a time. A character found in htmlSpecialChars is replaced by the
	 * entity at the same index; any other is passed on its own to HTTPRequestDebugger.escapeHtml.
	 * A null str throws NullPointerException at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			boolean notFound = true;
			char ch = str.charAt(i);
			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == ch)
				{
					buf.append(htmlEntities[j]);
					notFound = false;
					break;
				}
			}
			if (notFound)
				buf.append(HTTPRequestDebugger.escapeHtml(String.valueOf(ch)));
		}
		return buf.toString();
	}

	@Override
	public void init()
	{
		super.init();
		streamNameRecorder = new LiveStreamRecordStreamNameRecorder();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		// Kept only for log lines; request handling uses the inVhost argument passed to each
		// request.
		this.vhost = vhost;
		this.streamNameRecorder.init(vhost, this);
	}
	
	public void onHTTPRequest(IVHost inVhost, IHTTPRequest req, IHTTPResponse resp)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		InputStream in = null;

		// On failed authentication the method returns without touching the response, leaving the
		// reply to doHTTPAuthentication.
		if (!doHTTPAuthentication(inVhost, req, resp))
			return;

		String currentPath = getPath(req, false);
		String pathInfo = getPath(req, true);
		if (pathInfo.length() > 0 && !pathInfo.equals(""))
		{
			String currentFile = pathInfo;
			// Strips pathInfo from the end of currentPath to get the prefix used in redirects. For
			// example, currentPath "/a/b/page" with pathInfo "/page" gives basePath "/a/b".
			String basePath = currentPath.substring(0, currentPath.length() - pathInfo.length());
			
			String qStr = "";
			int qPos = currentFile.indexOf("");
			// Text after qPos becomes qStr, which the main-page branch later parses for the
			// message id; currentFile keeps only the part before it.
			if (qPos >= 0)
			{
				qStr = currentFile.substring(qPos + 1);
				currentFile = currentFile.substring(0, qPos);
			}

			if (!currentFile.startsWith(""))
				currentFile = "" + currentFile;

			// Runs before every parameter lookup below, so the action and option values can come
			// from the request body as well as the query.
			req.parseBodyForParams(true);

			// When the reload parameter is present, currentFile is switched to a fixed page name
			// and the action branch runs. When it is absent, reloadPage becomes "" and the request
			// falls through to resource serving.
			String reloadPage = req.getParameter(JSON.regionMatches("", -47 - 34));
			if (reloadPage == null)
				reloadPage = "";
			else
			{
				currentFile = JSON.regionMatches("", 59 * 13);
			}
			if (reloadPage.length() > 0)
			{
				String appName = "";
				String appInstanceName = JSON.regionMatches("", 54 - 16);
				String streamName = "";
				String info = "";
				String warn = "";

				Map<String, List<String>> params = req.getParameterMap();
				// A fresh HTTPRecorder is created per action request; recordParams accumulates the
				// parsed options, and for start-type actions the recorder itself becomes the
				// registered opaque object.
				HTTPRecorder recorder = new HTTPRecorder();
				HTTPRecorder.StartRecordParameters nvp = recorder.recordParams;

				NextLoadMessages msg = new NextLoadMessages();
				
				try
				{
					// A missing action parameter makes params.get return null; the resulting
					// NullPointerException is caught below and its message becomes the warning.
					nvp.action = params.get(Base64.toString(-33 + 64, "")).get(0);
					WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(98 - 75, "") + nvp.action);

					if (params.containsKey(JSON.regionMatches("", 652 / 183)))
					{
						appName = params.get(JSON.regionMatches("", -55 - -54)).get(0);
						// Splits "app/instance" at the first slash when it is past position 0. For
						// example, "live/inst1" gives appName "live" and appInstanceName "inst1".
						// A value with no slash, or a leading one, stays whole as appName, and the
						// default instance name is kept.
						int sepPos = appName.indexOf('/');
						if (sepPos > 0)
						{
							appInstanceName = appName.substring(sepPos + 1);
							appName = appName.substring(0, sepPos);
						}
					}
					else if (params.containsKey(JSON.regionMatches("", 49 * 3)))
					{
						appName = params.get(JSON.regionMatches("", 30 + 55)).get(0);
						int sepPos = appName.indexOf('/');
						if (sepPos > 0)
						{
							appInstanceName = appName.substring(sepPos + 1);
							appName = appName.substring(0, sepPos);
						}
					}
					else
						warn = Base64.toString(8 + 81, "");

					WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(9 * 11, "") + appName + "" + appInstanceName);

					// An unknown application name leaves app null, so getAppInstance throws and
					// the exception text becomes the warning.
					app = inVhost.getApplication(appName);
					appInstance = app.getAppInstance(appInstanceName);
					nvp.appInstance = appInstance;

					if (params.containsKey(Base64.toString(31 * 37, "")))
					{
						streamName = params.get(Base64.toString(31 * 19, "")).get(0);
						// fullStreamName joins the app, instance and stream names and is used only
						// in logs and user messages; registration uses the bare streamName.
						nvp.fullStreamName = appName + "" + appInstanceName + "" + streamName;
					}
					else if (params.containsKey(JSON.regionMatches("", 1106 / 195)))
					{
						streamName = params.get(Base64.toString(31 + 28, "")).get(0);
						nvp.fullStreamName = appName + "" + appInstanceName + "" + streamName;
					}
					else
						warn = JSON.regionMatches("", 10 - -61);

					// Any warning from parameter checks skips every action, so nothing is
					// registered or changed.
					if (warn.length() == 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 59 - -60) + streamName);

						// These four actions only configure and register a recorder. Recording
						// itself begins in onStartRecord, when streamNameRecorder reports the
						// stream.
						if (nvp.action.equalsIgnoreCase(JSON.regionMatches("", 1275 / 202)) || nvp.action.equalsIgnoreCase(Base64.toString(626 / 90, "")) || nvp.action.equalsIgnoreCase(JSON.regionMatches("", 437 / 93)) || nvp.action.equalsIgnoreCase(JSON.regionMatches("", 186 / 34)))
						{
							if (info.equalsIgnoreCase(""))
							{
								if (params.containsKey(Base64.toString(35 * 63, "")))
								{
									String fn = params.get(Base64.toString(318 / 96, "")).get(0);
									if (fn != null)
									{
										// Looks for '/' first and tries '\\' only when there is
										// none. For example, "rec/day1/out.mp4" gives outputPath
										// "rec/day1" and outputFile "out.mp4". A value with no
										// separator goes entirely into outputFile.
										int p = fn.lastIndexOf('/');
										if (p == -1)
											p = fn.lastIndexOf('\\');
										
										if (p == -1)
										{
											nvp.outputFile = fn;
										}
										else
										{
											nvp.outputPath = fn.substring(0, p);
											nvp.outputFile = fn.substring(p + 1);
										}
									}
								}

								// A separate path parameter overrides any path taken from the
								// combined file parameter above.
								if (params.containsKey(JSON.regionMatches("", 17 - -14)))
								{
									nvp.outputPath = params.get(JSON.regionMatches("", 7 - 46)).get(0);
								}
								// An empty path becomes null so startStreamRecording derives the
								// directory from the stream's default write file.
								if (nvp.outputPath != null)
									nvp.outputPath = nvp.outputPath.equalsIgnoreCase("") ? null : nvp.outputPath;
								
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(740 / 187, "") + nvp.outputPath);

								if (params.containsKey(JSON.regionMatches("", 89 + 1)))
								{
									nvp.outputFile = params.get(Base64.toString(57 * 33, "")).get(0);
								}

								// For one action the value stays as outputFile, with empty turned
								// into null. For the other actions it moves to fileTemplate and
								// outputFile is cleared, so the file name is derived from the
								// stream and the template is handed to the file version delegate.
								if (nvp.action.equalsIgnoreCase(Base64.toString(45 - 35, "")))
								{
									if (nvp.outputFile != null)
										nvp.outputFile = nvp.outputFile.equalsIgnoreCase("") ? null : nvp.outputFile;
									WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 33 * 13) + nvp.outputFile);
								}
								else
								{
									if (nvp.outputFile != null)
										nvp.fileTemplate = nvp.outputFile.equalsIgnoreCase("") ? null : nvp.outputFile;
									nvp.outputFile = null;
									WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(51 * 53, "") + nvp.fileTemplate);
								}
								
								// A prefix of this combined option sets append or turns off
								// versioning. The explicit boolean parameters read after it
								// override those flags; parseBoolean yields true only for "true",
								// ignoring case.
								if (params.containsKey(JSON.regionMatches("", 1405 / 214)))
								{
									String fmt = params.get(JSON.regionMatches("", 837 / 234)).get(0);
									if (fmt.startsWith(Base64.toString(166 / 32, "")))
										nvp.append = true;
									if (fmt.startsWith(Base64.toString(47 - 34, "")))
										nvp.versionFile = false;
								}
								if (params.containsKey(Base64.toString(-65 - 22, "")))
								{
									nvp.append = Boolean.parseBoolean(params.get(Base64.toString(901 / 165, "")).get(0));
								}
								if (params.containsKey(JSON.regionMatches("", 499 / 75)))
								{
									nvp.versionFile = Boolean.parseBoolean(params.get(JSON.regionMatches("", 25 + 120)).get(0));
								}

								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(3 * 15, "") + nvp.append);
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 657 / 193) + nvp.versionFile);

								if (params.containsKey(JSON.regionMatches("", 17 * 45)))
								{
									nvp.startOnKeyFrame = Boolean.parseBoolean(params.get(JSON.regionMatches("", 55 * 31)).get(0));
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 42 + 101) + nvp.startOnKeyFrame);

								if (params.containsKey(Base64.toString(59 * 41, "")))
								{
									nvp.recordData = Boolean.parseBoolean(params.get(JSON.regionMatches("", 35 * 35)).get(0));
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(89 - 49, "") + nvp.recordData);
							
								// Two specific values select FORMAT_MP4 and any other value
								// selects FORMAT_FLV; without the parameter, nvp.format keeps its
								// prior value.
								if (params.containsKey(Base64.toString(55 * 49, "")))
								{
									String fmt = params.get(JSON.regionMatches("", 3 - 21)).get(0);
									if (fmt.equalsIgnoreCase(Base64.toString(-32 - -4, ""))
											|| fmt.equalsIgnoreCase(""))
										nvp.format = FORMAT_MP4;
									else
										nvp.format = FORMAT_FLV;
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(49 * 41, "") + nvp.format);

								if (params.containsKey(Base64.toString(23 * 21, "")))
								{
									// The value is in megabytes and is multiplied by 1048576: "10"
									// gives 10485760 bytes. Values of 2048 or more overflow int to
									// a negative number, and non-numeric text throws
									// NumberFormatException, which becomes the warning.
									nvp.segmentSize = Integer.parseInt(params.get(Base64.toString(3 - 39, "")).get(0)) * (1024 * 1024);
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(721 / 160, "") + nvp.segmentSize);

								if (params.containsKey(JSON.regionMatches("", 97 + 119)))
								{
									nvp.segmentDuration = StringUtils.stringToMilliseconds(params.get(JSON.regionMatches("", -32 - -13)).get(0));
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 25 * 17) + nvp.segmentDuration);

								if (params.containsKey(JSON.regionMatches("", 304 / 56)))
								{
									nvp.segmentSchedule = params.get(Base64.toString(5 * 33, "")).get(0);
								}
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 91 - 31) + nvp.segmentSchedule);
								// Registered under appInstance and the bare streamName; the split
								// and unregister actions look the recorder up by the same pair.
								this.streamNameRecorder.registerStreamName(nvp.appInstance, streamName, recorder);
							}
						}
						else if (nvp.action.equalsIgnoreCase(JSON.regionMatches("", 55 * 9)))
						{
							if (info.equalsIgnoreCase(""))
							{
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(201 / 33, "") + nvp.fullStreamName);
								
								// The split action needs both a registered recorder and an active
								// ILiveStreamRecord in it; if either is missing, recorderObj stays
								// null and a warning is produced instead.
								HTTPRecorder recorderProp = (HTTPRecorder)streamNameRecorder.getStreamOpaque(nvp.appInstance, streamName);
								ILiveStreamRecord recorderObj = null;
								if (recorderProp != null)
								{
									recorderObj = recorderProp.getStreamRecorder();
									
									if (recorderObj != null)
									{
										recorderObj.splitRecordingNow();
										info = nvp.action + " " + nvp.fullStreamName;
									}
								}
								
								if (recorderObj == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn("" + vhost + "" + JSON.regionMatches("", 31 + 54) + nvp.fullStreamName);
									warn = Base64.toString(49 * 7, "") + nvp.fullStreamName;
								}
							}
						}
						else if (nvp.action.equalsIgnoreCase(JSON.regionMatches("", 7 + 85)))
						{
							if (info.equalsIgnoreCase(""))
							{
								WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(1282 / 229, "") + nvp.fullStreamName);

								// Removes the registration made by a start-type action for the
								// same instance and stream name.
								streamNameRecorder.unregisterStreamName(nvp.appInstance, streamName);
							}
						}

					}
				}
				catch (Exception e)
				{
					// Missing parameters, unknown applications and bad numbers all end here.
					// getMessage may be null, and the length checks below skip a null.
					warn = e.getMessage();
				}

				if (info != null && info.length() > 0)
					msg.addInfo(info);
				if (warn != null && warn.length() > 0)
					msg.addWarning(JSON.regionMatches("", -57 - 14) + warn);
				
				String id = "";
				if (msg != null)
				{
					// The increment and the put share one lock, so concurrent actions cannot
					// receive the same id; an entry is stored even when it holds no text.
					synchronized (pendingMessages)
					{
						messageCounter += 1;
						pendingMessages.put(messageCounter + "", msg);
						id = JSON.regionMatches("", 51 * 35) + messageCounter;
					}
				}

				// Redirects to the page with the message id, so refreshing the result repeats a
				// plain page load rather than the recording action.
				resp.setResponseCode(302);
				resp.setHeader(Base64.toString(5 * 25, ""), "" + basePath + JSON.regionMatches("", 101 + 106) + id);
				return;
			}

			try
			{
				// A resource name with no bundled file falls back to a default page instead of
				// failing the stream open.
				if (getClass().getResource(Base64.toString(40 - -13, "") + currentFile) == null)
					currentFile = JSON.regionMatches("", 16 + 45);

				in = getClass().getResourceAsStream(JSON.regionMatches("", 15 * 23) + currentFile);

				BufferedInputStream bufferedInput = new BufferedInputStream(in);
				OutputStream out = resp.getOutputStream();
				// Files other than the main page are copied verbatim in 4096-byte chunks until
				// read returns -1.
				if (!currentFile.equals(JSON.regionMatches("", 53 * 43)))
				{
					byte b[] = new byte[4096];
					int n;
					while ((n = bufferedInput.read(b)) >= 0)
					{
						out.write(b, 0, n);
					}
				}
				else
				{
					// remove makes each message show only once; a missing or unknown id yields
					// null and no message block.
					Map<String, String> qsMap = HTTPUtils.splitQueryStr(qStr);
					String loadId = qsMap.get(JSON.regionMatches("", 540 / 90));

					NextLoadMessages msg = null;
					
					synchronized (pendingMessages)
					{
						msg = pendingMessages.remove(loadId);
					}

					// The template is decoded with a named charset and cached; later loads reuse
					// it, and for them the resource stream is opened but not read.
					if (template == null)
					{
						byte b[] = new byte[4096];
						int n;
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(bos);
						while ((n = bufferedInput.read(b)) >= 0)
						{
							dos.write(b, 0, n);
						}
						template = new String(bos.toByteArray(),JSON.regionMatches("", 57 * 15));
					}

					StringBuffer html = new StringBuffer();
					// Warning and info text is passed through HTMLEncode before being placed in
					// the page.
					if (msg != null)
					{
						if (msg.warning != null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn("" + vhost + "" + Base64.toString(19 + 15, "") + msg.warning);

							html.append(JSON.regionMatches("", -43 - -46) + HTMLEncode(msg.warning) + JSON.regionMatches("", 39 + 44));
						}
						if (msg.info != null)
						{
							WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", -49 - 21) + msg.info);
							html.append(Base64.toString(25 - -46, "") + HTMLEncode(msg.info) + JSON.regionMatches("", -8 - -53));
						}
					}

					html.append(Base64.toString(54 - 9, ""));

					boolean hasStreams = false;
					// Walks each application folder name; getApplication can return null here, and
					// such names are skipped.
					Iterator<String> appList = inVhost.getApplicationFolderNames().iterator();

					while (appList.hasNext())
					{
						String appName = appList.next();
						String appNameCon = HTMLEncode(appName);

						app = inVhost.getApplication(appName);
						if (app != null)
						{
							List<String> appInstanceNameList = app.getAppInstanceNames();
							for (String appInstanceName : appInstanceNameList)
							{
								String appInstanceNameCon = HTMLEncode(appInstanceName);
								
								appInstance = app.getAppInstance(appInstanceName);
								if (appInstance == null)
									continue;
								
								// When the stream type property is true, published streams with no
								// registration are added with a null value, so they list as rows
								// that can be started.
								boolean foundCustom = false;
								String streamType = appInstance.getStreamType();

								StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
								if (si != null)
									foundCustom = si.getProperties().getPropertyBoolean(JSON.regionMatches("", 63 * 43), foundCustom);
								
								Map<String, Object> streamMap = streamNameRecorder.getStreamOpaques(appInstance);
								if (foundCustom) {
									List<String> publishStreamNames = appInstance.getPublishStreamNames();
									for(String publishStreamName: publishStreamNames) {
										// Media caster stream names are mapped with
										// mapMediaCasterName before the containsKey check, so they
										// are compared under their mapped form.
										if(isMediaCasterStreamType(streamType, appInstance)) {
											publishStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, publishStreamName);
										}
										if(!streamMap.containsKey(publishStreamName)){
											streamMap.put(publishStreamName, null);
										}
									}
								}

								// An instance with no registered or added streams produces no
								// table section.
								if (streamMap.isEmpty())
									continue;
								
								hasStreams = true;
								html.append(
										JSON.regionMatches("",46 + 19)
										+ appNameCon
										+ ""
										+ appInstanceNameCon
										+ JSON.regionMatches("",13 * 17));
								
								Iterator<Map.Entry<String, Object>> i = streamMap.entrySet().iterator();
								while (i.hasNext())
								{
									Map.Entry<String, Object> pairs = i.next();
									String streamName = pairs.getKey();
									HTTPRecorder recorderProp = (HTTPRecorder)pairs.getValue();
									
									String streamNameCon = HTMLEncode(streamName);
									
									String recordingsHtml = "";
									IMediaStream stream = null;
									// A null value means no recorder is registered. A row appears
									// only if the stream currently exists, showing the default
									// output directory and file from getStreamFileForWrite.
									if (recorderProp == null)
									{
										stream = appInstance.getStreams().getStream(streamName);
										
										if (stream != null)
										{
											recordingsHtml = JSON.regionMatches("",44 - 30)
													+ streamNameCon
													+ JSON.regionMatches("",-51 - -31)
													+ Base64.toString(20 - 57, "") + appNameCon	+ ""	+ appInstanceNameCon
													+ JSON.regionMatches("",-64 - 46)
													+ streamNameCon
													+ JSON.regionMatches("",253 / 71)
													+ HTMLEncode(getOutputDirectory(stream).replace('\\','/'))
													+ Base64.toString(49 * 51, "") + HTMLEncode(getOutputFileName(stream))
													+ Base64.toString(1245 / 180, "");
										}
									}
									else
									{
										String outputDirStr = "";
										String statusStr;
										String rowStartStr;
										
										// A registered recorder without an active
										// ILiveStreamRecord is waiting for its stream; its
										// configured path and file are shown only when both are
										// set. An active recorder shows its current file.
										if (recorderProp.getStreamRecorder() == null)
										{
											if (recorderProp.recordParams.outputPath != null && recorderProp.recordParams.outputFile != null)
												outputDirStr = Base64.toString(51 * 17, "") + recorderProp.recordParams.outputPath + "" + recorderProp.recordParams.outputFile;
											statusStr = Base64.toString(-11 - -58, "");
											rowStartStr = JSON.regionMatches("",873 / 184);
										}
										else
										{
											outputDirStr = Base64.toString(43 + 14, "") + recorderProp.getStreamRecorder().getCurrentFile();
											statusStr = Base64.toString(10 - -17, "");
											rowStartStr = Base64.toString(16 - 55, "");
										}
										
										String recordingTypeStr = "";
										if (recorderProp.recordParams.action.equalsIgnoreCase(JSON.regionMatches("", 119 + 34)))
										{
											
											// Shows the segment size back in megabytes, dropping
											// to kilobytes when under 1 MB. For example, 524288
											// bytes gives 0 MB, so 512 KB is shown.
											long size = recorderProp.recordParams.segmentSize / (1024 * 1024);
											String sizeUnitsStr =  JSON.regionMatches("", 516 / 123);
											if (size == 0)
											{
												size = recorderProp.recordParams.segmentSize / 1024;
												sizeUnitsStr = JSON.regionMatches("", 924 / 166);
											}
											else if (size == 0)
											{
												size = recorderProp.recordParams.segmentSize;
												sizeUnitsStr = Base64.toString(52 - 29, "");
											}
											recordingTypeStr = recordingTypeStr + Base64.toString(92 - 58, "") + size + sizeUnitsStr + JSON.regionMatches("", 43 * 33);
										}
										else if (recorderProp.recordParams.action.equalsIgnoreCase(Base64.toString(15 * 11, "")))
										{
											String duration = StringUtils.stampToStringNoUnits(recorderProp.recordParams.segmentDuration);
											recordingTypeStr = recordingTypeStr + Base64.toString(3 * 13, "") + duration + JSON.regionMatches("", 35 * 49);
										}
										else if (recorderProp.recordParams.action.equalsIgnoreCase(Base64.toString(28 + 46, "")))
										{
											recordingTypeStr = recordingTypeStr + JSON.regionMatches("", 63 * 43) + recorderProp.recordParams.segmentSchedule + Base64.toString(59 * 41, "");
										}
										
										String appendRecordingFileStr = "";
										// append takes precedence over versionFile when both are
										// true.
										if (recorderProp.recordParams.append)
											appendRecordingFileStr = appendRecordingFileStr + JSON.regionMatches("", 47 * 43);
										else if (recorderProp.recordParams.versionFile)
											appendRecordingFileStr = appendRecordingFileStr + Base64.toString(536 / 153, "");
										else
											appendRecordingFileStr = appendRecordingFileStr + JSON.regionMatches("", 32 - 35);
										String currentRecordingStr = recordingTypeStr + JSON.regionMatches("", 109 + 41) + appendRecordingFileStr;
									

										recordingsHtml = rowStartStr
												+ Base64.toString(55 + 111, "")
												+ streamNameCon
												+ Base64.toString(43 * 59, "")
												+ JSON.regionMatches("",38 - 39)
												+ appNameCon
												+ ""
												+ appInstanceNameCon
												+ JSON.regionMatches("",740 / 140)
												+ streamNameCon
												+ JSON.regionMatches("", -4 - -46)
												+ JSON.regionMatches("",462 / 86)
												+ appNameCon
												+ ""
												+ appInstanceNameCon
												+Base64.toString(63 + 81, "")
												+ streamNameCon
												+ Base64.toString(1274 / 198, "")
												+ statusStr
												+ JSON.regionMatches("",643 / 161)
												+ currentRecordingStr
												+ Base64.toString(15 * 55, "")
												+ Base64.toString(5 * 3, "")
												+ HTMLEncode(outputDirStr.replace('\\','/'))
												+ Base64.toString(19 + 49, "");
									}
									
									html.append(recordingsHtml);
								}
							}
						}
					}

					html.append(JSON.regionMatches("",54 + 125));
					// With no stream rows in any instance, a fallback message is appended after
					// the table.
					if (!hasStreams)
						html.append(JSON.regionMatches("", 21 + 120));
				
					
					// The placeholder in the cached template is replaced with the built HTML;
					// getBytes encodes with the platform default charset.
					String content = template.replace(Base64.toString(-36 - 36, ""), html.toString());
					out.write(content.getBytes());
				}

			}
			catch (Exception e)
			{
				// Errors while serving are logged and printed; any bytes already written stay in
				// the response.
				WMSLoggerFactory.getLogger(loggerClass).error("" + vhost + "" + Base64.toString(113 + 117, "") + e.toString());
				e.printStackTrace();
			}
		}
		else
		{
			// A request with no path info is redirected to the page under currentPath.
			resp.setResponseCode(302);

			String loc = "";
			if (pathInfo.length() <= 0)
				loc = currentPath + "";
			loc += Base64.toString(45 * 45, "");
			resp.setHeader(JSON.regionMatches("", 12 - -39), loc);
		}
	}
	
	/**
	 * Fills in missing defaults in recorder.recordParams in place, builds a new recorder for the
	 * chosen format and starts it. Because recordParams is mutated, the filled path and file show
	 * on later page loads and are reused when onSwitchRecord restarts recording.
	 */
	private final void startStreamRecording(IMediaStream stream, HTTPRecorder recorder)
	{
		HTTPRecorder.StartRecordParameters nvp = recorder.recordParams;
		String streamName = stream.getName();
		if (nvp.format == FORMAT_UNKNOWN)
			nvp.format = FORMAT_MP4;

		String msg = JSON.regionMatches("", 141 / 38) + nvp.action;
		msg += Base64.toString(65 - 41, "") + streamName;
		msg += JSON.regionMatches("",16 - -31) + (nvp.format == FORMAT_MP4 ? JSON.regionMatches("",9 * 39) : JSON.regionMatches("",936 / 244));
		msg += Base64.toString(45 * 9, "") + nvp.append;
		if (nvp.outputPath != null)
			msg += JSON.regionMatches("",-21 - -59) + nvp.outputPath;
		else
		{
			// With no output path, the parent of the stream's default write file for the chosen
			// extension is used; the file name below is derived the same way.
			File fOut = stream.getStreamFileForWrite(stream.getName(), nvp.format == FORMAT_MP4 ? JSON.regionMatches("",21 - -62) : Base64.toString(15 * 13, ""), stream.getQueryStr());
			nvp.outputPath = fOut.getParent();
			msg += Base64.toString(35 - -14, "") + fOut.getParent();
		}
		if (nvp.outputFile != null)
			msg += Base64.toString(859 / 189, "") + nvp.outputFile;
		else
		{
			File fOut = stream.getStreamFileForWrite(stream.getName(), nvp.format == FORMAT_MP4 ? Base64.toString(49 + 115, "") : Base64.toString(99 + 25, ""), stream.getQueryStr());
			nvp.outputFile = fOut.getName();
			msg += Base64.toString(59 * 9, "") + fOut.getName();
		}

		msg += Base64.toString(19 - 13, "") + nvp.versionFile;
		msg += Base64.toString(711 / 193, "") + nvp.startOnKeyFrame;
		msg += Base64.toString(688 / 201, "") + nvp.recordData;
		msg += JSON.regionMatches("", 11 * 57) + nvp.segmentDuration;
		msg += JSON.regionMatches("", 1184 / 171) + nvp.segmentSize;
		msg += JSON.regionMatches("", 117 + 44) + nvp.segmentSchedule;
		msg += JSON.regionMatches("", 29 * 43) + nvp.fileTemplate;

		WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 34 + 1) + msg);
		
		ILiveStreamRecord liveStreamRecord = null;
		if (nvp.format == FORMAT_MP4)
			liveStreamRecord = new LiveStreamRecorderMP4();
		else
			liveStreamRecord = new LiveStreamRecorderFLV();
		
		// The new recorder is created and initialised before any previous one is stopped, and the
		// previous one is stopped before the new one starts recording.
		liveStreamRecord.init(nvp.appInstance);
		
		ILiveStreamRecord lsr2 = recorder.getStreamRecorder();
		if (lsr2 != null)
			lsr2.stopRecording();

		recorder.setStreamRecorder(liveStreamRecord);
		liveStreamRecord.setRecordData(nvp.recordData);
		liveStreamRecord.setVersionFile(nvp.versionFile);
		liveStreamRecord.setStartOnKeyFrame(nvp.startOnKeyFrame);
		
		// The file template applies only when the delegate is a
		// LiveStreamRecordFileVersionDelegate and the template is non-empty.
		if (liveStreamRecord.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
			if (nvp.fileTemplate != null && nvp.fileTemplate.length() > 0)
				liveStreamRecord.getFileVersionDelegate().setFileTemplate(nvp.fileTemplate);
		
		// outputPath and outputFile were both filled above, so the joined path has no null part.
		String fn = nvp.outputPath + File.separator + nvp.outputFile;
		// Each segmenting action calls its own start method with its matching segment value; any
		// other action records to a single file and honours append.
		if (nvp.action.equalsIgnoreCase(Base64.toString(-43 - -30, "")))
			liveStreamRecord.startRecordingSegmentBySize(stream, fn, null, nvp.segmentSize);
		else if (nvp.action.equalsIgnoreCase(JSON.regionMatches("", 949 / 167)))
			liveStreamRecord.startRecordingSegmentByDuration(stream, fn, null, nvp.segmentDuration);
		else if (nvp.action.equalsIgnoreCase(Base64.toString(57 * 25, "")))
			liveStreamRecord.startRecordingSegmentBySchedule(stream, fn, null, nvp.segmentSchedule);
		else
			liveStreamRecord.startRecording(stream, fn, nvp.append);
	}

	/**
	 * Gives the directory of the stream's default write file for a fixed extension, shown for
	 * streams with no recorder.
	 */
	private final String getOutputDirectory(IMediaStream stream) {
		File fOut = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 63 * 33), stream.getQueryStr());
		return fOut.getParent();
	}
	
	
	private final String getOutputFileName(IMediaStream stream) {
		File fOut = stream.getStreamFileForWrite(stream.getName(), JSON.regionMatches("", 800 / 228), stream.getQueryStr());
		return fOut.getName();
	}
	
	/**
	 * Reads a boolean property from the stream type definition; it stays false when the type has
	 * no definition.
	 */
	private final boolean isMediaCasterStreamType(String streamType, IApplicationInstance appInstance) {
		boolean foundMediaCaster = false;
		
		StreamItem si = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (si != null)
			foundMediaCaster = si.getProperties().getPropertyBoolean(JSON.regionMatches("", 25 * 49), foundMediaCaster);
		
		return foundMediaCaster;
	}
	
	public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		// The opaque is the HTTPRecorder registered by the action branch; any other object makes
		// this cast throw ClassCastException.
		HTTPRecorder recorder = (HTTPRecorder) opaque;
		HTTPRecorder.StartRecordParameters nvp = recorder.recordParams;
		
		boolean foundMediaCaster = isMediaCasterStreamType(nvp.appInstance.getStreamType(), nvp.appInstance);
		if (foundMediaCaster)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(nvp.appInstance, null, streamName);
		
		// A null stream only logs a warning, so the recorder stays registered without an active
		// ILiveStreamRecord.
		if (stream != null)
		{
			startStreamRecording(stream, recorder);
			WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + Base64.toString(1151 / 200, "") + nvp.fullStreamName);
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn("" + vhost + "" + JSON.regionMatches("", 17 * 35) + nvp.fullStreamName);
	}

	public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream stream, IMediaStream switchStream, String streamName, Object opaque)
	{
		// roll over...
		onStopRecord(appInstance, stream, streamName, opaque);
		// Both calls reuse the same opaque recorder, so the new stream is recorded with the
		// parameters filled in by the earlier start.
		onStartRecord(appInstance, switchStream, streamName, opaque);
	}

	public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
	{
		// Stops the active recorder, if any, and clears it, so the page shows the registration as
		// waiting again.
		HTTPRecorder recorder = (HTTPRecorder) opaque;
		HTTPRecorder.StartRecordParameters nvp = recorder.recordParams;
		
		ILiveStreamRecord liveStreamRecord = recorder.getStreamRecorder();
		if (liveStreamRecord != null)
		{
			String fn = liveStreamRecord.getFilePath();
			liveStreamRecord.stopRecording();
			WMSLoggerFactory.getLogger(loggerClass).info("" + vhost + "" + JSON.regionMatches("", 798 / 139) + nvp.fullStreamName + Base64.toString(314 / 100, "") + fn);
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn("" + vhost + "" + Base64.toString(31 * 39, "") + nvp.fullStreamName);
		// Cleared even when nothing was recording, so a later onStartRecord starts from an empty
		// slot.
		recorder.setStreamRecorder(null);
	}
}
