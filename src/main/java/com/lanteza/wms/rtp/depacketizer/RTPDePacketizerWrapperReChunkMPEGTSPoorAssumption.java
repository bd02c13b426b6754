/*
 * Re-chunks an RTP payload stream that carries MPEG-TS, so the wrapped depacketizer only receives
 * chunks whose length is a multiple of 188 bytes. Every other call passes straight through to that
 * depacketizer. Incoming payloads are held in a list, and once more than maxPackets are held, each
 * further call removes one of them to forward or drop. The one chosen is the payload matching the
 * split offset and continuity counter kept in the NextContinuity state. A TS packet split across
 * two payloads is rebuilt in pendingChunk from the tail of one payload and the head of the next.
 * setDePacketizer must be called first, since each method dereferences the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	/**
	 * Expected layout of the next payload to release; isNext, getNextContinuity and
	 * isLookingForSame all take their soffset and continuity arguments from it.
	 */
	class NextContinuity
	{
		public int soffset = 0;			// skipped bytes at the beginning of the packet, ie, len - soffset is % 188
		public int continuity = 0;		// continuity of the first full packet in the chunk after the soffset
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		public boolean isSame(NextContinuity n)
		{
			return soffset == n.soffset && continuity == n.continuity;
		}
	}

	private IRTPDePacketizer dePacketizer = null;
	
	/**
	 * Payloads in arrival order, each holding the caller's array rather than a copy; after the
	 * first overflow each handleRTPPacket call removes exactly one entry, so maxPackets entries
	 * remain between calls.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	
	private NextContinuity continuity = null;
	private int maxPackets = 40;		

	/**
	 * Start of a TS packet cut off at the end of the last forwarded payload, always 188 bytes
	 * long; pendingMissing counts the bytes at its end that must still come from the head of the
	 * next released payload.
	 */
	private byte[] pendingChunk = null;
	private int pendingMissing = 0;

	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(sourceAddress, track, data, offset, len);
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	@Override
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	/**
	 * A length that is an exact multiple of 188 is accepted without looking at any byte; otherwise
	 * every 188-byte boundary must hold 0x47, e.g. len 400 tests offsets 0 and 188, and the
	 * trailing 24 bytes go unchecked.
	 */
	public boolean isStart(byte[] data, int offset, int len)
	{
		if (len < 188)
			return false;

		if ((len%188)==0)
			return true;
		
		if (data[offset] != 0x47)
			return false;

		int packets = len/188;
		if (packets == 0)
			return false;
		
		for(int i = 0; i < packets; i++)
		{
			if (data[offset+(i*188)] != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * The first soffset bytes finish the pending packet, so a payload of exactly soffset bytes
	 * matches at once; otherwise at least one full packet starting with 0x47 must follow them.
	 */
	public boolean isNext(byte[] data, int offset, int len, int soffset, int continuity)
	{
		if (len == soffset)
			return true;
		if (len < 188+soffset)
			return false;
		
		if (data[offset+soffset] != 0x47)
			return false;
		
		int psrem = 188-soffset;
		if (psrem > 3)
		{
			if ((data[offset+soffset+3] & 0xf) != continuity)
				return false;
		}
		else
		{
			if ((data[offset-psrem+3] & 0xf) != continuity)
				return false;
		}
		return true;
	}
	
	/**
	 * Returns null when len is neither exactly soffset nor at least one full packet past it;
	 * handleRTPPacket only calls it after isNext or isStart accepted the payload, which rules that
	 * case out.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int len, int soffset, int continuity)
	{
		NextContinuity n = null;
		if (len == soffset)
		{
			int nextContinuity = (continuity+1) % 16;
			n = new NextContinuity(0, nextContinuity);
		}
		else if (len >= 188+soffset)
		{
			// Example: len 1400 and soffset 100 give 6 full packets, psrem 172 trailing bytes and
			// nextSoffset 16, the bytes the next payload must supply to finish that trailing
			// packet.
			int packets = (len-soffset)/188;
			int psrem = (len-soffset)%188;
			int nextSoffset = 188-psrem;
			
			int lastContinuity = 0;
			if (psrem > 3)
			{
				lastContinuity = (data[offset+soffset+(packets-0)*188 + 3] & 0xf);
			}
			else
			{
				lastContinuity = (data[offset+soffset+(packets-1)*188 + 3] & 0xf);
			}
			int nextContinuity = (lastContinuity+1) % 16;
			n = new NextContinuity(nextSoffset, nextContinuity);
		}
		return n;
	}
	
	/**
	 * Matches a payload whose tail holds a partial packet of exactly 188 - soffset bytes, starting
	 * with 0x47 and carrying the expected counter; handleRTPPacket stops its search at the first
	 * such payload and drops the continuity state.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int len, int soffset, int continuity)
	{
		int psrem = 188-soffset;
		if (len < psrem)
			return false;
		
		int c = continuity;
		if (c < 0)
			c = 15;
		if (psrem > 3)
		{
			if (data[offset + len - psrem] != 0x47)
				return false;
			
			if ((data[offset + len - psrem + 3] & 0xf) == c)
				return true;
		}
		else
		{
			if (len < psrem + 188)
				return false;

			if (data[offset + len - 188 - psrem] != 0x47)
				return false;
			
			if ((data[offset + len - 188 - psrem + 3] & 0xf) == c)
				return true;
		}
		return false;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack track, byte[] data, int offset, int len)
	{
		packetHolders.add(new PacketHolder(data, offset, len));
		if (packetHolders.size() > maxPackets)
		{
			PacketHolder packetHolder = null;
			boolean lookForStart = true;
			if (continuity != null)
			{
				int rc = -1;
				System.out.println(JSON.regionMatches("", -44 - 5));
				// Scans oldest first, so the continuing payload need not be the oldest one and
				// payloads that arrived out of order are still released in stream order.
				for(int i = 0; i < packetHolders.size(); i++)
				{
					PacketHolder e = packetHolders.get(i);
					boolean isNext = isNext(e.bytes, e.offset, e.len, continuity.soffset, continuity.continuity);
					System.out.println(Base64.toString(49 + 80, "") + i + "" + isNext);
					
					if (isNext)
					{
						rc = i;
						break;
					}
					else if (isLookingForSame(e.bytes, e.offset, e.len, continuity.soffset, continuity.continuity))
						break;
				}
				
				if (rc >= 0)
				{
					packetHolder = packetHolders.remove(rc);

					continuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, continuity.soffset, continuity.continuity);
					lookForStart = false;
				}
				else
				{
					// the rest of the pending chunk is lost with the continuity
					continuity = null;
					pendingChunk = null;
					pendingMissing = 0;
				}
			}
			
			// With no state, or after a failed search, the oldest payload either starts a new
			// stream or is dropped, together with any partial packet.
			if (lookForStart)
			{
				packetHolder = packetHolders.remove(0);
				if (isStart(packetHolder.bytes, packetHolder.offset, packetHolder.len))
					continuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, 0, 0);
				else
				{
					System.out.println(JSON.regionMatches("",37*13));
					packetHolder = null;
					pendingChunk = null;
					pendingMissing = 0;
				}
			}
			
			if (packetHolder != null)
			{
				if (pendingChunk != null)
				{
					System.arraycopy(packetHolder.bytes, packetHolder.offset, pendingChunk, pendingChunk.length-pendingMissing, pendingMissing);
					dePacketizer.handleRTPPacket(sourceAddress, track, pendingChunk, 0, pendingChunk.length);
					packetHolder.offset += pendingMissing;
					packetHolder.len -= pendingMissing;

					pendingChunk = null;
					pendingMissing = 0;
				}
				
				if (packetHolder.len > 0)
				{
					// Keeps the trailing partial packet back; e.g. prem 172 gives pendingMissing
					// 16, the same value getNextContinuity stored as the next soffset.
					int prem = packetHolder.len % 188;
					if (prem > 0)
					{
						pendingChunk = new byte[188];
						pendingMissing = 188 - prem;
						System.arraycopy(packetHolder.bytes, packetHolder.offset+packetHolder.len-prem, pendingChunk, 0, prem);
						packetHolder.len -= prem;
					}
					
					if (packetHolder.len > 0)
						dePacketizer.handleRTPPacket(sourceAddress, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
				}
			}
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
