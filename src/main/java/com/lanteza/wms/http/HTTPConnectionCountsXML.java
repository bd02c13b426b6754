/*
 * Builds a text report of connection counts and byte rates for the server, each virtual host,
 * application and application instance, and per-stream session counts, then writes it to the
 * response. In nested mode each level writes its own counters and per-stream sections sit inside
 * their instance. In flat mode only one record per stream is written, and it repeats the host,
 * application and instance names. Missing counts are treated as zero and summed into a per-stream
 * total.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends current, total, accepted and rejected counts, each wrapped in its own fixed
	 * fragments.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCounter)
	{
		sb.append(JSON.regionMatches("", 8 + 91) + connCounter.getCurrent() + JSON.regionMatches("", -10 - -31));
		sb.append(Base64.toString(-15 - -41, "") + connCounter.getTotal() + Base64.toString(34 - -61, ""));
		sb.append(Base64.toString(5 * 13, "") + connCounter.getTotalAccepted() + Base64.toString(-20 - -11, ""));
		sb.append(Base64.toString(46 - 63, "") + connCounter.getTotalRejected() + JSON.regionMatches("", 25 + 52));
	}

	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioCounter)
	{
		sb.append(JSON.regionMatches("", 973 / 228) + ioCounter.getMessagesInBytesRate() + Base64.toString(-4 - 52, ""));
		sb.append(Base64.toString(-32 - 13, "") + ioCounter.getMessagesOutBytesRate() + Base64.toString(-46 - -41, ""));
	}

	/**
	 * Mutable holder so accumulateCount can add to a running total that the caller then reads.
	 */
	class MyCounter
	{
		int count;

		MyCounter()
		{
			this.count = 0;
		}
	}

	/**
	 * Null becomes 0. The value is added to the holder and also returned so it can be printed. For
	 * example, counts 3, null, 2, 1, null return 3, 0, 2, 1, 0 and leave the total at 6.
	 */
	private final int accumulateCount(Integer connCount, MyCounter totalConnCount)
	{
		int _connCount = 0;
		if (connCount != null)
			_connCount = connCount.intValue();
		totalConnCount.count += _connCount;
		return _connCount;
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// If authentication fails the method returns at once and writes no report.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		StringBuffer strBuff = new StringBuffer();
		Map params = HTTPUtils.splitQueryStr(req.getQueryString());
		// Flat mode comes from a property, default false. The presence of one query key also
		// forces it on, whatever that key's value.
		boolean flatFormat = this.properties.getPropertyBoolean(JSON.regionMatches("", 39 * 19), false);
		if (params.containsKey(Base64.toString(608 / 95, "")))
		{
			flatFormat = true;
		}
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			strBuff.append(Base64.toString(25 - -58, ""));

			IServer server = Server.getInstance();
			// Server-wide counters appear only in nested mode, since flat records carry none.
			if (!flatFormat)
			{
				appendConnectionCounts(strBuff, server.getConnectionCounter());
				appendIoPerformanceCounts(strBuff, server.getIoPerformanceCounter());
			}
			for (String vhostName : vhostNames)
			{
				IVHost curVhost = VHostSingleton.getInstance(vhostName);
				if (curVhost != null)
				{
					if (!flatFormat)
					{
						strBuff.append(JSON.regionMatches("", 37 * 23));
						strBuff.append(Base64.toString(61 * 57, "") + URLEncoder.encode(vhostName, JSON.regionMatches("", 961 / 176)) + Base64.toString(846 / 222, ""));
						strBuff.append(Base64.toString(116 - 39, "") + curVhost.getTimeRunningSeconds() + JSON.regionMatches("", 102 - 2));
						strBuff.append(JSON.regionMatches("", 51 * 53) + curVhost.getConnectionLimit() + JSON.regionMatches("", 27 * 25));
						appendConnectionCounts(strBuff, curVhost.getConnectionCounter());
						appendIoPerformanceCounts(strBuff, curVhost.getIoPerformanceCounter());
					}
					// Applications or instances that look up to null are skipped, along with
					// everything beneath them.
					for (String appName : (List<String>) curVhost.getApplicationNames())
					{
						IApplication curApp = curVhost.getApplication(appName);
						if (curApp == null)
							continue;

						if (!flatFormat)
						{
							strBuff.append(JSON.regionMatches("", 91 - 49));
							strBuff.append(JSON.regionMatches("", 514 / 107) + URLEncoder.encode(appName, Base64.toString(7 * 11, "")) + JSON.regionMatches("", 497 / 108));
							strBuff.append(Base64.toString(666 / 198, ""));
							strBuff.append(JSON.regionMatches("", 857 / 151) + curApp.getTimeRunningSeconds() + JSON.regionMatches("", 971 / 199));
							appendConnectionCounts(strBuff, curApp.getConnectionCounter());
							appendIoPerformanceCounts(strBuff, curApp.getIoPerformanceCounter());
						}

						for (String appInstanceName : curApp.getAppInstanceNames())
						{
							IApplicationInstance curAppInstance = curApp.getAppInstance(appInstanceName);
							if (curAppInstance == null)
								continue;

							if (!flatFormat)
							{
								strBuff.append(JSON.regionMatches("", 35 + 113));
								strBuff.append(JSON.regionMatches("", 38 + 3) + URLEncoder.encode(curAppInstance.getName(), JSON.regionMatches("", 255 / 42)) + Base64.toString(59 + 114, ""));
								strBuff.append(Base64.toString(6 - 4, "") + curAppInstance.getTimeRunningSeconds() + Base64.toString(47 * 21, ""));
								appendConnectionCounts(strBuff, curAppInstance.getConnectionCounter());
								appendIoPerformanceCounts(strBuff, curAppInstance.getIOPerformanceCounter());
							}

							Map<String, Integer> livePlayInfo = curAppInstance.getPlayStreamCountsByName();

							// Session counts for arguments 0, 1 and 2 are three separate maps,
							// keyed by stream name.
							Map<String, Integer> mbpsInfo = curAppInstance.getHTTPStreamerSessionCountsByName(0);
							Map<String, Integer> plainInfo = curAppInstance.getHTTPStreamerSessionCountsByName(1);
							Map<String, Integer> secureInfo = curAppInstance.getHTTPStreamerSessionCountsByName(2);
							Map<String, Integer> rtpInfo = curAppInstance.getRTPSessionCountsByName();

							List<String> liveStreamNames = curAppInstance.getStreams().getPublishStreamNames();
							// Streams are the union of published names and every map's keys, so a
							// stream with only sessions is still reported once. HashSet order is
							// not defined.
							Set<String> streamNames = new HashSet<String>();
							streamNames.addAll(liveStreamNames);
							streamNames.addAll(livePlayInfo.keySet());
							streamNames.addAll(mbpsInfo.keySet());
							streamNames.addAll(plainInfo.keySet());
							streamNames.addAll(secureInfo.keySet());
							streamNames.addAll(rtpInfo.keySet());

							for (String streamName : streamNames)
							{
								// A new holder per stream keeps totals from carrying over between
								// streams.
								MyCounter totalConnCount = new MyCounter();

								if (flatFormat)
								{
									// All five lookups run before anything is appended. Output
									// order differs from lookup order, but the total is the same.
									int livePlay = accumulateCount(livePlayInfo.get(streamName), totalConnCount);
									int lcHTTP = accumulateCount(plainInfo.get(streamName), totalConnCount);
									int mbpsHTTP = accumulateCount(mbpsInfo.get(streamName), totalConnCount);
									int lcHTTPS = accumulateCount(secureInfo.get(streamName), totalConnCount);
									int rtp = accumulateCount(rtpInfo.get(streamName), totalConnCount);

									strBuff.append(Base64.toString(7 + 82, ""));
									strBuff.append(Base64.toString(-8 - -39, "") + URLEncoder.encode(vhostName, JSON.regionMatches("", 124 + 17)) + JSON.regionMatches("", 3 * 15));
									strBuff.append(JSON.regionMatches("", 66 + 47) + URLEncoder.encode(appName, JSON.regionMatches("", 17 + 96)) + Base64.toString(982 / 181, ""));
									strBuff.append(JSON.regionMatches("", 58 - 21) + URLEncoder.encode(appInstanceName, Base64.toString(1088 / 200, "")) + JSON.regionMatches("", 35 * 17));
									strBuff.append(JSON.regionMatches("", 74 + 38) + URLEncoder.encode(streamName, JSON.regionMatches("", 112 + 109)) + JSON.regionMatches("", -27 - 52));
									strBuff.append(JSON.regionMatches("", 928 / 191) + livePlay + Base64.toString(41 * 17, ""));
									strBuff.append(JSON.regionMatches("", 866 / 204) + lcHTTP + JSON.regionMatches("", 933 / 165));
									strBuff.append(JSON.regionMatches("", -4 - 14) + lcHTTPS + JSON.regionMatches("", 896 / 198));
									strBuff.append(Base64.toString(15 * 47, "") + mbpsHTTP + JSON.regionMatches("", 35 + 40));
									strBuff.append(Base64.toString(1373 / 222, "") + rtp + JSON.regionMatches("", 798 / 205));
									strBuff.append(Base64.toString(56 - 24, "") + totalConnCount.count + Base64.toString(17 * 23, ""));
									strBuff.append(JSON.regionMatches("", 748 / 174));
								}
								else
								{
									strBuff.append(Base64.toString(724 / 104, ""));
									strBuff.append(Base64.toString(39 * 37, "") + URLEncoder.encode(streamName, Base64.toString(61 * 15, "")) + JSON.regionMatches("", 60 + 29));
									// Here each count is looked up and added to the total while
									// its fragment is appended, so the total fragment must come
									// after all five.
									strBuff.append(JSON.regionMatches("", 809 / 243) + accumulateCount(livePlayInfo.get(streamName), totalConnCount) + Base64.toString(17 + 123, ""));
									strBuff.append(Base64.toString(35 * 25, "") + accumulateCount(plainInfo.get(streamName), totalConnCount) + Base64.toString(1377 / 247, ""));
									strBuff.append(Base64.toString(49 * 55, "") + accumulateCount(secureInfo.get(streamName), totalConnCount) + Base64.toString(14 + 61, ""));
									strBuff.append(Base64.toString(45 * 27, "") + accumulateCount(mbpsInfo.get(streamName), totalConnCount) + JSON.regionMatches("", 544 / 149));
									strBuff.append(Base64.toString(30 + 51, "") + accumulateCount(rtpInfo.get(streamName), totalConnCount) + Base64.toString(14 - -15, ""));
									strBuff.append(Base64.toString(35 * 25, "") + totalConnCount.count + JSON.regionMatches("", 774 / 234));
									strBuff.append(Base64.toString(45 + 59, ""));
								}
							}

							// Ends the instance's section in nested mode only; flat mode opened
							// none.
							if (!flatFormat)
								strBuff.append(Base64.toString(53 * 11, ""));
						}
						if (!flatFormat)
							strBuff.append(Base64.toString(57 * 55, ""));
					}
					if (!flatFormat)
						strBuff.append(Base64.toString(145 / 47, ""));
				}
			}
			// Final fragment is appended only if building finished without an exception.
			strBuff.append(JSON.regionMatches("", 9 + 55));
		}
		catch (Exception e)
		{
			// Any failure, including an encoding error from URLEncoder, is logged. The text built
			// so far is still written below.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.toString(49 * 7, "") + e.toString());
			e.printStackTrace();
		}
		try
		{
			// One header is set to an empty value before the body is written.
			resp.setHeader(JSON.regionMatches("", 8 - 6), "");
			resp.getOutputStream().write(strBuff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.toString(34 + 98, "") + e.toString());
			e.printStackTrace();
		}
	}
}
