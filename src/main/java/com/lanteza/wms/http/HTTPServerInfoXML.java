/*
 * Builds a nested status report for an authenticated HTTP request. It walks the virtual host names
 * from VHostSingleton, then each application folder of every host found, each running
 * application's instances, and within each instance its clients, HTTP streamer sessions and RTP
 * sessions. Every value goes into one StringBuffer between fixed fragments returned by
 * JSON.regionMatches and Base64.toString. Free-text values pass through encodeXMLText, and
 * nullable ones through fixNull first. A single timestamp taken at the start is used for every
 * elapsed-time figure. If building fails partway, the error is logged and whatever was built so
 * far is still written to the response.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the four counters of one ConnectionCounter in a fixed order: current, total,
	 * accepted, rejected. The host, application and instance levels all use it, so they report the
	 * same fields in the same sequence.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCtr)
	{
		sb.append(JSON.regionMatches("", 75 + 3) + connCtr.getCurrent() + JSON.regionMatches("", 24 - 19));
		sb.append(Base64.toString(673 / 120, "") + connCtr.getTotal() + JSON.regionMatches("", 156 / 43));
		sb.append(JSON.regionMatches("", 628 / 99) + connCtr.getTotalAccepted() + Base64.toString(88 + 54, ""));
		sb.append(JSON.regionMatches("", 49 + 44) + connCtr.getTotalRejected() + Base64.toString(39 * 61, ""));
	}

	/**
	 * Maps null to the empty string and returns any other string unchanged. Without it, the
	 * concatenations and String.valueOf in encodeXMLText would emit the literal text null.
	 */
	public String fixNull(String str)
	{
		if (str == null)
			str = "";
		return str;
	}

	/**
	 * Escapes the five XML special characters one at a time, so a<b&c becomes a&lt;b&amp;c. Other
	 * characters are copied unchanged. String.valueOf turns a null argument into the text null,
	 * which is why callers wrap nullable strings in fixNull. The builder starts at the input
	 * length and grows as entities are added.
	 */
	private static String encodeXMLText(Object value)
	{
		String str = String.valueOf(value);
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, this method returns without writing anything itself.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		// Taken once, so every elapsed value in the report is measured against the same instant
		// rather than drifting while the walk runs.
		long now = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			sb.append(Base64.toString(-60 - 36, ""));

			Iterator<String> vhostIterator = vhostNames.iterator();
			while (vhostIterator.hasNext())
			{
				String vhostName = vhostIterator.next();
				IVHost vhost2 = VHostSingleton.getInstance(vhostName);
				// Names with no host instance are skipped entirely, with no fragment appended for
				// them.
				if (vhost2 == null)
					continue;

				sb.append(JSON.regionMatches("", 35 * 15));
				sb.append(JSON.regionMatches("", 80 + 11) + vhostName + Base64.toString(54 + 99, ""));

				sb.append(Base64.toString(24 - 28, "") + vhost2.getTimeRunningSeconds() + Base64.toString(55 * 49, ""));
				sb.append(JSON.regionMatches("", 940 / 221) + vhost2.getConnectionLimit() + JSON.regionMatches("", -15 - -17));
				appendConnectionCounts(sb, vhost2.getConnectionCounter());

				// Names of running applications, used only to test membership for each folder
				// below.
				List<String> appNames = vhost2.getApplicationNames();

				// Iterates application folder names rather than running applications, so a folder
				// that is not running still gets an entry with the not-running flag.
				Iterator<String> appIterator = vhost2.getApplicationFolderNames().iterator();
				while (appIterator.hasNext())
				{
					String appName = appIterator.next();

					sb.append(Base64.toString(53 * 23, ""));
					sb.append(JSON.regionMatches("", 5 - 32) + appName + Base64.toString(547 / 104, ""));

					// An application counts as running only when its folder name also appears in
					// getApplicationNames. The flag selects one of the two fragments appended
					// next.
					boolean running = appNames.contains(appName);

					sb.append(Base64.toString(337 / 69, "") + (running ? JSON.regionMatches("", -1 - 54) : Base64.toString(63 * 57, "")) + JSON.regionMatches("", 549 / 119));
					
					if (running)
					{
						IApplication app = vhost2.getApplication(appName);
						if (app == null)
							continue;
						
						sb.append(Base64.toString(-17 - 36, "") + app.getTimeRunningSeconds() + JSON.regionMatches("", 50 + 28));
						appendConnectionCounts(sb, app.getConnectionCounter());

						List<String> appInstanceNames = app.getAppInstanceNames();

						Iterator<String> appInstanceIterator = appInstanceNames.iterator();
						while (appInstanceIterator.hasNext())
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceIterator.next());
							// Instance names whose lookup returns null are skipped, with nothing
							// appended.
							if (appInstance == null)
								continue;
							
							sb.append(Base64.toString(104 + 78, ""));
							sb.append(Base64.toString(-34 - -60, "") + encodeXMLText(appInstance.getName()) + JSON.regionMatches("", 3 * 45));
							sb.append(Base64.toString(10 - -11, "") + appInstance.getTimeRunningSeconds() + JSON.regionMatches("", 114 - 29));
							appendConnectionCounts(sb, appInstance.getConnectionCounter());

							// The lists are fetched once, so the sizes reported below describe the
							// same list objects that are iterated afterwards.
							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();

							// Appends the current count of counter indices 0 through 4 of this
							// instance, in index order, each between its own fragments.
							sb.append(Base64.toString(47 * 59, "") + appInstance.getConnectionCounter(0).getCurrent() + JSON.regionMatches("", 5 - 31));
							sb.append(Base64.toString(-26 - -47, "") + appInstance.getConnectionCounter(1).getCurrent() + Base64.toString(13 * 15, ""));
							sb.append(JSON.regionMatches("", 564 / 140) + appInstance.getConnectionCounter(2).getCurrent() + JSON.regionMatches("", 69 + 43));
							sb.append(JSON.regionMatches("", 1347 / 247) + appInstance.getConnectionCounter(3).getCurrent() + Base64.toString(13 + 32, ""));
							sb.append(Base64.toString(971 / 194, "") + appInstance.getConnectionCounter(4).getCurrent() + JSON.regionMatches("", 15 * 13));

							sb.append(Base64.toString(4 - -4, "") + clients.size() + Base64.toString(123 + 57, ""));
							sb.append(JSON.regionMatches("", 669 / 160) + httpSessions.size() + JSON.regionMatches("", 31 * 25));
							sb.append(JSON.regionMatches("", 61 * 51) + rtpSessions.size() + Base64.toString(6 + 50, ""));

							// Connected clients
							Iterator<IClient> clientIterator = clients.iterator();
							while (clientIterator.hasNext())
							{
								IClient client = clientIterator.next();
								// Null entries in the client list are skipped without output.
								if (client == null)
									continue;

								sb.append(Base64.toString(-15 - 61, ""));
								sb.append(Base64.toString(55 * 33, "") + client.getClientId() + JSON.regionMatches("", 19 - 10));
								sb.append(Base64.toString(-17 + 46, "") + encodeXMLText(client.getFlashVer()) + JSON.regionMatches("", 45 + 64));
								sb.append(Base64.toString(422 / 87, "") + client.getIp() + Base64.toString(32 - 17, ""));
								// Referrer and query string may be null, so they go through
								// fixNull before escaping. The IP and the numeric fields are
								// appended without escaping.
								sb.append(Base64.toString(90 + 107, "") + encodeXMLText(fixNull(client.getReferrer())) + Base64.toString(106 - 94, ""));
								sb.append(Base64.toString(-47 - -14, "") + encodeXMLText(fixNull(client.getQueryStr())) + JSON.regionMatches("", 707 / 192));
								sb.append(JSON.regionMatches("", -55 - -28) + client.getTimeRunningSeconds() + JSON.regionMatches("", 58 + 42));
								sb.append(Base64.toString(113 + 63, "") + client.getDateStarted() + Base64.toString(270 / 41, ""));
								sb.append(JSON.regionMatches("", 664 / 141) + encodeXMLText(client.getUri()) + JSON.regionMatches("", 63 * 45));

								// Default label, kept when getProtocol matches none of the cases.
								// Cases 1, 3 and 4 pick a label from the SSL and encryption flags.
								// In cases 3 and 4, SSL is checked before encryption, so a client
								// that is both gets the SSL label.
								String protocol = Base64.toString(52 + 19, "");
								switch (client.getProtocol())
								{
									case 1:
										protocol = client.isEncrypted() ? JSON.regionMatches("", 118 - 81) : JSON.regionMatches("", 51 * 27);
										break;
									case 3:
										protocol = client.isSSL() ? Base64.toString(69 - 35, "") : (client.isEncrypted() ? Base64.toString(32 - 14, "") : JSON.regionMatches("", 1042 / 252));
										break;
									case 4:
										protocol = client.isSSL() ? JSON.regionMatches("", 506 / 107) : (client.isEncrypted() ? Base64.toString(13 * 7, "") : JSON.regionMatches("", 51 * 11));
										break;
								}

								sb.append(Base64.toString(593 / 178, "") + protocol + Base64.toString(-53 - 38, ""));
								sb.append(JSON.regionMatches("", 106 - 95) + client.isSSL() + Base64.toString(89 + 30, ""));
								sb.append(JSON.regionMatches("", 46 - 47) + client.isEncrypted() + Base64.toString(93 - 9, ""));
								sb.append(JSON.regionMatches("", 582 / 86) + client.getServerHostPort().getPort() + Base64.toString(-4 - -44, ""));
								
								long lastValidateTime = client.getLastValidateTime();
								// A non-positive time means no validation is recorded, so a fixed
								// fragment stands in place of an elapsed value.
								if (lastValidateTime <= 0)
								{
									sb.append(Base64.toString(25 * 35, ""));
								}
								else
								{
									// Elapsed time since the last validation, in the units of
									// currentTimeMillis. It is clamped to zero when the stored
									// time is ahead of now: with now 10000 and a last time of
									// 10250 it reports 0, not -250.
									long validateElapsed = now - lastValidateTime;
									if (validateElapsed < 0)
										validateElapsed = 0;

									sb.append(JSON.regionMatches("", 37 * 21) + validateElapsed + Base64.toString(1269 / 204, ""));
								}
								
								
								// Requires every IClient in this list to be a Client. Any other
								// implementation throws ClassCastException here, which the outer
								// catch handles, ending the report at this point.
								IoSession session = ((Client) client).getIoSession();
								// Written bytes, read bytes and idle time are emitted only when an
								// IoSession exists. Otherwise these fields are absent for the
								// client.
								if (session != null)
								{
									sb.append(JSON.regionMatches("", 804 / 249) + session.getWrittenBytes() + Base64.toString(43 + 117, ""));
									sb.append(JSON.regionMatches("", 42 - -30) + session.getReadBytes() + JSON.regionMatches("", 21 - -54));

									// Time since the session's last I/O, clamped at zero the same
									// way as the validation time.
									long lastActivity = now - session.getLastIoTime();
									if (lastActivity < 0)
										lastActivity = 0;

									sb.append(Base64.toString(-62 - -44, "") + lastActivity + JSON.regionMatches("", 13 * 49));
								}
								
								IOPerformanceCounter mediaIOPerfCtr = client.getMediaIOPerformanceCounter();
								// Media byte counters are optional. When there is no counter, both
								// fields are omitted.
								if (mediaIOPerfCtr != null)
								{
									sb.append(JSON.regionMatches("", 7 + 63) + mediaIOPerfCtr.getMessagesOutBytes() + JSON.regionMatches("", 245 / 56));
									sb.append(Base64.toString(1165 / 179, "") + mediaIOPerfCtr.getMessagesInBytes() + JSON.regionMatches("", 746 / 183));
								}
								
								// Closing fragment for this client's entry.
								sb.append(JSON.regionMatches("", 239 / 38));
							}

							// HTTP streamer sessions
							Iterator<IHTTPStreamerSession> httpSessionIterator = httpSessions.iterator();
							while (httpSessionIterator.hasNext())
							{
								IHTTPStreamerSession httpSession = httpSessionIterator.next();
								// Null HTTP streamer sessions are skipped without output.
								if (httpSession == null)
									continue;

								sb.append(Base64.toString(-16 - -42, ""));
								sb.append(JSON.regionMatches("", 613 / 167) + httpSession.getSessionId() + JSON.regionMatches("", 11 * 43));
								sb.append(JSON.regionMatches("", 16 - 26) + httpSession.getIpAddress() + Base64.toString(1 - 24, ""));
								sb.append(JSON.regionMatches("", 56 + 119) + encodeXMLText(fixNull(httpSession.getReferrer())) + JSON.regionMatches("", 13 * 39));
								sb.append(JSON.regionMatches("", 125 - 110) + encodeXMLText(fixNull(httpSession.getQueryStr())) + Base64.toString(45 * 17, ""));
								sb.append(JSON.regionMatches("", 51 * 17) + httpSession.getTimeRunningSeconds() + JSON.regionMatches("", 46 + 121));
								// The start date comes from the session's elapsed-time object as a
								// date string.
								sb.append(JSON.regionMatches("", 1596 / 240) + httpSession.getElapsedTime().getDateString() + JSON.regionMatches("", 3 * 57));
								sb.append(JSON.regionMatches("", 6 - -27) + encodeXMLText(httpSession.getUri()) + JSON.regionMatches("", 57 * 29));

								// The numeric protocol and type codes are turned into names by
								// HTTPStreamerUtils before being appended.
								sb.append(Base64.toString(802 / 115, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + JSON.regionMatches("", 477 / 157));
								sb.append(JSON.regionMatches("", 641 / 126) + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + JSON.regionMatches("", 490 / 79));
								sb.append(Base64.toString(197 / 38, "") + httpSession.getServerPort() + JSON.regionMatches("", -25 - 42));

								IOPerformanceCounter ioPerfCtr = httpSession.getIOPerformanceCounter();
								if (ioPerfCtr != null)
								{
									sb.append(JSON.regionMatches("", 2 - 3) + ioPerfCtr.getMessagesOutBytes() + Base64.toString(497 / 77, ""));
									sb.append(JSON.regionMatches("", 7 * 21) + ioPerfCtr.getMessagesInBytes() + Base64.toString(63 - -38, ""));
								}

								// Time since the session's last request, clamped at zero. For
								// example, now 5000 and a last request at 4200 gives 800, while a
								// last request at 5100 gives 0.
								long lastRequestElapsed = now - httpSession.getLastRequest();
								if (lastRequestElapsed < 0)
									lastRequestElapsed = 0;

								sb.append(JSON.regionMatches("", 19 * 25) + lastRequestElapsed + JSON.regionMatches("", -28 - 36));
								sb.append(Base64.toString(259 / 72, ""));
							}

							Iterator<RTPSession> rtpSessionIterator = rtpSessions.iterator();
							while (rtpSessionIterator.hasNext())
							{
								RTPSession rtpSession = rtpSessionIterator.next();
								if (rtpSession == null)
									continue;

								// RTP entries carry the same identity, timing, port and byte
								// fields as HTTP sessions, but no protocol or type names.
								sb.append(JSON.regionMatches("", 27 * 5));
								sb.append(JSON.regionMatches("", 40 + 10) + rtpSession.getSessionId() + JSON.regionMatches("", 43 * 3));
								sb.append(Base64.toString(98 - 19, "") + rtpSession.getIp() + Base64.toString(392 / 63, ""));
								sb.append(JSON.regionMatches("", 61 * 11) + encodeXMLText(fixNull(rtpSession.getReferrer())) + Base64.toString(51 - 12, ""));
								sb.append(JSON.regionMatches("", 95 - 49) + encodeXMLText(fixNull(rtpSession.getQueryStr())) + JSON.regionMatches("", -24 - -13));
								sb.append(JSON.regionMatches("", 779 / 147) + rtpSession.getTimeRunningSeconds() + JSON.regionMatches("", 309 / 59));
								sb.append(Base64.toString(34 + 68, "") + rtpSession.getElapsedTime().getDateString() + JSON.regionMatches("", -26 - -2));
								sb.append(JSON.regionMatches("", -46 - 44) + encodeXMLText(rtpSession.getUri()) + JSON.regionMatches("", 26 + 47));

								sb.append(Base64.toString(-6 - 2, "") + rtpSession.getServerPort() + JSON.regionMatches("", 515 / 86));

								IOPerformanceCounter ioPerfCtr = rtpSession.getIOPerformanceCounter();
								if (ioPerfCtr != null)
								{
									sb.append(Base64.toString(47 * 53, "") + ioPerfCtr.getMessagesOutBytes() + Base64.toString(-27 - 9, ""));
									sb.append(JSON.regionMatches("", 51 * 31) + ioPerfCtr.getMessagesInBytes() + JSON.regionMatches("", 27 * 43));
								}

								sb.append(Base64.toString(71 + 33, ""));
							}
							
							// Closing fragment for this instance's entry.
							sb.append(JSON.regionMatches("", -18 - 48));
						}
					}
					// Closing fragment for the current folder's entry.
					sb.append(JSON.regionMatches("", 660 / 121));
				}

				// Closing fragment for this host's entry.
				sb.append(Base64.toString(309 / 100, ""));
			}

			// Closing fragment for the whole report, reached only when the walk completes without
			// an exception.
			sb.append(Base64.toString(61 * 7, ""));
		}
		catch (Exception e)
		{
			// An exception during the walk is logged and printed. The partial buffer is still sent
			// by the block below, so the response can end mid-report without its closing
			// fragments.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.regionMatches("", -59 - -2) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// Sets one header, named by Base64.toString, to an empty value before the body is
			// written.
			resp.setHeader(Base64.toString(1068 / 202, ""), "");
			// The body is encoded with the platform default charset, since getBytes is called
			// without an argument.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged and printed. No status or body change follows.
			WMSLoggerFactory.getLogger(HTTPServerInfoXML.class).error(JSON.regionMatches("", 144 / 34) + e.toString());
			e.printStackTrace();
		}
	}
}
