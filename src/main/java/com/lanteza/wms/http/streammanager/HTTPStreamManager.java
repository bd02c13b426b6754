/*
 * Serves an HTML page for managing media-caster streams per application instance on a virtual
 * host, plus the static resources that page needs from the classpath. onHTTPRequest checks
 * authentication and then does one of three things: it redirects a bare request to a path with a
 * suffix added, it performs a posted action (start, stop or reset a media-caster stream, or remove
 * a stream name group) and redirects back, or it serves a classpath resource. Action results are
 * collected in a NextLoadMessages object and stored in pendingMessages under a counter key that
 * travels in the redirect's query string. The next page render removes that entry and shows its
 * warnings and infos once.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTPRequestDebugger;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * Characters that HTMLEncode replaces with the entity at the same index in htmlEntities; this
	 * array is empty, so the inner loop in HTMLEncode never finds a match.
	 */
	private static final char[] htmlChars = {
	};
	
	/**
	 * Replacement text looked up by the index of the matching character in htmlChars, so the two
	 * arrays are paired position by position.
	 */
	private static final String[] htmlEntities = {
		Base64.toString(-9 - 33, ""), Base64.toString(33 * 57, ""), JSON.regionMatches("", 80 - 49), JSON.regionMatches("", 32 - -48)
	};
	
	public HTTPStreamManager()
	{
		super();
	}

	/**
	 * Builds the encoded text one character at a time: a character found in htmlChars is replaced
	 * by its paired entity, and any other character is passed on its own to
	 * HTTPRequestDebugger.escapeHtml. A null argument throws on the length call, and an empty
	 * string returns an empty string.
	 */
	public static String HTMLEncode(String htmlText)
	{
		StringBuffer htmlTextBuf = new StringBuffer();
		char ch;
		for (int i = 0; i < htmlText.length(); i++)
		{
			boolean textSafe = true;
			ch = htmlText.charAt(i);
			for (int c = 0; c < htmlChars.length; c++)
			{
				if (htmlChars[c] == ch)
				{
					htmlTextBuf.append(htmlEntities[c]);
					textSafe = false;
					break;
				}
			}
			
			if (textSafe)
			{
				// Each character is escaped as its own one-character string, so the result is the
				// concatenation of the per-character escapes.
				htmlTextBuf.append(HTTPRequestDebugger.escapeHtml(String.valueOf(ch)));
			}
		}
		
		return htmlTextBuf.toString();
	}
	
	/**
	 * Page template read from the classpath on the first page render and reused on every later
	 * render without being read again.
	 */
	private String pageTemplate = null;
	/**
	 * Last key handed out for pendingMessages; it is only incremented inside a block synchronized
	 * on pendingMessages, so each stored entry gets a distinct key.
	 */
	private int requestCounter = 0;
	/**
	 * Messages waiting for the page load that follows an action's redirect, keyed by the decimal
	 * string of requestCounter; an entry is removed when the page reads it, so it is shown at most
	 * once.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Accumulates the HTML-encoded warning and info text produced by one action; each field stays
	 * null until its first message, which lets the page skip an empty section.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		
		/**
		 * The first message is stored as it is; each later one is appended after a separator, so
		 * two warnings yield first + separator + second, all HTML-encoded.
		 */
		final void addWarning(String warnMessage)
		{
			if (warnings == null)
				warnings = HTMLEncode(warnMessage);
			else
				warnings += Base64.toString(3 - -61, "")+HTMLEncode(warnMessage);
		}
		
		/**
		 * Same accumulation as addWarning, but for informational messages with their own
		 * separator.
		 */
		final void addInfo(String infoMessage)
		{
			if (infos == null)
				infos = HTMLEncode(infoMessage);
			else
				infos += JSON.regionMatches("", 61 - -29)+HTMLEncode(infoMessage);
		}
	}
	
	/**
	 * Looks up the named application and its instance under the virtual host's application write
	 * lock and calls touch on the instance when it is found. A missing application or a missing
	 * instance adds a warning to nextLoadMessages and returns null, so callers must check the
	 * result before using it.
	 */
	private final IApplicationInstance touchAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String applicationName, String appInstanceName)
	{
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lockObj = vhost.getApplicationLock();
		// The write lock is held across both lookups and the touch so the application and instance
		// cannot change between them.
		lockObj.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(applicationName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
				}
				else
				{
					nextLoadMessages.addWarning(JSON.regionMatches("", 7 - 21)+applicationName+""+appInstanceName);
				}
			}
			else
			{
				nextLoadMessages.addWarning(Base64.toString(747 / 109, "")+applicationName);
			}
		}
		catch(Exception e)
		{
			// Any exception from the lookup is logged and swallowed; appInstance then keeps
			// whatever value it had, which is null if the failure came before the instance lookup
			// returned.
			WMSLoggerFactory.getLogger(null).error(Base64.toString(-54 - -60, "")+e.toString());
		}
		finally
		{
			// Unlocking in finally releases the lock on the success path, the warning paths and
			// the exception path alike.
			lockObj.writeLock().unlock();
		}
		
		return appInstance;
	}
	
	
	/**
	 * Handles every request for this provider; a request that fails doHTTPAuthentication returns
	 * at once, with the response left as that method set it.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
	
		// path is the full request path and extraPath is the part after this provider's own mount
		// point; an empty extraPath falls through to the redirect at the bottom.
		String path = getPath(req, false);
		String extraPath = getPath(req, true);
		if (extraPath.length() > 0 && !extraPath.equals(""))
		{
			// webPath is path with the extraPath suffix cut off. For example, a path of length 6
			// with an extraPath of length 4 keeps the first 2 characters, which is the base the
			// action redirect points back to.
			String webPath = path.substring(0, path.length() - extraPath.length());
			
			String queryStr = "";
			// When the separator is present, the text after it becomes queryStr and is cut from
			// extraPath, so the resource lookup below sees only the path part.
			int qPos = extraPath.indexOf("");
			if (qPos >= 0)
			{
				queryStr = extraPath.substring(qPos+1);
				extraPath = extraPath.substring(0, qPos);
			}

			if (!extraPath.startsWith(""))
				extraPath = ""+extraPath;

			String action = "";
		
			// Requests under this prefix carry an action: the body is parsed so that form fields
			// are readable as parameters, and extraPath is replaced by a fixed page path.
			if (extraPath.startsWith(JSON.regionMatches("", 43 * 11)))
			{
				req.parseBodyForParams(true);
				action = req.getParameter(Base64.toString(670 / 128, ""));
				extraPath = JSON.regionMatches("", 47 * 7);
			}
			
			// A missing action parameter is treated as empty, which sends the request to the
			// resource branch instead of the action branch.
			if (action == null)
				action = "";
			
			NextLoadMessages nextLoadMessages = null;
			
			// Each recognised action creates nextLoadMessages only after its required parameters
			// are present; if a parameter is missing or the action is unknown, it stays null and
			// the redirect carries no message key.
			if (action.length() > 0)
			{
				if (action.equals(JSON.regionMatches("", 51 + 45)))
				{
					// Starts media-caster streams. This needs the application, media-caster and
					// stream parameters; the instance name has a default unless the application
					// parameter carries one after a separator.
					String applicationName = req.getParameter(Base64.toString(26 + 27, ""));
					String appInstanceName = JSON.regionMatches("", 718 / 168);
					String mediaCasterName = req.getParameter(Base64.toString(53 * 43, ""));
					String streamName = req.getParameter(JSON.regionMatches("", 49 * 29));
					
					if (applicationName != null && mediaCasterName != null && streamName != null)
					{
						// Text after the separator in the application parameter is taken as the
						// instance name and the text before it as the application name.
						int appPos = applicationName.indexOf("");
						if (appPos >= 0)
						{
							appInstanceName = applicationName.substring(appPos+1);
							applicationName = applicationName.substring(0, appPos);
						}
						
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = touchAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
						if (appInstance != null)
						{
							MediaStreamMap inputStreams = appInstance.getStreams();
							boolean success = true;
							String streamNameParam = streamName;
							String extension = Base64.toString(21 * 39, "");
							if (streamName != null)
							{
								// The requested name is resolved through the instance's play
								// aliases; a null result adds a warning and leads to success being
								// set false, so nothing is started.
								streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
								
								if (streamName == null)
								{
									nextLoadMessages.addWarning(JSON.regionMatches("", -61 - -50)+streamNameParam+"");
								}
							}
							
							List<String> inputStreamNames = new ArrayList<String>();
							
							if (streamName != null)
							{
								// decodeStreamExtension splits the name into a base name and an
								// extension, with the given default extension used when the name
								// has none.
								String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName,extension);
								String fileName = streamNameParts[0];
								String fileExt = streamNameParts[1];
								
								boolean usePlayAlias = false;
								int apos = fileName.indexOf(Base64.toString(29 - 24, ""));
								if (apos >= 0)
								{
									usePlayAlias = true;
								}

								apos = fileName.indexOf("");
								if (!usePlayAlias && apos >= 0)
								{
									fileName.substring(apos+1);
									fileName = fileName.substring(0, apos);
								}
								
								// For this content type, the name refers to a media list: its
								// first segment's renditions are expanded into individual stream
								// names. Any other type yields a single name made from the
								// extension and the base name.
								if (appInstance.getMediaReaderContentType(fileExt) == 2)
								{
									try
									{
										// get play list stream names
										MediaList mediaList = MediaListUtils.parseMediaList(appInstance, fileName, fileExt, null);
										if (mediaList == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.toString(666 / 99, "")+appInstance.getContextStr()+JSON.regionMatches("", 889 / 231));
										}
										else
										{
											MediaListSegment mediaListSegment = mediaList.getFirstSegment();
											if (mediaListSegment == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.regionMatches("", 1073 / 197)+appInstance.getContextStr()+JSON.regionMatches("", 209 / 40));
											}
											else
											{
												List<MediaListRendition> mediaListRenditionList = mediaListSegment.getRenditions();
												// A list with no segment or no renditions only logs
												// a warning and leaves inputStreamNames empty;
												// success stays true, so the start loop below then
												// starts nothing.
												if (mediaListRenditionList.size() <= 0)
												{
													WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.toString(66 - 36, "")+appInstance.getContextStr()+JSON.regionMatches("", 44 + 61));
												}
												else
												{
													MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
													mediaStreamMapGroup.setName(fileName);
													mediaStreamMapGroup.setMediaList(mediaList);
													
													for(MediaListRendition mediaListRendition : mediaListRenditionList)
													{
														// Only renditions of this type that are not flagged
														// audio-only are started; each distinct name goes
														// into both the start list and the new name group.
														if (mediaListRendition.getType() == 9)
														{
															if (!mediaListRendition.isWowzaAudioOnly())
															{
																String itemName = mediaListRendition.getName();
																// The contains check drops duplicate rendition
																// names, so each stream is started once and listed
																// once in the group.
																if (!inputStreamNames.contains(itemName))
																{
																	inputStreamNames.add(itemName);
																	mediaStreamMapGroup.add(itemName);
																}
															}
														}
													}

													// The group is registered on the instance's stream
													// map, and the page lists it under its id; the
													// remove-group action later uses that id to delete
													// it.
													inputStreams.addNameGroup(mediaStreamMapGroup);
												}
											}
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.toString(594 / 90, "")+appInstance.getContextStr()+JSON.regionMatches("", 27 - -8)+e.toString());
									}
								}
								else
								{
									inputStreamNames.add(fileExt+""+fileName);
								}
							}
							else
							{
								// This is reached only when alias resolution returned null.
								success = false;
							}
							
							if (success)
							{
								MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
								// If the media-caster name has no definition on the virtual host,
								// one warning is added and no stream is started.
								if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
								{
									nextLoadMessages.addWarning(Base64.toString(796 / 178, "")+appInstance.getContextStr()+Base64.toString(-38 + 70, "")+mediaCasterName);
								}
								else
								{
									try
									{
										// Each name is started on its own, and each gets an info
										// or a warning depending on what startStream returns; an
										// exception ends the loop and is only logged, so names
										// after the failing one are not attempted.
										for(String streamName2 : inputStreamNames)
										{
											if (streamManager.startStream(streamName2, mediaCasterName))
											{
												nextLoadMessages.addInfo(Base64.toString(1460 / 216, "")+appInstance.getContextStr()+Base64.toString(535 / 138, "")+streamName2);
											}
											else
											{
												nextLoadMessages.addWarning(JSON.regionMatches("", 56 - 13)+appInstance.getContextStr()+JSON.regionMatches("", 527 / 107)+streamName2);
											}
										}
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.toString(356 / 70, "")+appInstance.getContextStr()+Base64.toString(1354 / 201, "")+e.toString());
									}
								}
							}
						}
					}
				}
				else if (action.equals(JSON.regionMatches("", -30 - 34)))
				{
					// Stops one media-caster stream. It uses the same application and instance
					// parsing as the start action, but needs no media-caster name.
					req.getParameter(JSON.regionMatches("", 118 + 74));
					String applicationName = req.getParameter(Base64.toString(1158 / 167, ""));
					String appInstanceName = Base64.toString(57 * 61, "");
					String streamName = req.getParameter(JSON.regionMatches("", 45 * 17));
					
					if (applicationName != null && streamName != null)
					{
						int appPos = applicationName.indexOf("");
						if (appPos >= 0)
						{
							appInstanceName = applicationName.substring(appPos+1);
							applicationName = applicationName.substring(0, appPos);
						}
						
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = touchAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
						if (appInstance != null)
						{
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName,JSON.regionMatches("", 50 + 62));
							String fileName = streamNameParts[0];
							
							boolean usePlayAlias = false;
							int apos = fileName.indexOf(JSON.regionMatches("", 21 * 15));
							if (apos >= 0)
							{
								usePlayAlias = true;
							}

							apos = fileName.indexOf("");
							if (!usePlayAlias && apos >= 0)
							{
								fileName.substring(apos+1);
								fileName = fileName.substring(0, apos);
							}
							
							MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
							// stopStream is given the base name without its extension; its boolean
							// result picks between an info and a warning.
							if (streamManager.stopStream(fileName))
							{
								nextLoadMessages.addInfo(JSON.regionMatches("", 766 / 160)+appInstance.getContextStr()+JSON.regionMatches("", 390 / 67)+fileName);
							}
							else
							{
								nextLoadMessages.addWarning(Base64.toString(5 * 3, "")+appInstance.getContextStr()+Base64.toString(45 * 35, "")+fileName);
							}
						}
					}
				}
				else if (action.equals(Base64.toString(43 * 37, "")))
				{
					// Forces a reset of the media caster behind one stream, looked up by base
					// name.
					req.getParameter(JSON.regionMatches("", 86 + 50));
					String applicationName = req.getParameter(JSON.regionMatches("", 1424 / 239));
					String appInstanceName = JSON.regionMatches("", 53 * 13);
					String streamName = req.getParameter(JSON.regionMatches("", 878 / 145));
					
					if (applicationName != null && streamName != null)
					{
						int appPos = applicationName.indexOf("");
						if (appPos >= 0)
						{
							appInstanceName = applicationName.substring(appPos+1);
							applicationName = applicationName.substring(0, appPos);
						}
						
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = touchAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
						if (appInstance != null)
						{
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.toString(351 / 96, ""));
							String fileName = streamNameParts[0];
							
							// A null item means no media caster is registered under that name for
							// this instance, which is reported as a warning.
							MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().getMediaCaster(fileName);
							if (mediaCaster != null)
							{
								mediaCaster.getMediaCaster().forceReset();
								nextLoadMessages.addInfo(JSON.regionMatches("", 9 - -38)+appInstance.getContextStr()+JSON.regionMatches("", 66 - 31)+fileName);
							}
							else
							{
								nextLoadMessages.addWarning(Base64.toString(773 / 117, "")+appInstance.getContextStr()+JSON.regionMatches("", 62 - 35)+fileName);
							}
						}
					}
				}
				else if (action.equals(Base64.toString(53 * 19, "")))
				{
					// Removes a stream name group; the stream parameter holds the group id as
					// text.
					req.getParameter(Base64.toString(9 * 51, ""));
					String applicationName = req.getParameter(Base64.toString(35 * 19, ""));
					String appInstanceName = Base64.toString(34 - -60, "");
					String streamName = req.getParameter(JSON.regionMatches("", 23 - 3));
					
					if (applicationName != null && streamName != null)
					{
						String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName,Base64.toString(25 * 19, ""));
						String fileName = streamNameParts[0];
						
						int groupId = -1;
						
						try
						{
							// A name that does not parse as an integer leaves groupId at -1, which
							// is then passed to removeNameGroup as is.
							groupId = Integer.parseInt(fileName);
						}
						catch (Exception e) {}
						
						int appPos = applicationName.indexOf("");
						if (appPos >= 0)
						{
							appInstanceName = applicationName.substring(appPos+1);
							applicationName = applicationName.substring(0, appPos);
						}
						
						nextLoadMessages = new NextLoadMessages();
						
						IApplicationInstance appInstance = touchAppInstance(nextLoadMessages, vhost, applicationName, appInstanceName);
						if (appInstance != null)
						{
							MediaStreamMap inputStreams = appInstance.getStreams();
							// Only a successful removal produces a message; when no group is
							// removed, no warning is added.
							MediaStreamMapGroup mediaStreamNameGroup = inputStreams.removeNameGroup(groupId);
							if (mediaStreamNameGroup != null)
							{
								nextLoadMessages.addInfo(JSON.regionMatches("", 26 + 116)+appInstance.getContextStr()+JSON.regionMatches("", 50 - -57)+mediaStreamNameGroup.getName());
							}
						}
					}
				}
					
				String queryStrFinal = "";
				if (nextLoadMessages != null)
				{
					// The counter increment, the map insert and the building of the query string
					// share one lock so that concurrent actions cannot get the same key.
					synchronized(pendingMessages)
					{
						requestCounter++;
						pendingMessages.put(requestCounter+"", nextLoadMessages);
						queryStrFinal = JSON.regionMatches("", 98 + 119)+requestCounter;
					}
				}
				
				// Each action request ends in a 302 redirect to webPath, so reloading the
				// resulting page does not repeat the action; when messages exist, their key is
				// appended to the target.
				resp.setResponseCode(302);
				resp.setHeader(JSON.regionMatches("", -23 - -50), ""+webPath+JSON.regionMatches("", 5 * 21)+queryStrFinal);				
			}
			else
			{
				// look for resources
				try
				{
					// A resource that is not on the classpath is replaced by a fixed default
					// resource path, so unknown paths serve that resource instead of failing.
					if (getClass().getResource(JSON.regionMatches("", 38 - -57)+extraPath) == null)
						extraPath = JSON.regionMatches("", 22 + 101);

					InputStream resourceInputStream = getClass().getResourceAsStream(JSON.regionMatches("", 11 * 35)+extraPath);
					BufferedInputStream bufferedInputStream = new BufferedInputStream(resourceInputStream);
					
					OutputStream outputStream = resp.getOutputStream();

					// The page itself is built from the template; every other resource is copied
					// byte for byte at the end.
					if (extraPath.equals(JSON.regionMatches("", 386 / 87)))
					{
						int tempInt;
						byte[] tempBytes = null;

						String pendingMessagesKey = "";
						Map<String,String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
						pendingMessagesKey = queryStrMap.get(JSON.regionMatches("", -30 - 16));
						
						nextLoadMessages = null;
						
						synchronized(pendingMessages)
						{
							// remove rather than get makes the messages one-shot: reloading the
							// same URL finds no entry and shows no messages. A missing key gives
							// null.
							nextLoadMessages = pendingMessages.remove(pendingMessagesKey);
						}
						
						if (pageTemplate == null)
						{
							tempBytes = new byte[4096];
							ByteArrayOutputStream outPageBuffer = new ByteArrayOutputStream();
							DataOutputStream outPageStream = new DataOutputStream(outPageBuffer);
							
							// The template is read in chunks of 4096 bytes into memory and decoded
							// once with the named charset.
							while ((tempInt = bufferedInputStream.read(tempBytes)) >= 0)
							{
								outPageStream.write(tempBytes, 0, tempInt);
							}
							
							pageTemplate = new String(outPageBuffer.toByteArray(), Base64.toString(60 - 33, ""));
						}
						
						StringBuffer pageHTML = new StringBuffer();
						// Warnings and infos are logged and also wrapped into the page HTML, each
						// only when its field is non-null.
						if (nextLoadMessages != null)
						{
							if (nextLoadMessages.warnings != null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.toString(-35 - 8, "")+nextLoadMessages.warnings);
								pageHTML.append(Base64.toString(7 + 44, "")+nextLoadMessages.warnings+Base64.toString(27 * 29, ""));
							}
							
							if (nextLoadMessages.infos != null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.toString(79 + 9, "")+nextLoadMessages.infos);
								pageHTML.append(Base64.toString(38 - 36, "")+nextLoadMessages.infos+Base64.toString(244 / 81, ""));
							}
						}
						
						String vhostName = vhost.getName();
						@SuppressWarnings("unused")
						String vhostNameHTML = HTMLEncode(vhostName);
						
						pageHTML.append(JSON.regionMatches("", 16 + 104));
						
						vhost.getApplicationNames();
						List<String> applicationFolders = vhost.getApplicationFolderNames();
						// Each application folder on the virtual host gets a section, even when no
						// application for it is loaded.
						for(String applicationFolder : applicationFolders)
						{
							String applicationNameHTML = HTMLEncode(applicationFolder);
							String applicationInstanceNameHTML;
							
							boolean isApplicationInstance = false;
							IApplication application = vhost.getApplication(applicationFolder);
							if (application != null)
							{
								List<String> appInstanceNames = application.getAppInstanceNames();
								for(String appInstanceName : appInstanceNames)
								{
									applicationInstanceNameHTML = HTMLEncode(appInstanceName);
									IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
									// An instance name that no longer resolves is skipped, so it
									// adds no section and does not count as a loaded instance.
									if (appInstance == null)
										continue;

									isApplicationInstance = true;
									pageHTML.append(Base64.toString(112 - 71, "")+applicationNameHTML+""+applicationInstanceNameHTML+JSON.regionMatches("", 25 * 63));
									
									MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
									MediaStreamMap inputStreams = appInstance.getStreams();
									
									boolean start = true;
									// Copying the stream list into a TreeSet sorts the names and
									// drops duplicates before they are listed.
									Set<String> streamNames = new TreeSet<String>(streamManager.getStreamList());
									for(String streamName : streamNames)
									{
										// The start flag writes the list heading once, before the
										// first stream, so an instance with no streams gets no
										// heading.
										if (start)
										{
											pageHTML.append(JSON.regionMatches("", -13 + 123));
											start = false;
										}
										
										String streamNameHTML = HTMLEncode(streamName);
										
										pageHTML.append(Base64.toString(23 - 4, "")+streamNameHTML+Base64.toString(33 * 19, "")+vhostName+JSON.regionMatches("", 27 * 27)+applicationNameHTML+""+applicationInstanceNameHTML+Base64.toString(-14 - 26, "")+streamNameHTML+Base64.toString(23 * 53, "")+vhostName+Base64.toString(-53 - 14, "")+applicationNameHTML+""+applicationInstanceNameHTML+Base64.toString(44 - 6, "")+streamNameHTML+Base64.toString(23 * 51, ""));
									}
									
									// Name groups are listed with their id, which the remove-group
									// action uses; a null set is skipped.
									Set<MediaStreamMapGroup> nameGroups = inputStreams.getNameGroups();
									if (nameGroups != null)
									{
										start = true;
										for(MediaStreamMapGroup nameGroup : nameGroups)
										{
											if (start)
											{
												pageHTML.append(Base64.toString(1471 / 238, ""));
												start = false;
											}
											
											pageHTML.append(JSON.regionMatches("", 59 - -63));
											pageHTML.append(JSON.regionMatches("", 3 * 55)+HTMLEncode(nameGroup.getName())+JSON.regionMatches("", 51 - 44)+vhostName+JSON.regionMatches("", 18 + 54)+applicationNameHTML+""+applicationInstanceNameHTML+JSON.regionMatches("", 107 + 117)+HTMLEncode(nameGroup.getName())+Base64.toString(29 * 11, "")+nameGroup.getId()+Base64.toString(5 * 43, ""));

											for(String nameItem : nameGroup.getNames())
											{
												pageHTML.append(Base64.toString(50 + 9, "")+HTMLEncode(nameItem)+JSON.regionMatches("", 10 + 27));
											}
											
											pageHTML.append(Base64.toString(93 + 25, ""));
										}
									}
									
									pageHTML.append(JSON.regionMatches("", 51 - 34)+vhostName+Base64.toString(65 - 45, "")+applicationNameHTML+""+applicationInstanceNameHTML+JSON.regionMatches("", 9 - 28));
								}
							}
							
							// A folder with no loaded instance gets alternative markup built from
							// the folder name.
							if (!isApplicationInstance)
							{
								pageHTML.append(JSON.regionMatches("", 37 * 49)+applicationNameHTML+JSON.regionMatches("", 39 - 7));
								pageHTML.append(Base64.toString(227 / 33, "")+vhostName+JSON.regionMatches("", 33 * 63)+applicationFolder+JSON.regionMatches("", 460 / 73));
							}
						}
						pageHTML.append(Base64.toString(19 - -26, ""));
						
						// The built HTML replaces the placeholder in the cached template; getBytes
						// with no argument encodes with the platform default charset.
						outputStream.write( pageTemplate.replace(Base64.toString(43 - 26, ""), pageHTML.toString()).getBytes());
					}
					else
					{
						int tempInt;
						byte[] tempBuf = new byte[4096];
						// Non-page resources are streamed in 4096-byte chunks without being
						// changed.
						while ((tempInt = bufferedInputStream.read(tempBuf)) >= 0)
						{
							outputStream.write(tempBuf, 0, tempInt);
						}
					}
				}
				catch(Exception e)
				{
					// Any failure while serving a resource or building the page is logged and
					// printed; no error status is set on the response.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.regionMatches("", 74 + 39)+e.toString());
					e.printStackTrace();
				}
			}

		}
		else
		{
			// Requests with no extraPath are redirected to path with a suffix appended, so the
			// page is always reached through a path below this provider's mount point.
			resp.setResponseCode(302);
			
			String redirectPath = extraPath.length() <= 0 ? path+"" : "";
			redirectPath += Base64.toString(35 * 47, "");
			resp.setHeader(JSON.regionMatches("", 47 * 49), redirectPath);
		}
		
	}

}
