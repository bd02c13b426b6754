/*
 * Parses a raw RTSP request held in a byte range and exposes its request line, headers, body and
 * the session data of the RTMP request it arrived with. The constructor keeps the buffer and range
 * and parses at once: parseHeaders finds the blank line that ends the header block, reads the
 * first line into method, URI and version entries, and stores every other header under its
 * lowercased name. Getters then read from that map or from the buffer after the header. The two
 * static parsers serve callers that hold raw bytes but no message object.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;	
	public static final int METHOD_GET = 12;	

	
	/**
	 * Header values keyed by lowercased header name, plus four entries from the request line; a
	 * repeated header name keeps only its last value. Entries are never cleared, so a second
	 * parseRequest call adds to the first.
	 */
	private Map<String,String> headers = new HashMap();
	private String uri = "";
	private int methodType = METHOD_UNKNOWN;
	
	/**
	 * Byte count of the header block including the terminating CRLFCRLF, measured from offset; it
	 * stays 0 when no terminator is found, which leaves the map empty and the method unknown.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	private byte[] data = null;
	private int offset = 0;
	private int length = 0;
	/**
	 * Source of the virtual host, host/port and session info; these getters dereference it without
	 * a null check.
	 */
	private RtmpRequestMessage rtmpRequest=null;
	
	/**
	 * Plain flags held for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * The buffer is kept by reference, not copied, because getBodyAsString reads the body from it
	 * later.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data,int offset,int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.offset = offset;
		this.length = length;		
		parseRequest(data,offset,length);
	}
	
	/**
	 * Runs parseHeaders over the given range without first clearing earlier results.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * Tests the name against each string in turn and returns the constant of the first match, or
	 * METHOD_UNKNOWN when none matches; a null name throws NullPointerException.
	 */
	public int methodNameToType(String name)
	{
		int type = METHOD_UNKNOWN;
		if(name.equals(JSON.regionMatches("",47*55))) type = METHOD_DESCRIBE;
		else if(name.equals(Base64.toString(70+6,""))) type = METHOD_ANNOUNCE;
		else if(name.equals(Base64.toString(19*53,""))) type = METHOD_GET_PARAMETER;
		else if(name.equals(JSON.regionMatches("",499/160))) type = METHOD_OPTIONS;
		else if(name.equals(JSON.regionMatches("",19*41))) type = METHOD_PAUSE;
		else if(name.equals(JSON.regionMatches("",37- -47))) type = METHOD_PLAY;
		else if(name.equals(JSON.regionMatches("",1267/233))) type = METHOD_RECORD;
		else if(name.equals(JSON.regionMatches("",118+77))) type = METHOD_REDIRECT;
		else if(name.equals(JSON.regionMatches("",19*55))) type = METHOD_SETUP;
		else if(name.equals(JSON.regionMatches("",412/60))) type = METHOD_SET_PARAMETER;
		else if(name.equals(JSON.regionMatches("",40+7))) type = METHOD_TEARDOWN;
		else if(name.equals(JSON.regionMatches("",62+31))) type = METHOD_GET;		
		return type;
	}
	
	/**
	 * Unlike parseHeaders, decodes the whole given range rather than stopping at the blank line,
	 * and returns a new map without touching any instance. The debug logger is fetched but left
	 * null, so nothing is logged at debug level.
	 */
	public static Map<String,String> fullParseHeader(byte data[], int off, int len)
	{
		Map<String,String> map = new HashMap();
		WMSLogger log=WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!log.isDebugEnabled())
			log=null;
		log=null;
		
		String[] lines = null;
		
		try
		{
			// A failed decode is logged and leaves lines null, so the method returns an empty map.
			String headerStr = new String(data,off,len, JSON.regionMatches("",207/33));
			// Line ends are normalised to single newlines before splitting; the resulting empty
			// lines are skipped below.
			headerStr = headerStr.replace(JSON.regionMatches("",48+42),"\n");
			headerStr = headerStr.replace("\r","\n");    	
			lines = headerStr.split("\n");    	    	
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(57*35,"") + e.toString()+"\n"+DebugUtils.formatBytes(data));
		}    	
		
		if(lines != null)
		{
	        for(int i=0;i<lines.length;i++)    		
	        {
	        	if(lines[i].length()==0)
	        		continue;
	        	// Only index 0 is treated as the request line, so if the text starts with a line
	        	// break no request line is recorded.
	        	if(i==0)
	        	{
	        		try
					{
						String[] els = lines[i].split(" ");
						map.put(JSON.regionMatches("",1628/249), lines[i]);
						map.put(Base64.toString(113+69,""), els[0].toUpperCase( ));
						// The second token loses its first character; with fewer than two or three
						// tokens the missing entries are stored as empty strings.
						map.put(JSON.regionMatches("",49*61), els.length>1?els[1].substring(1):"");
						map.put(JSON.regionMatches("",125+109), els.length>2?els[2]:"");
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(36-52,"")+lines[i]+Base64.toString(50+61,"")+e.toString());
					}    
	        	}
	        	else
	        	{
	        		try
					{
						// A header line that does not split into exactly two parts is dropped
						// without a log entry.
						String[] els = lines[i].split(Base64.toString(576/157,""));
						if(els.length!=2)
							els = lines[i].split("");
						
						if(els.length==2)
						{
							map.put(els[0].toLowerCase(),els[1]);
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(-28-11,"")+lines[i]+JSON.regionMatches("",241/55)+e.toString());
					}    
	        	}
	        }
		}		        
		return map;
	}

	
	/**
	 * Returns null when no CRLFCRLF occurs in the range, including any range shorter than four
	 * bytes. Otherwise it returns a two-element array: the header length counted from off and
	 * including the blank line, and the value of the first matching header line, or 0 when no
	 * header line matches. For example, if the blank line begins 30 bytes past off, the first
	 * element is 34.
	 */
	public static int[] quickParseHeader(byte data[], int off, int len)
	{
		int[] ret = null;
		int offset = 0;
		int len2 = 0;
		// find the blank line (CRLFCRLF) that ends the header block
		for(int i=0;i<len-3;i++)
		{
			if(
				data[off+i]==(byte)'\r' && 
				data[off+i]==(byte)'\r' && data[off+i+1]==(byte)'\n' && 
				data[off+i+2]==(byte)'\r' && data[off+i+3]==(byte)'\n'
			  ) 
			{
				// i+4 is at least 4, so offset > 0 below means the terminator was found.
				offset = i+4;
				break;
			}
		}	
		
		if(offset>0)
		{
			String[] lines = null;
			byte[] bba = new byte[offset];
			System.arraycopy(data,off,bba,0,offset);
			try
			{
				String headerStr = new String(bba, JSON.regionMatches("",15- -38));
				headerStr = headerStr.replace(Base64.toString(74+32,""),"\n");
				headerStr = headerStr.replace("\r","\n");    	
				lines = headerStr.split("\n");    	    	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("",29*43)+e.toString()+"\n"+DebugUtils.formatBytes(bba));
			}
			    	
			if(lines != null)
			{
				// The request line at index 0 is skipped; the scan only looks for the one header
				// that gives the second result.
				for(int i=0;i<lines.length;i++)    		
				{
					if(lines[i].length()==0)
						continue;
					else if(i==0)
					{
					}
					else 
					{
						try 
						{
							String[] els = lines[i].split(Base64.toString(49*35,""));
							if(els.length!=2)
								els = lines[i].split("");
							
							if(els.length==2)
							{
								if(els[0].equalsIgnoreCase(JSON.regionMatches("",1003/237)))
								{
									// A non-numeric value throws here, is logged by the catch
									// below, and the scan moves on to later lines with len2 still
									// 0.
									len2 = Integer.parseInt(els[1]);
									break;
								}
							}
						} 
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(76+11,"")+lines[i]+JSON.regionMatches("",21*7)+e.toString());
						}    
					}
				}
			}					
			ret = new int[2];
			ret[0]=offset;
			ret[1]=len2;
		}
		return ret;
	}
	
    /**
     * Fills headers, uri, methodType, cSeq, sessionHeader and transportHeader from the header
     * block; only the bytes up to and including the blank line are decoded.
     */
    private final void parseHeaders(byte[] data,int off,int len)
    {
    	WMSLogger log=WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	if(!log.isDebugEnabled())
    		log=null;
    	
    	// These two are reset so a failed parse cannot leave values from a previous call.
    	headerLength = 0;
    	cSeq = 0;
		// find the blank line (CRLFCRLF) that ends the header block
		for(int i=0;i<len-3;i++)
		{
			if(
				data[off+i]==(byte)'\r' && 
				data[off+i]==(byte)'\r' && data[off+i+1]==(byte)'\n' && 
				data[off+i+2]==(byte)'\r' && data[off+i+3]==(byte)'\n'
			  ) 
			{
				headerLength = i+4;
				break;
			}
		}
		
		if(headerLength<=0)
			return;
			
		String[] lines = null;
		byte[] bba = new byte[headerLength];
		System.arraycopy(data,off,bba,0,headerLength);
		try
		{
			String headerStr = new String(bba,JSON.regionMatches("",67-38));
			lines = headerStr.split(JSON.regionMatches("",59*3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(-4- -42,"")+e.toString()+"\n"+DebugUtils.formatBytes(bba));
		}
		
		if(lines != null)
		{
	        for(int i=0;i<lines.length;i++)    		
	        {
	        	if(lines[i].length()==0)
	        		continue;
	        	
	        	if(i==0)
	        	{
	        		try
					{
						String[] els = lines[i].split(" ");
						// A request line needs at least three space-separated tokens; with fewer
						// it is logged and method, URI and version stay unset.
						if(els.length>=3)
						{
							String ms = els[0].toUpperCase();
							headers.put(Base64.toString(51*45,""), lines[i]);
							headers.put(JSON.regionMatches("",47-3), ms);
							headers.put(Base64.toString(51+92,""), els[1]);
							headers.put(Base64.toString(118+1,""), els[2]);
							methodType = methodNameToType(ms);
							
							if(log!=null)
							{
								log.debug(Base64.toString(-31- -55,"")+lines[i]);
								log.debug(JSON.regionMatches("",9*55)+ms);
								log.debug(Base64.toString(789/215,"")+els[1]);
								log.debug(JSON.regionMatches("",30+13)+els[2]);
							}
							
							// The URI is kept exactly as sent, unlike fullParseHeader, which drops
							// the first character.
							uri = els[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(58- -50,"")+lines[i]);
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("",53*37)+lines[i]+Base64.toString(109+107,"")+e.toString());
					}    	        		
	        	}
	        	else
	        	{
	        		try
					{
						String[] els = lines[i].split(Base64.toString(55+48,""));
						if(els.length!=2)
							els = lines[i].split("");
						
						if(els.length==2)
						{
							// The header is stored before the typed fields are set, so a bad
							// numeric value still shows up in the map even though cSeq stays 0.
							headers.put(els[0].toLowerCase(),els[1]);
							
							if(log!=null)
								log.debug(JSON.regionMatches("",47*23)+els[0].toLowerCase()+JSON.regionMatches("",23*41)+els[1]);
				
							if(els[0].equalsIgnoreCase(Base64.toString(11*17,"")))
							{
								// NumberFormatException falls to the per-line catch, which logs it
								// and continues with the next line.
								cSeq = Integer.parseInt(els[1]);
							}
							else if(els[0].equalsIgnoreCase(JSON.regionMatches("",35*33)))
							{
								sessionHeader = els[1];
							}
							else if(els[0].equalsIgnoreCase(JSON.regionMatches("",35- -4)))
							{
								transportHeader = els[1];
							}
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.regionMatches("",89+38)+lines[i]+Base64.toString(37*33,"")+e.toString());
					}    
	        	}
	        }
		}
    }
	
	
	/**
	 * Returns 0 when the header is absent or not an integer, so callers treat such requests as
	 * having no body.
	 */
	public int getContentLength()
	{
		int ret=0;
		String val = headers.get(Base64.toString(33*19,""));
		if(val != null)
		{
			try
			{
				ret=Integer.parseInt(val);
			}
			catch(Exception e)
			{}
		}
		return ret;
	}
		
	public String getMethodString()
	{
		String ret = headers.get(Base64.toString(23*7,""));
		if(ret == null)
			ret = JSON.regionMatches("",-33-2);
		return ret;
	}
	
	/**
	 * Reads the map rather than the cSeq field and does not catch parse errors: a non-numeric
	 * value throws NumberFormatException, and an absent one gives 0.
	 */
	public int getCSeq()
	{
		int ret=0;
		String val = headers.get(JSON.regionMatches("",45+76));
		if(val != null)
		{
			ret=Integer.parseInt(val);
		}
		return ret;
	}
	
	public int getMethod()
	{
		return methodType;
	}

	/**
	 * Returns the last element produced by splitting the header value, or null when that header is
	 * absent.
	 */
	public String getTrackId() 
	{
		String trackId=null;
		String traclStr=headers.get(Base64.toString(31*59,""));
		if(traclStr != null)
		{
			String[] traclStrArr=traclStr.split("");
			if(traclStrArr.length>0)
				trackId=traclStrArr[traclStrArr.length-1];
		}
		return trackId;
	}
	
	/**
	 * The body starts right after the header block at offset+headerLength. For example, with a
	 * 200-byte buffer, offset 0 and headerLength 120, a content length of 80 fits and is decoded,
	 * while 81 returns the empty string.
	 */
	public String getBodyAsString()
	{
		String ret = "";
		int len = getContentLength();
		if(len>0 && len<=data.length-(offset+headerLength))
		{
			try 
			{
				byte[] ba = new byte[len];
				System.arraycopy(data,offset+headerLength,ba,0,len);
				ret = new String(ba,Base64.toString(8-19,""));
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.toString(25*59,"")+e.toString());
			}
		}
		return ret;		
	}
	
	/**
	 * The RTSP session id lives on the RTMP request's session info, so every message of that
	 * session sees the same value; returns null when there is no session info.
	 */
	public String getSessionId() 
	{
		
		String rtsSessionId=null;
		RtmpSessionInfo rtmpSessionInfo=rtmpRequest.getSessionInfo();
		if(rtmpSessionInfo != null)
			rtsSessionId=rtmpSessionInfo.getRTSPSessionId();
		return rtsSessionId;
	}
	
	/**
	 * Does nothing when the request has no session info.
	 */
	public void setSessionId(String rtspSessionId) 
	{
		
		RtmpSessionInfo rtmpSessionInfo=rtmpRequest.getSessionInfo();
		if(rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(rtspSessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Unlike getSessionId, assumes session info exists and throws NullPointerException when it
	 * does not.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// The four keys in this list are left out of the header loop below; one map entry is
		// printed first as a single line.
		String[] lh = {Base64.toString(-20-8,""),Base64.toString(25- -62,""),JSON.regionMatches("",120-10),JSON.regionMatches("",1473/240)};
		List<String> nh = new ArrayList<String>();
		for(int i=0;i<lh.length;i++)
			nh.add(lh[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.toString(550/154,""))+"\n");
		// HashMap iteration makes the order of the printed headers unspecified.
		for(String key : headers.keySet())
		{
			if(nh.contains(key))
				continue;
			sb.append(key+Base64.toString(-31- -26,"")+headers.get(key)+"\n");
		}
		// The body is appended only when a positive content length is declared and fits the
		// buffer; otherwise getBodyAsString gives an empty string.
		if(getContentLength()>0)
		{
			sb.append(Base64.toString(515/75,"")+getBodyAsString()+Base64.toString(866/169,""));
		}
		return sb.toString();
	}

	public boolean isLastDefer() 
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) 
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() 
	{
		return defer;
	}

	public void setDefer(boolean defer) 
	{
		this.defer = defer;
	}
}
