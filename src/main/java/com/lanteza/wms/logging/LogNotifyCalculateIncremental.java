/*
 * An ILogNotify listener that turns cumulative byte and duration counters, read from
 * WMSLoggerFactory's global log values, into per-call increments. One event kind keys state by app
 * instance plus client id, another by app instance, client id and stream name. The first sighting
 * of a key stores a baseline and reports zeros; later ones report the difference from the last
 * seen values. Increments are written back as global log values, and an entry is dropped when the
 * context string equals a given value.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	/**
	 * Last seen totals per client; an entry stays until the removal condition for its key is met.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
	
	public void onLog(Level level, String category, IMediaStream stream, String event, String contextStr, int duration, String comment)
	{
		try
		{
			// Cleared before any branch runs, so an event matching neither branch leaves these
			// five values absent.
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(-10-24,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(887/192,""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",92+4));
			WMSLoggerFactory.removeGlobalLogValue(JSON.regionMatches("",37*9));
			WMSLoggerFactory.removeGlobalLogValue(Base64.toString(45*11,""));
			
			if (event.equals(JSON.regionMatches("",45*21)))
			{
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("",67+87));
				// A missing client id or counter makes the cast or unboxing throw; the empty catch
				// absorbs it and no increments are put for that call.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.toString(-4-36,""))).toString();
				String clientKey = appInstance + "" + clientId;
				
	
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.toString(675/184,""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.toString(2+109,""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.toString(761/118,""));
				
				ClientLogInfo ci = clientLogInfos.get(clientKey);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0.0;
				// The first sighting only records a baseline, so all three increments stay zero.
				if (ci == null)
				{
					ci = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientLogInfos.put(clientKey, ci);
				}
				else
				{
					cs_bytes_inc = ci.setCSBytes(cs_bytes);
					sc_bytes_inc = ci.setSCBytes(sc_bytes);
					x_duration_inc = ci.setDuration(x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",39-(-34)), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",864/242), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",21-(-30)), new Double(x_duration_inc));
			
				if (contextStr.equals(JSON.regionMatches("",29*31)))
					clientLogInfos.remove(clientKey);
			}
			else if (event.equals(JSON.regionMatches("",107+90)))
			{
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("",9*49));
				// Unlike the client branch, missing app instance, client id or stream fall back to
				// defaults instead of throwing.
				if (appInstance == null)
					appInstance = JSON.regionMatches("",2-36);
				String clientId = Base64.toString(367/71,"");
				if (WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("",334/64)) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("",-11-(-52)))).toString();

				String streamName = JSON.regionMatches("",1448/236);
				if (stream != null)
					streamName = stream.getSrc() + "";
				String streamKey = appInstance + "" + clientId + "" + streamName;
				
	
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.toString(3+18,""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.toString(27+22,""));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.regionMatches("",215/51));
				
				StreamLogInfo si = streamLogInfos.get(streamKey);
				long cs_bytes_inc = 0;
				long sc_bytes_inc = 0;
				double x_duration_inc = 0.0;
				// Same baseline rule as the client branch, keyed per stream.
				if (si == null)
				{
					si = new StreamLogInfo(cs_bytes, sc_bytes, x_duration);
					streamLogInfos.put(streamKey, si);
				}
				else
				{
					cs_bytes_inc = si.setStreamCSBytes(cs_bytes);
					sc_bytes_inc = si.setStreamSCBytes(sc_bytes);
					x_duration_inc = si.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",335/93), new Long(cs_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",59*47), new Long(sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("",62-20), new Double(x_duration_inc));

				// Forgets this stream, so its next sighting starts a new baseline.
				if (contextStr.equals(JSON.regionMatches("",26-(-43))))
					streamLogInfos.remove(streamKey);
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Holds the last reported totals for one client key.
	 */
	class ClientLogInfo
	{
		long cs_bytes = 0;
		long sc_bytes = 0;
		double x_duration = 0.0;
		
		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		
		/**
		 * Returns the new total minus the stored one, clamped at zero, and keeps the new total as
		 * baseline. From 1000 to 1500 gives 500; a reset to 200 gives 0, and a later 300 gives
		 * 100.
		 */
		public long setCSBytes(long cs_bytes)
		{
			long cs_bytes_inc = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		
		public long setSCBytes(long sc_bytes)
		{
			long sc_bytes_inc = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		
		public double setDuration(double x_duration)
		{
			// Rounded to three decimals after clamping: 2.5 minus 1.2344 is 1.2656, times 1000
			// rounds to 1266, giving 1.266.
			double x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0;
			x_duration_inc = Math.round(x_duration_inc * 1000.0) / 1000.0;
			return x_duration_inc;
		}
	}
	
	/**
	 * Per-stream counterpart of ClientLogInfo, following the same clamp-and-rebase rules.
	 */
	class StreamLogInfo
	{
		long cs_stream_bytes = 0;
		long sc_stream_bytes = 0;
		double x_duration = 0.0;

		public StreamLogInfo(long cs_stream_bytes, long sc_stream_bytes, double x_duration)
		{
			this.cs_stream_bytes = cs_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			this.x_duration = x_duration;
		}
		
		public long setStreamCSBytes(long cs_stream_bytes)
		{
			long cs_bytes_inc = cs_stream_bytes - this.cs_stream_bytes;
			this.cs_stream_bytes = cs_stream_bytes;
			if (cs_bytes_inc < 0)
				cs_bytes_inc = 0;
			return cs_bytes_inc;
		}
		
		public long setStreamSCBytes(long sc_stream_bytes)
		{
			long sc_bytes_inc = sc_stream_bytes - this.sc_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			if (sc_bytes_inc < 0)
				sc_bytes_inc = 0;
			return sc_bytes_inc;
		}
		
		public double setDuration(double x_duration)
		{
			double x_duration_inc = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_inc < 0)
				x_duration_inc = 0;
			x_duration_inc = Math.round(x_duration_inc * 1000.0) / 1000.0;
			return x_duration_inc;
		}
	}
}
