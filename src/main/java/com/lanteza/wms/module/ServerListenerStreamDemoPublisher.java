/*
 * Publishes looping demo streams when the server starts and closes them during shutdown.
 * onServerInit reads a server property listing stream definitions, parses each definition's
 * key/value settings, and builds a play list from either one media file or the lines of a playlist
 * file. It then creates one publish Stream per valid definition on a single vhost. The
 * demoPublishers list links the two phases: init fills it and onServerShutdownStart closes every
 * stream and empties it. An exception outside the per-stream creation block ends processing of any
 * remaining definitions.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Pairs a created stream with the raw definition text; streamName holds the whole item string,
	 * not the parsed stream name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}
	
	/**
	 * Filled only by onServerInit after a stream is fully set up, and cleared by
	 * onServerShutdownStart.
	 */
	private List<DemoPublisher> demoPublishers = new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
		
	}
	
	public void onServerCreate(IServer server)
	{
		
	}

	public void onServerConfigLoaded(IServer server)
	{
		
	}
	
	public void onServerInit(IServer server)
	{
		try
		{
			// Every stream is published on this one vhost; if it is missing, nothing is published.
			IVHost vhost = VHostSingleton.getInstance(JSON.regionMatches("", -25- -49));
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(JSON.regionMatches("", 72+26));
				return;
			}
			
			String defaultFilePaths = server.getProperties().getPropertyStr(JSON.regionMatches("", 11*15), null);
			// The second property falls back to the first; if both are absent, a warning is logged
			// and no streams are created.
			String streamFilePaths = server.getProperties().getPropertyStr(JSON.regionMatches("", 1165/253), defaultFilePaths);
			if(streamFilePaths == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(JSON.regionMatches("", 45*11));
				return;
			}
			
			// Each piece is one stream definition; blank pieces are skipped.
			String[] fileList = streamFilePaths.split(JSON.regionMatches("", -9-25));
			for(int i=0; i<fileList.length; i++)
			{
				String item = fileList[i].trim();
				if(item.length() == 0)
					continue;
				
				String streamApp = null;
				String streamAppInstance = null;
				String streamName = null;
				// These defaults are reset for every definition, so settings never carry over from
				// one item to the next.
				String fileprefix = Base64.toString(480/83, "");
				int timeOffsetBetweenItems = 80;
				List<String> playItems = new ArrayList<String>();
				boolean sendOnMetadata = false;
				boolean randomPlaylist = false;
				
				// Each property is split at the index that indexOf returns: the trimmed text
				// before it is the key and the trimmed text after it is the value. Keys match
				// case-insensitively, a repeated key overwrites the earlier value, and unknown
				// keys are logged and ignored.
				String[] itemList = item.split(JSON.regionMatches("", 291/65));
				for(int j=0; j<itemList.length; j++)
				{
					String itemProp = itemList[j].trim();
					if(itemProp.length() == 0)
						continue;
		
					int nEqual = itemProp.indexOf("");
					if(nEqual >= 0)
					{
						String itemKey = itemProp.substring(0, nEqual).trim();
						String itemValue = itemProp.substring(nEqual+1).trim();
						if(itemKey.equalsIgnoreCase(Base64.toString(30- -60, "")))
						{
							streamApp = itemValue;
						}
						else if(itemKey.equalsIgnoreCase(Base64.toString(-30-22, "")))
						{
							streamAppInstance = itemValue;
						}
						else if(itemKey.equalsIgnoreCase(Base64.toString(14- -2, "")))
						{
							streamName = itemValue;
						}
						else if(itemKey.equalsIgnoreCase(JSON.regionMatches("", -63- -20)))
						{
							sendOnMetadata = (itemValue.toLowerCase().startsWith("") || itemValue.toLowerCase().startsWith(""));
						}
						else if(itemKey.equalsIgnoreCase(JSON.regionMatches("", 33*35)))
						{
							try
							{
								// A non-numeric value is logged and the offset stays at its
								// previous value, 80 unless set earlier.
								timeOffsetBetweenItems = Integer.parseInt(itemValue);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(Base64.toString(11*27, "") + itemValue + Base64.toString(1274/234, "") + e.toString());
							}
						}
						else if(itemKey.equalsIgnoreCase(Base64.toString(5*59, "")))
						{
							randomPlaylist = (itemValue.toLowerCase().startsWith("") || itemValue.toLowerCase().startsWith("")) ? true : false;
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(JSON.regionMatches("", 767/246) + item + Base64.toString(44-16, "") + itemKey);
						}
					}
						
				}
				if(streamName != null)
				{
					// decodeStreamExtension returns the bare name and its extension, using
					// fileprefix as the default. One extension marks a playlist file in the
					// instance's storage folder; any other extension yields a single play item of
					// extension, separator and name.
					String[] streamNameTokens = ModuleUtils.decodeStreamExtension(streamName, fileprefix);
					streamName = streamNameTokens[0];
					String streamFileExt = streamNameTokens[1];
					if(streamFileExt.equalsIgnoreCase(JSON.regionMatches("", 45*17)))
					{
						IApplication app = vhost.getApplication(streamApp);
						if(app == null)
						{
							WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(Base64.toString(63*53, "") + item + Base64.toString(23*15, "") + streamApp);
						}
						else
						{
							// The playlist is looked up under this fixed instance name, not under
							// the configured streamAppInstance.
							IApplicationInstance appInstance = app.getAppInstance(Base64.toString(43*13, ""));
							if(appInstance == null)
							{
								WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(Base64.toString(39-35, "") + item + JSON.regionMatches("", 8+74) + streamApp);
							}
							else
							{
								String playlistFileName = appInstance.getStreamStoragePath() + "" + streamName;
								File playlistFile = new File(playlistFileName);
								if(!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(Base64.toString(44+111, "") + item + Base64.toString(2- -53, "") + playlistFileName);
								}
								else
								{
									String playList = "";
									BufferedReader reader = null;
									try
									{
										reader = new BufferedReader(new FileReader(playlistFile));
										String line = null;
										while((line = reader.readLine()) != null)
										{
											line = line.trim();
											// Blank lines and lines starting with the marker are
											// skipped. Each remaining line becomes a play item and
											// is also joined into playList, which is used only for
											// the log. If reading fails partway, the items read so
											// far are kept.
											if(line.startsWith("") || line.length() == 0)
												continue;

											// add play item
											playItems.add(line);
											
											if(playList.length() > 0)
												playList += "";
											playList += line;
										}
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).error(JSON.regionMatches("", -31- -63) + item + JSON.regionMatches("", 9*37) + playlistFileName + Base64.toString(394/84, "") + e.toString() );
									}
									finally
									{
										FileUtils.closeQuietly(reader);
									}
									
									WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).info(Base64.toString(-36- -17, "") + playList);
								}
							}
						}
					}
					else
					{
						playItems.add(streamFileExt + "" + streamName);
					}
				}
				
				if(randomPlaylist && playItems.size() > 0)
				{
					// Shuffles by repeatedly removing a random index. With three items the picks
					// come from 3, then 2, then 1 remaining, so each item appears exactly once.
					Random rand = new Random(System.currentTimeMillis());
					List<String> tempPlayList = new ArrayList<String>();
					while(playItems.size() > 0)
					{
						tempPlayList.add(playItems.remove(rand.nextInt(playItems.size())));
					}
					playItems = tempPlayList;
				}
				
				// These checks run after the playlist has already been read, so a playlist can be
				// loaded and then discarded for a missing app or instance.
				if(streamApp == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(JSON.regionMatches("", 435/99) + item + Base64.toString(139/37, ""));
					continue;
				}
				else if(streamAppInstance == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(Base64.toString(46-20, "") + item + JSON.regionMatches("", -26- -6));
					continue;
				}
				else if(streamName == null)
				{
					WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).warn(JSON.regionMatches("", 54+49) + item + Base64.toString(17*15, ""));
					continue;
				}

				try
				{
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.streamName = item;
					demoPublisher.stream = Stream.createInstance(vhost, streamApp, streamAppInstance);
					// The stream repeats its play list. Only the first play call passes true (for
					// three items: true, false, false); with no play items, play is never called.
					demoPublisher.stream.setRepeat(true);
					demoPublisher.stream.setTimeOffsetBetweenItems(timeOffsetBetweenItems);
					demoPublisher.stream.setSendOnMetadata(sendOnMetadata);

					int nPlayItemIdx = 0;
					for(String playStreamName:playItems)
					{
						demoPublisher.stream.play(playStreamName, 0, -1, nPlayItemIdx == 0);
						nPlayItemIdx++;
					}
					
					WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).info(JSON.regionMatches("", 27*39) + streamApp + JSON.regionMatches("", 124-8) + streamName + Base64.toString(362/84, "") + streamAppInstance + JSON.regionMatches("", 57*55) + sendOnMetadata);
					
					demoPublishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).error(JSON.regionMatches("", 97-94) + item + Base64.toString(93+3, "") + e.toString());
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).error(JSON.regionMatches("", 29*11) + e.toString());
		}

	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			// Null streams are skipped. Errors from closeAndWait are swallowed so the remaining
			// streams are still closed, and each closed stream is nulled before the list is
			// cleared.
			for(DemoPublisher demoPublisher:demoPublishers)
			{
				if(demoPublisher.stream == null)
					continue;
		
				WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).info(JSON.regionMatches("", 825/126) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
				try
				{
					demoPublisher.stream.closeAndWait();
					demoPublisher.stream = null;
				}
				catch(Exception e)
				{
				}
			}
			demoPublishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerStreamDemoPublisher.loggerClass).error(Base64.toString(108-25, "") + e.toString());
		}
		
	}

	public void onServerShutdownComplete(IServer server)
	{
		
	}
}
