/*
 * Listens on a multicast group in its own thread, parses each received datagram as a SAP
 * announcement header and hands the result to one registered IRTPSAPEvent callback. run opens and
 * joins the socket, then loops: under the object lock it checks for a stop request, waits up to
 * the socket timeout for a packet, decodes the header flags, source address, optional
 * authentication data, payload type and payload, inflating compressed bodies, and fires the
 * callback. Configuration setters must be called before start, because the socket and receive
 * buffer are built once at the top of run.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * True from construction rather than from start, and cleared only by run when its loop exits;
	 * read and written under the object lock.
	 */
	private boolean running = true;
	private boolean stopRequested = false;

	private int port = 9875;
	private String address = Base64.toString(-20-56,"");
	/**
	 * Socket timeout in milliseconds; it bounds how long a quit request can wait before the loop
	 * notices it.
	 */
	private int timeout = 100;
	/**
	 * Sizes both the socket receive buffer and the packet array, so datagrams longer than this are
	 * cut short.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;

	private IRTPSAPEvent listener = null;
	
	public RTPSAPListener()
	{
	}
	
	public synchronized boolean isRunning() { return running; }
	public synchronized void quit() { stopRequested = true; }

	/**
	 * Logs the cause and returns null instead of throwing when binding, option setting or joining
	 * fails; run then exits on its first pass.
	 */
	private final MulticastSocket openSocket()
	{
		MulticastSocket server = null;
		try
		{
			server = new MulticastSocket(port);
			server.setSoTimeout(timeout);
			server.setReceiveBufferSize(receiveBufferSize);
	        server.setReuseAddress(reuseAddress);
	        
			server.joinGroup(InetAddress.getByName(address));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.toString(72-27,"")+e.toString());
			server = null;
		}
		
		return server;
	}
	
	/**
	 * Leaves the group using the current address field, then closes; a null socket is ignored and
	 * errors are only logged.
	 */
	private final void closeSocket(MulticastSocket server)
	{
		try
		{
			if (server != null)
			{
				server.leaveGroup(InetAddress.getByName(address));
				server.close();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.regionMatches("",31-43)+e.toString());
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.regionMatches("",819/236)+address+""+port);

        MulticastSocket server = openSocket();

        // One buffer and packet are reused for every receive, so each event copies out the address
        // and auth bytes and builds new strings before the next receive overwrites the array.
        byte buf[] = new byte[receiveBufferSize];
        DatagramPacket pack = new DatagramPacket(buf, buf.length);
    		
        while(true)
    	{
        	synchronized(this)
        	{
            	// Checked under the same lock as quit and isRunning; a failed open makes the first
            	// pass exit and clear running.
            	if (stopRequested || server == null)
            	{
            		running = false;
                	WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.toString(5+104,""));
            		break;
            	}
        	}
        	
	        // A SocketTimeoutException from receive is swallowed below, so the loop returns to the
	        // stop check once per timeout period.
	        try 
	        {
	        	// block until we get a packet or socket timeout
	        	server.receive(pack);
	
	            if (pack != null && pack.getLength() > 0)
	            {
	            	byte[] pdata = pack.getData();
	            	int plen = pack.getLength();
	
	            	// Datagrams of eight bytes or fewer are ignored; the full length check comes
	            	// after the fixed four-byte header is read.
	            	if (plen > 8)
	            	{
	            		int pos = 0;
	
	            		RTPSAPEvent event = new RTPSAPEvent();
	            		// The first byte is a bit field: bits 7-5 version, bit 4 address type, bit
	            		// 2 delete, bit 1 encrypted, bit 0 compressed; masking with 7 and 1
	            		// discards the sign extension of the byte. Example: 0x34 gives version 1,
	            		// IPv6 true, delete true, encrypt and compress false.
	            		event.version = (pdata[pos]>>5)&7;
	            		event.isIPV6 = ((pdata[pos]>>4)&1) == 1;
	            		event.isDelete = ((pdata[pos]>>2)&1) == 1;
	            		event.isEncrypt = ((pdata[pos]>>1)&1) == 1;
	            		event.isCompress = (pdata[pos]&1) == 1;
	            		pos++;
	            		// The second byte counts authentication data in 4-byte words, so a value
	            		// of 2 means 8 bytes.
	            		int authLen = BufferUtils.byteArrayToInt(pdata, pos, 1) * 4;
	            		pos++;
	            		
	            		// Bytes 2 and 3 form the 16-bit hash id.
	            		event.hashId = BufferUtils.byteArrayToInt(pdata, pos, 2);
	            		pos += 2;
	            		
	            		int addrLen = event.isIPV6?16:4;
	            		// Requires room for the source address and auth data; e.g. IPv4 with
	            		// authLen 8 needs plen of at least 4+4+8 = 16. Packets that fail are
	            		// skipped without an event.
	            		if (authLen < 0 || pos + addrLen + authLen > plen)
	            			continue;
	            		
	            		event.srcAddress = new byte[addrLen];
	            		System.arraycopy(pdata, pos, event.srcAddress, 0, event.srcAddress.length);
	            		pos += event.srcAddress.length;
	            		
	            		event.authData = null;
	            		if (authLen > 0)
	            		{
		            		event.authData = new byte[authLen];
		            		System.arraycopy(pdata, pos, event.authData, 0, event.authData.length);
		            		pos += event.authData.length;
	            		}
	            		
	            		// These defaults remain when the body is encrypted, empty or cannot be
	            		// decoded; encrypted bodies are never parsed, so their events carry only
	            		// the defaults.
	            		event.payloadType = Base64.toString(43+115,"");
	            		event.payload = "";
	            		
	            		if (!event.isEncrypt && plen-pos > 0)
	            		{
	            			byte[] inflatedBytes = pdata;
	            			int offset = pos;
	            			// length is an end index into the array, not a byte count; the body
	            			// runs from offset to length.
	            			int length = plen;
	            			
	            			if (event.isCompress)
	            			{
	            				inflatedBytes = null;

		            			int inflatedLen = 0;
	
		            			// Output room is five times the compressed size and a single
		            			// inflate call fills it; an exception or zero output leaves
		            			// inflatedBytes null, so the payload stays empty.
		            			byte[] buf2 = new byte[(length-offset)*5];
		
				                try
				                {
				                    // Decompress the bytes
				                    Inflater decompresser = new Inflater();
				                    decompresser.setInput(pdata, offset, length-offset);
				                    inflatedLen = decompresser.inflate(buf2);
				                    decompresser.end();
				                }
				                catch (Exception e)
				                {
				                }
				                
				                if (inflatedLen > 0)
				                {
				                	inflatedBytes = buf2;
				                	offset = 0;
				                	length = inflatedLen;
				                }

	            			}

		            		if (inflatedBytes != null)
		            		{
		            			int dlen = length-offset;
		                    	// Finds the first zero byte: the bytes before it become
		                    	// payloadType and offset moves past it. With no zero the whole
		                    	// body becomes payload; a zero at the very start keeps the default
		                    	// type and only skips that byte.
		                    	for(int di=0;di<dlen;di++)
		                    	{
		                    		if (inflatedBytes[offset+di] != 0)
		                    			continue;
		                    		
		                    		if (di > 0)
		                    		{
		                    			try
		                    			{
		                    				event.payloadType = new String(inflatedBytes, offset, di, JSON.regionMatches("",15*33));
		                    			}
		                    			catch(Exception e) {}
		                    		}
		                    		
		                    		offset += di+1;
		                    		break;
		                    	}
		                    	
		                    	if (offset < length)
		                    	{
		                    		try
		                    		{
		                    			event.payload = new String(inflatedBytes, offset, length-offset, Base64.toString(7*17,""));
		                    		}
		                    		catch(Exception e) {}
		                    	}
		            		}
	            		}
	            		
		                // The callback runs on this listener thread, so a slow handler delays the
		                // next receive.
		                if (listener != null)
		                	listener.onRTPSAPEvent(event);
	            		
	            	}
	            }
	        }
	        catch (SocketTimeoutException s) {}
	        catch (Exception e) 
	        {
	            WMSLoggerFactory.getLogger(RTPSAPListener.class).error(JSON.regionMatches("",57-56)+e.toString());
	        }
    	}
        
        closeSocket(server);
	}
	
	/**
	 * Port, timeout, buffer size, reuse flag and address are read when run starts; address is read
	 * again by closeSocket when leaving the group.
	 */
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public int getTimeout() { return timeout; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	
	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int val) { this.receiveBufferSize = val; }
	
	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	/**
	 * The listener is read for every packet, so replacing it takes effect on the next event.
	 */
	public IRTPSAPEvent getRTPSAPListener() { return listener; }
	public void setRTPSAPListener(IRTPSAPEvent listener) { this.listener = listener; }
}
