/*
 * Watches the stream storage directories of the application instances listed in server properties,
 * starting a media caster stream for each new file that matches an extension filter and stopping
 * the stream when its file disappears. During onServerInit one StartupStreamsAppInstance is built
 * per listed instance, and a daemon StartupStreamsMonitorThread calls each one's run at a set
 * interval. An optional SAP multicast listener passes every announcement to all instances. Each
 * instance writes an accepted announcement's payload as an SDP file, refreshes it on repeats, and
 * deletes it on a delete announcement or a timeout, so the next directory scan starts or stops the
 * matching stream. The appInstances map is filled before either thread starts and is only read
 * afterwards.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server lifecycle hook: only onServerInit and onServerShutdownStart do work; the create,
 * config-loaded and shutdown-complete callbacks are empty.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Stays null unless at least one configured application instance resolved during onServerInit;
	 * cleared again at shutdown start.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	/**
	 * Created only when the discovery server property is true; it is independent of whether any
	 * application instances were configured.
	 */
	private RTPSAPListener sapListener = null;

	/**
	 * Milliseconds a SAP stream may go without an announcement before its SDP file is deleted;
	 * read by SAPStream.isTimeout. Example with 10000: last announcement at t=0, a check at
	 * t=10000 keeps it, at t=10001 it times out.
	 */
	private int timeoutMillis = 10000;
	/**
	 * Name pattern expanded in SAPStream.buildFileName with values decoded from the SAP payload;
	 * may be replaced by a server property in onServerInit.
	 */
	private String sdpNamePattern = JSON.regionMatches("", 31 * 61);
	private boolean debugLogging = false;
	
	/**
	 * Keyed by vhost name joined with the instance context string. It has no lock of its own: the
	 * monitor thread, the SAP listener thread and shutdown all iterate it, which relies on it
	 * being complete before those threads start.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();

	/**
	 * Records one storage file whose stream was started. The touched flag is cleared before each
	 * scan and set again if the scan still finds the file, so a file left untouched afterwards has
	 * disappeared.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
		
	}
	
	/**
	 * Polls every sleepInterval ms and runs every instance once monitorFrequency ms have passed
	 * since the previous pass finished. With 1000 and 250, passes occur about every 1000 to 1250
	 * ms plus the scan time.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * A negative value means no pass has run yet, so the first loop iteration scans at once.
		 */
		long lastRunTime = -1;
		/**
		 * Guarded by this thread object's monitor; it is read before each pass and again before
		 * each sleep.
		 */
		boolean running = true;
		
		/**
		 * Called from the server shutdown thread. A pass already in progress finishes, and the
		 * loop exits at its next check. Each instance's shutdown deletes the SDP files written
		 * from SAP announcements.
		 */
		public void stopRunning()
		{
			synchronized(this) 
			{
				running = false;
			}
			
			for(StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.shutdown();
			}
		}	

		/**
		 * Set in onServerInit before start, from a server property that defaults to 1000.
		 */
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(-2 - -6, ""));
			
			while(true)
			{
				synchronized(this) 
				{
					if (!running)
						break;
				}
				
				long now = System.currentTimeMillis();
				
				// If the clock steps backwards, the difference is negative and no pass runs until
				// the clock catches up with the last run time.
				if (lastRunTime < 0 || (now - lastRunTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						appInstance.run();
					}
					
					// The time is taken after the pass, so the interval is measured from
					// completion, not from start.
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					// Checking again here lets a stop take effect without waiting through one more
					// sleep.
					synchronized(this) 
					{
						if (!running)
							break;
					}

					Thread.sleep(sleepInterval);
				}
				catch (Exception ex)
				{
					// Any exception, including an interrupt during sleep, is only logged. Only the
					// running flag ends the loop.
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.toString(-42 - 16, "") + ex.toString());
				}
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 1 + 1));
		}
		
	}
	
	/**
	 * One announced SAP stream, identified by sapId, the same key its owner uses in sapStreams. It
	 * holds the payload written to disk and the file name it was written under.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte srcAddress[] = null;
		public byte authData[] = null;
		public String payloadType = Base64.toString(47 * 33, "");
		public String payload = "";

		public long lastTouch = -1;
		
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";
		
		/**
		 * appInstance is assigned before buildFileName is called because that method reads the
		 * vhost's RTP context through it. The file name is fixed at creation and later
		 * announcements do not change it.
		 */
		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent evt)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			
			hashId = evt.hashId;
			srcAddress = evt.srcAddress;
			authData = evt.authData;
			payloadType = evt.payloadType;
			payload = evt.payload;
			this.appInstance = appInstance;
			filename = buildFileName(evt.payload);
			
			lastTouch = System.currentTimeMillis();
		}				
		
		// Expands the SDP file name pattern with values decoded from the SAP payload
		private final String buildFileName(String payload)
		{
			// Five entries are seeded with empty values before decoding, so the map handed to the
			// expansion still has them when the payload is empty, the RTP context is missing or
			// decoding throws.
			Map<String, String> matchedVars = new HashMap<String, String>();

			matchedVars.put(Base64.toString(37 * 49, ""), "");
			matchedVars.put(JSON.regionMatches("", 7 + 55), "");
			matchedVars.put(Base64.toString(304 / 74, ""), "");
			matchedVars.put(JSON.regionMatches("", 20 - 19), "");
			matchedVars.put(Base64.toString(73 + 17, ""), "");
			
			try
			{
				if (payload != null && payload.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						// The SDP text is decoded into an RTPStream through the instance's RTP
						// context. A null context or null result leaves only the seeded values.
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, Base64.toString(6 - 47, ""), payload);
	
						if (rtpStream != null)
						{
							// Each of the five stream-info lookups is stored only when it is
							// non-null, so a missing field keeps whatever the map already held.
							String rStr = rtpStream.getStreamInfo(JSON.regionMatches("", -57 - 62));
							if (rStr != null)
							{
								matchedVars.put(JSON.regionMatches("", 645 / 165), rStr);
							}
							
							rStr = rtpStream.getStreamInfo(Base64.toString(43 - 16, ""));
							if (rStr != null)
							{
								matchedVars.put(Base64.toString(21 + 82, ""), rStr);
							}
							
							rStr = rtpStream.getStreamInfo(JSON.regionMatches("", 1206 / 251));
							if (rStr != null)
							{
								matchedVars.put(JSON.regionMatches("", 21 - 50), rStr);
							}
							
							rStr = rtpStream.getStreamInfo(JSON.regionMatches("", 39 - 53));
							if (rStr != null)
							{
								matchedVars.put(JSON.regionMatches("", 80 + 35), rStr);
							}				
							
							rStr = rtpStream.getStreamInfo(Base64.toString(7 * 37, ""));
							if (rStr != null)
							{
								matchedVars.put(Base64.toString(21 + 31, ""), rStr);
							}				
						}
					}
				}
			}
			catch(Exception ex)
			{
				// A decoding failure is logged at info level only, and the name is still built
				// from the values gathered so far.
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(19 * 61, "") + ex.toString());
			}

			String rv = SystemUtils.expandEnvironmentVariables(sdpNamePattern, matchedVars);
			
			// The expanded pattern passes through the file-name conversion before it is appended
			// to the storage path in createSDPFile and deleteSDPFile.
			rv = FileUtils.toValidFilename(rv);
			
			return rv;
		}
		
		public void touch()
		{
			touch(System.currentTimeMillis());
		}
		
		public void touch(long now)
		{
			lastTouch = now;
		}
		
		public boolean isTimeout(long now)
		{
			// Strict comparison: a stream times out only when more than timeoutMillis have elapsed
			// since lastTouch.
			return (now - lastTouch) > timeoutMillis;
		}		
		
		/**
		 * The path is the instance's storage path followed by filename. The result of delete is
		 * ignored, and the info message is logged whether or not deletion succeeded.
		 */
		public void deleteSDPFile()
		{
			String streamStoragePath = JSON.regionMatches("", 95 - 59);
			
			try
			{
				streamStoragePath = appInstance.getStreamStoragePath() + "" + filename;
				File f = new File(streamStoragePath);
				if (f.exists())
				{
					f.delete();
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.toString(64 + 85, "") + contextStr + Base64.toString(45 * 35, "") + streamStoragePath + Base64.toString(27 * 17, "") + ex.toString());
			}		

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", -45 - -4) + contextStr + JSON.regionMatches("", 1055 / 164) + streamStoragePath);
		}

		public void createSDPFile()
		{
			FileWriter wf = null;
			String streamStoragePath = Base64.toString(16 - 20, "");
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					streamStoragePath = appInstance.getStreamStoragePath() + "" + filename;
					wf = new FileWriter(streamStoragePath);
					if(wf != null)
					{
						PrintWriter outWriter = new PrintWriter(wf);
						// Line endings are normalised to newlines before splitting, and each line
						// is written trimmed with the platform separator. A CRLF pair becomes two
						// newlines, so "a\r\nb" is written as "a", a blank line, then "b".
						String payloadToFile = payload.replace(Base64.toString(123 - 66, ""), "\n").replace("\r", "\n");
						String payloadLines[] = payloadToFile.split("\n");
						for (int i = 0; i < payloadLines.length; i++) {
							outWriter.println(payloadLines[i].trim());		
						}
						
						// Closing and nulling here means the second block closes the writer only
						// when an exception left it open.
						wf.close();
						wf = null;
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.toString(45 + 56, "") + contextStr + Base64.toString(92 + 81, "") + streamStoragePath + JSON.regionMatches("", 1 + 89) + ex.toString());
			}
			
			try
			{
				// Runs only on the error path, so a failed write still releases the file handle.
				if (wf != null)
				{
					wf.close();
					wf = null;
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 5 - -11) + contextStr + JSON.regionMatches("", 77 + 68) + streamStoragePath + JSON.regionMatches("", 29 * 29) + ex.toString());
			}
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(843 / 176, "") + contextStr + Base64.toString(1112 / 241, "") + streamStoragePath);
		}
	}

	/**
	 * Per-instance state. files is used only from run and its helpers on the monitor thread.
	 * sapStreams is shared with the SAP listener thread and the shutdown thread, so every access
	 * to it holds lock.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String streamName = "";
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;
		private String streamPrefix = Base64.toString(45 * 7, "");
		private String mediaCasterType = Base64.toString(613 / 109, "");
		/**
		 * An empty filter matches nothing: in scanDirectory the loop ends with j equal to 0, the
		 * array length, so no file is ever added.
		 */
		private String extensionFilter[] = new String[] {};
		private String extensionFilterText = JSON.regionMatches("", 15 - -44);
		private Object lock = new Object();
		/**
		 * Cleared by shutdown under lock, so SAP events arriving later write no new files.
		 */
		private boolean running = true;
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();
		
		public StartupStreamsAppInstance(String streamName, IApplicationInstance appInstance)
		{
			this.streamName = streamName;
			this.appInstance = appInstance;
		}
		
		/**
		 * Must run after the setters called from onServerInit. The values they set act as
		 * defaults, and an instance property of the same name overrides them. The filter text is
		 * turned into the array only here.
		 */
		public void init()
		{
			WMSProperties appInstanceProperties = appInstance.getProperties();
			streamPrefix = appInstanceProperties.getPropertyStr(JSON.regionMatches("", 45 - -16), streamPrefix);
			mediaCasterType = appInstanceProperties.getPropertyStr(JSON.regionMatches("", 63 - -5), mediaCasterType);
			extensionFilterText = appInstanceProperties.getPropertyStr(Base64.toString(29 * 43, ""), extensionFilterText);
			
			parseExtensionFilter();
						
			String streamStoragePath = appInstance.getStreamStoragePath();
			
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(43 + 43, "") + this.streamName + JSON.regionMatches("", 440 / 122) + streamStoragePath);
		}

		// Key of a SAP announcement: its source address and message hash
		private final String buildKey(RTPSAPEvent evt)
		{
	        String key = Base64.toString(91 - 47, "");
	        if (evt != null)
	        {
	        	String hostStr = Base64.toString(802 / 223, "");
	        	// Without a source address the fallback host text is kept. Otherwise the key is
	        	// the hex text of the address followed by the decimal hashId.
	        	if (evt.srcAddress != null)
	        		hostStr = BufferUtils.encodeHexString(evt.srcAddress);
	            key = hostStr + "" + evt.hashId;
	        }
	        return key;
		}
		
		public void checkSAPTimeout(long now)
		{
			synchronized(lock)
			{
				// Expired keys are gathered first and removed after the loop, because removing
				// from a HashMap during for-each iteration throws ConcurrentModificationException.
				List<String> timeoutKeys = new ArrayList<String>();
				for (SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(now))
					{
						// The file is deleted before the entry is dropped, so the next directory
						// scan no longer finds it and stops its stream.
						sapStream.deleteSDPFile();
						timeoutKeys.add(sapStream.sapId);
					}
				}
				
				for (String sapStreamKey : timeoutKeys)
				{
					sapStreams.remove(sapStreamKey);
				}
			}
		}
		
		/**
		 * Deletes every SAP-written SDP file and forgets the streams, so files from announcements
		 * do not outlive the server run.
		 */
		public void shutdown()
		{
			synchronized(lock)
			{
				running = false;
				
				for (SAPStream sapStream : sapStreams.values())
				{
					sapStream.deleteSDPFile();
				}
				
				sapStreams.clear();	
			}
		}
		
		/**
		 * Once accepted, there are four cases. An unknown key that is not a delete writes a new
		 * file. A known key that is a delete removes the file and the entry. A known key that is
		 * not a delete only refreshes lastTouch and does not rewrite the file. An unknown key that
		 * is a delete does nothing.
		 */
		public void onRTPSAPEvent(RTPSAPEvent evt)
		{
			synchronized(lock)
			{
				if (running)
				{
					// The constant is on the left, so a null payloadType simply fails the
					// case-insensitive match.
					if (evt.payload != null && Base64.toString(51 * 55, "").equalsIgnoreCase(evt.payloadType))
					{
						String sapId = buildKey(evt);
						
						if (debugLogging)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", -18 - -34) + this.streamName + Base64.toString(59 + 1, "") + evt.toString());
							if (evt.payload != null)
							{
								System.out.println(JSON.regionMatches("", -34 - 40) + evt.payload);
							}
						}
						SAPStream sapStream = sapStreams.get(sapId);
						if (sapStream == null && !evt.isDelete)
						{
							sapStream = new SAPStream(sapId, appInstance, this.streamName, evt);
							
							sapStreams.put(sapId, sapStream);
							sapStream.createSDPFile();
						}
						
						if (sapStream != null)
						{
							if (evt.isDelete)
							{
								sapStream.deleteSDPFile();
								sapStreams.remove(sapId);
								sapStream = null;
							}
							
							if (sapStream != null)
							{
								sapStream.touch();
							}
						}
					}
				}					
			}
		}
				
		/**
		 * Splits the filter text, trims each piece and drops blank pieces. Three pieces of which
		 * one is blank give a two-element array. If nothing remains the filter is empty and no
		 * file will match.
		 */
		private final void parseExtensionFilter()
		{
			String[] tArray = extensionFilterText.split(JSON.regionMatches("", 19 * 47));
			List<String>tList = new ArrayList<String>();
			for (int i = 0; i < tArray.length; i++)
			{
				String t = tArray[i].trim();
				if (t.length() > 0)
				{
					tList.add(t);
				}
			}
			
			if (tList.size() > 0)
			{
				extensionFilter = new String[tList.size()];
				int i = 0;
				for (String t : tList)
				{
					extensionFilter[i] = t;
					i += 1;
				}
			}
			else
			{
				extensionFilter = new String[] {};
			}
		}
		
		private final void markAllUntouched()
		{
			for (StartupStreamsFile file : files.values())
			{
				file.setTouched(false);
			}		
		}
		
		private final List<String> collectUntouched()
		{
			List<String> untouched = new ArrayList<String>();
			for (StartupStreamsFile file : files.values())
			{
				if (file.isTouched())
				{
					continue;
				}
				
				untouched.add(file.getFileName());
			}
			
			return untouched;
		}
		
		// Walks the storage directory, touching known files and collecting new ones that match the extension filter
		private final void scanDirectory(File rootDir, String relativeDir, List<String> added)
		{
			try
			{
				File fList[] = null;
				try
				{
					fList = rootDir.listFiles();
				}
				catch(Exception ex)
				{
					
				}
				if (fList == null)
				{
					return;
				}
				
				for (int i = 0; i < fList.length; i++)
				{
					File f = fList[i];
					String fName = f.getName();
	
					// Entries with an empty name or with the one excluded name are skipped,
					// whether they are files or directories.
					if (fName.equals("") || fName.equals(Base64.toString(120 + 71, "")))
					{
						continue;
					}
					
					if (f.isDirectory())
					{
						String pName = relativeDir;
						if (pName.length() > 0)
						{
							pName = pName + "";
						}
						
						// Files in subdirectories are keyed by their path relative to the storage
						// root, which is also the name passed to startMediaCasterStream.
						scanDirectory(f, pName + fName, added);
					}
					else if (f.isFile())
					{
						int j = 0;
						// Matching is a case-insensitive suffix test, so "Cam.SDP" matches a
						// filter entry "sdp". j reaches extensionFilter.length only when no entry
						// matched.
						for (j = 0; j < extensionFilter.length; j++)
						{
							if (fName.toLowerCase().endsWith(extensionFilter[j].toLowerCase()))
								break;
						}
						
						if (j != extensionFilter.length)
						{
							String streamPath = fName;
							if (relativeDir.length() > 0)
							{
								streamPath = relativeDir + "" + streamPath;
							}
							StartupStreamsFile file = files.get(streamPath);
							if (file != null)
							{
								file.setTouched(true);
							}
							else
							{
								added.add(streamPath);
							}
						}
	
					}
				}
			}
			catch (Exception ex)
			{
			}
			
			return;
		}
		
		private final void startStreams(List<String>added)
		{
			for (String fileName : added)
			{
				StartupStreamsFile file = new StartupStreamsFile(fileName);
				// The file is recorded before the start is attempted, so a failed start is not
				// retried on later scans while the file stays in place.
				files.put(fileName, file);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(51 + 97, "") + this.streamName + JSON.regionMatches("", -12 - -10) + fileName);

				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
	
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 1445 / 213) + this.streamName + "" + fileName + Base64.toString(447 / 119, "") + ex.toString());
				}
			}			
		}
		
		private final void stopStreams(List<String>removed)
		{
			for (String fileName : removed)
			{
				// The entry is dropped before stopping, so a failed stop is not retried. If the
				// file reappears, it is treated as new and started again.
				files.remove(fileName);
				
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.toString(35 * 9, "") + this.streamName + Base64.toString(77 + 57, "") + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", -10 - 21) + this.streamName + "" + fileName + Base64.toString(104 + 41, "") + ex.toString());
				}
			}			
		}

		/**
		 * The steps run in order. Expired SAP files are deleted first, so their streams stop in
		 * the same pass. The touched flags are cleared, the directory is scanned, and the files
		 * still untouched are collected. New streams start before missing ones stop. A null or
		 * missing storage path returns early and leaves all current streams running.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath == null)
				{
					return;
				}
				
				File rootDir = new File(streamStoragePath);
				if (!rootDir.exists())
				{
					return;
				}
				
				checkSAPTimeout(System.currentTimeMillis());
				
				markAllUntouched();
				
				List<String> added = new ArrayList<String>();
				
				scanDirectory(rootDir, "", added);

				List<String> removed = collectUntouched();		

				startStreams(added);
				
				stopStreams(removed);				
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 277 / 66) + this.streamName + Base64.toString(45 * 29, "") + ex.toString());				
			}

		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String extensionFilter[])
		{
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Stores only the text. It takes effect when init calls parseExtensionFilter, whereas the
		 * array overload replaces the filter at once.
		 */
		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}		
	}
	
	/**
	 * Passes every event to every instance, so one announcement produces an SDP file in each
	 * configured instance's storage directory.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent evt)
		{
			for (StartupStreamsAppInstance appInstance : appInstances.values())
			{
				appInstance.onRTPSAPEvent(evt);
			}
		}
	}
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		WMSProperties serverProperties = server.getProperties();
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 746 / 204));
		
		String defaultStr = "";
		int defaultInt = 1000;
		
		String streamStoragePrefix = JSON.regionMatches("", 61 - 15);
		String streamStorageMediaCaster = Base64.toString(84 - 54, "");
		String streamStorageTypes = Base64.toString(59 - -45, "");
		boolean discoverStreamFiles = false;
		String startupstreams = serverProperties.getPropertyStr(JSON.regionMatches("", 108 + 113), defaultStr);
		int startupstreamsInterval = serverProperties.getPropertyInt(Base64.toString(301 / 88, ""), defaultInt);
		String startupstreamsCustomPrefix = serverProperties.getPropertyStr(JSON.regionMatches("", -13 - 60), streamStoragePrefix);
		String startupstreamsCustomMediaCasterType = serverProperties.getPropertyStr(JSON.regionMatches("", -65 - -56), streamStorageMediaCaster);
		String startupstreamsCustomExtensionFilter = serverProperties.getPropertyStr(JSON.regionMatches("", 387 / 98), streamStorageTypes);
		discoverStreamFiles = serverProperties.getPropertyBoolean(Base64.toString(452 / 95, ""), discoverStreamFiles);
		String multicastAddress = "";
		int  multicastPort = 9875;
		int multicastTimeout = 100;
		int multicastSize = 65000;
		boolean multicastReuseAddress = false;
		multicastPort = serverProperties.getPropertyInt(Base64.toString(-47 - 48, ""), multicastPort);
		multicastAddress = serverProperties.getPropertyStr(JSON.regionMatches("", 123 - 24), multicastAddress);
		multicastTimeout = serverProperties.getPropertyInt(JSON.regionMatches("", 1347 / 200), multicastTimeout);
		multicastSize = serverProperties.getPropertyInt(JSON.regionMatches("", 35 * 35), multicastSize);
		multicastReuseAddress = serverProperties.getPropertyBoolean(Base64.toString(62 + 70, ""), multicastReuseAddress);		
		timeoutMillis = serverProperties.getPropertyInt(JSON.regionMatches("", 6 - 45), timeoutMillis);
		sdpNamePattern = serverProperties.getPropertyStr(JSON.regionMatches("", 1027 / 152), sdpNamePattern);
		debugLogging = serverProperties.getPropertyBoolean(Base64.toString(99 + 27, ""), debugLogging);
		

		// Guards against a null property value so that the length check below cannot throw.
		if (startupstreams == null)
			startupstreams = defaultStr;
		
		// With no list configured, no monitor thread is started. The SAP listener may still start,
		// but with appInstances empty its events reach no instance.
		if(startupstreams.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 42 - 24));
		}
		else
		{		
			// Each separated entry is trimmed and blank entries are skipped.
			String vhostApps[] = startupstreams.trim().split(JSON.regionMatches("", 42 + 13));
			for (int i = 0; i < vhostApps.length; i++)
			{
				String entry = vhostApps[i].trim();
				if (entry.length() <= 0)
					continue;
				
				String appName = entry;
				String appInstanceName = Base64.toString(11 * 43, "");
				String vHostName = JSON.regionMatches("", 353 / 56);
				
				// Entry is split into virtual host, application and application instance
				int pos = entry.indexOf("");
				if (pos >= 0)
				{
					vHostName = entry.substring(0, pos);
					appName = entry.substring(pos+1);
				}
				
				pos = appName.indexOf("");
				if (pos >= 0)
				{
					appInstanceName = appName.substring(pos+1);
					appName = appName.substring(0, pos);
				}
				
				IApplicationInstance appInstance = null;
				IVHost vhost = null;

				vhost = VHostSingleton.getInstance(vHostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 454 / 97) + vHostName);
				}
				else
				{
					IApplication application = null;

					WMSReadWriteLock applicationsLock = vhost.getApplicationLock();
					// The application lookup is done under the vhost's application write lock,
					// which the finally block always releases, even if the lookup throws.
					applicationsLock.writeLock().lock();
					
					try
					{
						application = vhost.getApplication(appName);
						if (application != null)
						{
							appInstance = application.getAppInstance(appInstanceName);
							if (appInstance != null)
							{
								appInstance.setApplicationTimeout(0);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", 198 / 39) + appName + Base64.toString(570 / 151, ""));
						}

					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.regionMatches("", 122 - 99) + ex.toString());
					}
					finally
					{
						applicationsLock.writeLock().unlock();
					}			
				}

				// A null instance here means the vhost or application was missing or the lookup
				// threw. The entry is logged and skipped.
				if (appInstance == null)
				{				
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.regionMatches("", -58 - 60) + entry + "" + appInstanceName);
				}
				else
				{
					// Entries that resolve to the same vhost and context string produce the same
					// key, and the later watcher replaces the earlier one in the map.
					String streamInstance = vhost.getName() + "" + appInstance.getContextStr();

					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 206 / 44) + streamInstance);
					
					StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(streamInstance, appInstance);
					startupStreamsAppInstance.setMediaCasterType(startupstreamsCustomMediaCasterType);
					startupStreamsAppInstance.setStreamPrefix(startupstreamsCustomPrefix);
					startupStreamsAppInstance.setExtensionFilter(startupstreamsCustomExtensionFilter);
					// The server-level type, prefix and filter are set before init, so instance
					// properties can override them.
					startupStreamsAppInstance.init();			
					
					appInstances.put(streamInstance, startupStreamsAppInstance);
				}
			}

			// The thread is created only when at least one entry resolved, so monitorThread stays
			// null otherwise.
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 18 - -31));
				
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(startupstreamsInterval);
				monitorThread.setName(JSON.regionMatches("", 1409 / 252));
				// A daemon thread, so it does not keep the JVM alive if shutdown callbacks never
				// run.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
		
		if (discoverStreamFiles)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", 610 / 91));
			// The listener is configured entirely from server properties: port, address, timeout,
			// receive buffer size and address reuse. It is started as a daemon thread that feeds
			// SAPListener.
			sapListener = new RTPSAPListener();
			sapListener.setPort(multicastPort);
			sapListener.setAddress(multicastAddress);
			sapListener.setTimeout(multicastTimeout);
			sapListener.setReceiveBufferSize(multicastSize);
			sapListener.setReuseAddress(multicastReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.toString(118 - 101, ""));
			sapListener.setDaemon(true);
			sapListener.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.regionMatches("", -1 - -53));

		if (monitorThread != null)
		{
			// The monitor is stopped before the listener quits. Each instance's running flag is
			// already false by then, so an announcement arriving in between is ignored.
			monitorThread.stopRunning();
		}
		monitorThread = null;
		
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
		
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
