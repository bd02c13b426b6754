/*
 * Reads and reshapes MPEG-2 video data held in RTPPacket objects by scanning for the 00 00 01
 * start-code prefix. decodeConfigBytes parses a sequence header into an MPEG2CodecConfigInfo, and
 * extractCodecBytes cuts that header and its following extension out of a packet. The formatPacket
 * methods set the frame type from the picture coding type. The list form also splits a packet that
 * holds several pictures into one packet per picture, each with derived timecodes.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	public final static int ff_mpeg2_aspect[][] = { {0, 1}, {1, 1}, {4, 3}, {16, 9}, {221, 100} };
	
	public final static double ff_mpeg1_aspect[] = {
	    0.0, 1.0, 0.6735, 0.7031, 
	    0.7615, 0.8055, 0.8437, 0.8935,
	    0.9157, 0.9815, 1.0255, 1.0695,
	    1.0950, 1.1575, 1.2015 };	
	
	/**
	 * Frame rate numerator and denominator, indexed by the 4-bit frame rate code. Index 4 gives
	 * 30000/1001, about 29.97 fps, and index 0 has a zero denominator, so it yields no rate.
	 */
	public final static int ff_frame_rate_tab[][] = { {0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1} };
	
	static long noTimestamp = -1L;
	
	public static MPEG2CodecConfigInfo decodeConfigBytes(final byte[] inBuffer, int inOfs, int inLen)
	{
		MPEG2CodecConfigInfo outConfigInfo = new MPEG2CodecConfigInfo();
		// Scanning continues after a match, so a later sequence header within the range overwrites
		// the values taken from an earlier one.
		for(int i = 0; i < inLen-5; i++)
		{
			if (inBuffer[i+inOfs+0] == (byte)0x00 && inBuffer[i+inOfs+1] == (byte)0x00 && inBuffer[i+inOfs+2] == (byte)0x01 && inBuffer[i+inOfs+3] == (byte)0xB3)
			{
				int len = inLen-(i+4);
				if (len <= 0)
					break;
				
				byte[] buf = new byte[len]; 
				System.arraycopy(inBuffer, i+inOfs+4, buf, 0, buf.length);
				
				BitReader bitReader = new BitReader(buf);
				
				outConfigInfo.frameWidth = bitReader.getInt(12);
				outConfigInfo.frameHeight = bitReader.getInt(12);
				outConfigInfo.aspect_ratio_info = bitReader.getInt(4);
				if (outConfigInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					outConfigInfo.aspect_num = ff_mpeg2_aspect[outConfigInfo.aspect_ratio_info][0];
					outConfigInfo.aspect_den = ff_mpeg2_aspect[outConfigInfo.aspect_ratio_info][1];
				}
				outConfigInfo.frame_rate_index = bitReader.getInt(4);
				if (outConfigInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[outConfigInfo.frame_rate_index][1] > 0)
						outConfigInfo.frameRate = ((double)ff_frame_rate_tab[outConfigInfo.frame_rate_index][0])/ff_frame_rate_tab[outConfigInfo.frame_rate_index][1];
				}
				//bit_rate, marker_bit, vbv_buffer_size_value
				bitReader.skip(29);
				//constrained_parameter_flag
				bitReader.skip(1);
				// skip quant matrices
		        if (bitReader.getInt(1) > 0)
		        	bitReader.skip(512);
		        // Each load flag, when set, is followed by a 64-entry 8-bit matrix, which is 512
		        // bits. The header fields before the flags total 64 bits, so the reader stays on a
		        // byte boundary.
		        if (bitReader.getInt(1) > 0)
		        	bitReader.skip(512);
		        
		        //first_start_code
		        if (bitReader.remaining() <= 0)
		        	break;
		        // The next 32 bits are read as two 16-bit halves. The second half must be 0x01B5
		        // for the sequence extension to be parsed.
		        bitReader.getInt(16);
		        if (bitReader.getInt(16) == 0x1B5)
		        {
		        	bitReader.skip(4);
		        	
		        	outConfigInfo.escx = bitReader.getInt(1);
		        	outConfigInfo.profile = bitReader.getInt(3);
		        	outConfigInfo.level = bitReader.getInt(4);
		        	outConfigInfo.progressive = bitReader.getInt(1) > 0;
		        	//chroma_format
		        	bitReader.skip(2);
		        	
		        	// The 2-bit extensions become bits 12 and 13 of the size. A 12-bit width of
		        	// 0x780 (1920) with extension 1 becomes 0x1780 (6016).
		        	int extHorzSize = bitReader.getInt(2);
		        	if (extHorzSize > 0)
		        		outConfigInfo.frameWidth = (extHorzSize << 12) | outConfigInfo.frameWidth;
		        	int extVertSize = bitReader.getInt(2);
		        	if (extVertSize > 0)
		        		outConfigInfo.frameHeight = (extVertSize << 12) | outConfigInfo.frameHeight;
		        }
			}
		}
		outConfigInfo.displayWidth = outConfigInfo.frameWidth;
		outConfigInfo.displayHeight = outConfigInfo.frameHeight;
		
		// Codes 0 and 1 keep the frame width. For other codes the width follows the height, so
		// 720x480 with code 3 (16:9) is shown as 480*16/9 = 853 wide.
		if (outConfigInfo.aspect_ratio_info > 1 && outConfigInfo.aspect_num > 0 && outConfigInfo.aspect_den > 0)
			outConfigInfo.displayWidth = (outConfigInfo.displayHeight * outConfigInfo.aspect_num) / outConfigInfo.aspect_den;
		
		return outConfigInfo;
	}
	
	public static byte[] extractCodecBytes(RTPPacket inPacket)
	{
		int len = inPacket.getSize();
		byte[] buf = inPacket.toArray();
		if (buf == null)
			return null;
		
		int lastPos = -1;
		boolean foundSeqStart = false;
		boolean keepData = false;
		List<PacketFragment> packetList = new ArrayList<PacketFragment>();
		int outSize = 0;

		// Each recognized start code closes the unit that began at lastPos. A sequence header
		// (0xB3) is always kept and sets keepData. An extension (0xB5) is kept only when it
		// directly follows a kept header, and any other unit clears keepData, so at most one
		// extension goes with each header.
		for(int i = 0; i < len-5; i++)
		{
			if (buf[i+0] == (byte)0x00 && buf[i+1] == (byte)0x00 && buf[i+2] == (byte)0x01 && ((buf[i+3] & 0xF0) == 0xB0 || buf[i+3] == (byte)0x00 || buf[i+3] == (byte)0x01  || buf[i+3] == (byte)0xAF))
			{
				if (lastPos >= 0)
				{
					if (buf[lastPos+0] == (byte)0x00 && buf[lastPos+1] == (byte)0x00 && buf[lastPos+2] == (byte)0x01 && (buf[lastPos+3] == (byte)0xB3 || buf[lastPos+3] == (byte)0xB5))
					{
						if (buf[lastPos+3] == (byte)0xB3)
							foundSeqStart = true;
						
						if (buf[lastPos+3] == (byte)0xB3 || keepData)
						{
							packetList.add(new PacketFragment(buf, lastPos, i-lastPos));
							outSize += i-lastPos;
						}
						if (buf[lastPos+3] == (byte)0xB3)
							keepData = true;
						else
							keepData = false;
					}
					else
						keepData = false;
				}
				lastPos = i;
			}
		}
		// The final unit runs to the end of the packet, because no later start code closes it.
		int i = len;
		if (lastPos >= 0)
		{
			if (buf[lastPos+0] == (byte)0x00 && buf[lastPos+1] == (byte)0x00 && buf[lastPos+2] == (byte)0x01 && (buf[lastPos+3] == (byte)0xB3  || buf[lastPos+3] == (byte)0xB5))
			{
				if (buf[lastPos+3] == (byte)0xB3)
					foundSeqStart = true;
				
				if (buf[lastPos+3] == (byte)0xB3 || keepData)
				{
					packetList.add(new PacketFragment(buf, lastPos, i-lastPos));
					outSize += i-lastPos;
				}
			}
		}

		byte[] codecBuf = null;
		// The result is null when no sequence header was found. Otherwise the kept units are
		// joined in packet order.
		if (foundSeqStart && packetList.size() >= 1)
		{
			codecBuf = new byte[outSize];
			int outPos = 0;
			for(PacketFragment fragment : packetList)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), codecBuf, outPos, fragment.getLen());
				outPos += fragment.getLen();
			}
		}
		return codecBuf;
	}
	
	public static void debugPacket(RTPPacket inPacket)
	{
		int len = inPacket.getSize();
		byte data[] = inPacket.toArray();
		if (data == null)
			return;
		
		Map<Long, String> codeList = new HashMap<Long, String>();
		codeList.put(new Long(0x000001B7),JSON.regionMatches("",39*47));
		codeList.put(new Long(0x000001B3),JSON.regionMatches("",21*31));
		codeList.put(new Long(0x000001B8),Base64.toString(275/60,""));
		codeList.put(new Long(0x00000100),JSON.regionMatches("",55*57));
		codeList.put(new Long(0x00000101),JSON.regionMatches("",56-38));
		codeList.put(new Long(0x000001AF),Base64.toString(72+41,""));
		codeList.put(new Long(0x000001B5),JSON.regionMatches("",11+118));
		codeList.put(new Long(0x000001B2),JSON.regionMatches("",5+54));
		
		StringBuffer out = new StringBuffer();
		out.append(JSON.regionMatches("",-24-48) + inPacket.getTimecode() + JSON.regionMatches("",-48-34) + inPacket.getTimeoffset() + Base64.toString(27+58,""));
		
		// FLV frame types: 1 key, 2 inter, 3 disposable inter
		int frameType = 2;
		
		for(int i = 0; i < len-3; i++)
		{
			long code = BufferUtils.byteArrayToLong(data, i, 4);
			String codeName = codeList.get(new Long(code));
			if (codeName != null)
				out.append(codeName + Base64.toString(12+95,"") + i + "\n");
			
			if (data[i+0] == (byte)0x00 && data[i+1] == (byte)0x00 && data[i+2] == (byte)0x01 && data[i+3] == (byte)0x00)
			{
				BitReader bitReader = new BitReader(data, i+4, data.length-(i+4));
				//temporal_reference
				bitReader.skip(10);
				// The picture coding type is the 3 bits after the 10-bit temporal reference. Type
				// 1 maps to frame type 1, types 3 and 4 map to 3, and other types leave 2. The
				// last picture header in the packet decides the printed type.
				int type = bitReader.getInt(3);
				switch(type)
				{
					case 1:
						frameType = 1;
						break;
					case 3:
					case 4:
						frameType = 3;
						break;
				}
			}
		}
		out.append(Base64.toString(21*33,""));
		System.out.println(out.toString().replace(Base64.toString(575/109,""), FLVUtils.frameTypeToString(frameType)));
	}
	
	public static List<RTPPacket> formatPacket(RTPPacket inPacket, long startTimecode)
	{
		List<RTPPacket> outList = new ArrayList<RTPPacket>();

		int len = inPacket.getSize();
		byte data[] = inPacket.toArray();

		if (data == null)
			return outList;

		int fpsNum = 0;
		int fpsDen = 0;
		int frameCount = 0;
		int curFrameType = 2;
		int lastPos = 0;
		int seqPos = -1;
		// A 00 00 01 prefix has a byte no greater than 1 at each of its positions, so a stride of
		// 3 always lands inside one. The look-back over 0 to 2 bytes then moves i to the start of
		// the prefix.
		for(int i = 0; i < len-3; i+=3)
		{
			if ((data[i] & 0xFF) > 1)
				continue;
				
			boolean foundStartCode = false;
			for(int v = 0; v < 3; v++)
			{
				if (i<v)
					break;
				if (data[i-v+0] == (byte)0x00 && data[i-v+1] == (byte)0x00 && data[i-v+2] == (byte)0x01)
				{
					foundStartCode = true;
					i -= v;
					break;
				}
			}

			if (!foundStartCode)
				continue;

			if (data[i+0] == (byte)0x00 && data[i+1] == (byte)0x00 && data[i+2] == (byte)0x01 && data[i+3] == (byte)0xB3)
			{
				if (len-i >= 8)
				{
					// get frame rate
					int frame_rate_index = data[i+7] & 0x0F;
					if (frame_rate_index <  ff_frame_rate_tab.length)
					{
						fpsNum = ff_frame_rate_tab[frame_rate_index][0];
						fpsDen = ff_frame_rate_tab[frame_rate_index][1];
					}
				}				
				seqPos = i;
			}
			
			if (data[i+0] == (byte)0x00 && data[i+1] == (byte)0x00 && data[i+2] == (byte)0x01 && data[i+3] == (byte)0x00)
			{
				int newFrameType = 2;
				if (len-i >= 6)
				{
					int type = (data[i+5] >> 3) & 0x07;
					switch(type)
					{
						case 1:
							newFrameType = 1;
							break;
						case 3:
						case 4:
							newFrameType = 3;
							break;
					}
				}
				
				frameCount++;
				// Each new picture emits the previous one, from lastPos up to here, as a clone. If
				// a sequence header position is pending, the piece starts at that position
				// instead, which pulls a header found before the first picture into that picture's
				// piece.
				if (frameCount > 1)
				{
					RTPPacket clonePacket = inPacket.clone();
					if (seqPos >= 0)
						lastPos = seqPos;
					seqPos = -1;
					clonePacket.setFrameType(curFrameType);
					clonePacket.clearFragments();
					clonePacket.addFragment(new PacketFragment(data, lastPos, i-lastPos));
					outList.add(clonePacket);
				}
				lastPos = i;
				curFrameType = newFrameType;
			}
		}
		
		// A single picture keeps the original packet, reset to one fragment that covers every
		// byte, and its timecodes are left unchanged.
		if (frameCount == 1)
		{
			inPacket.setFrameType(curFrameType);
			inPacket.clearFragments();
			inPacket.addFragment(new PacketFragment(data,0, len));
			
			outList.add(inPacket);
		}
		else if (frameCount > 1)
		{
			RTPPacket clonePacket = inPacket.clone();
			clonePacket.setFrameType(curFrameType);
			clonePacket.clearFragments();
			clonePacket.addFragment(new PacketFragment(data,lastPos, len-lastPos));
			outList.add(clonePacket);

			//  now set timecodes for each packet
			if (fpsNum <= 0 || fpsDen <= 0)
			{
				fpsNum = 25;
				fpsDen = 1;
			}
			int bfCount = 0;
			// The loop walks from the last packet back to index 1, and index 0 keeps its cloned
			// timecode. Decode time is startTimecode + i*fpsDen*1000/fpsNum ms. The frame before a
			// run of type 3 frames is presented the run length plus one frames later. At 25 fps,
			// with I,P,B,B starting from 0, index 1 decodes at 40 and presents at 160.
			for(int i = outList.size()-1; i >= 1; i--)
			{
				clonePacket = outList.get(i);
				int type = clonePacket.getFrameType();
				
				long timecode = startTimecode + (i*fpsDen*1000)/fpsNum;
				long decodeTimecode = timecode;
				if (type == 3)
					bfCount++;
				else
				{
					timecode = startTimecode + ((i+(bfCount > 0 ? bfCount+1 : 0))*fpsDen*1000)/fpsNum;
					bfCount = 0;
				}
				clonePacket.setTimecodeMillis(decodeTimecode);
				clonePacket.setTimeoffset(timecode - decodeTimecode);
			}
		}
		
		return outList;
	}
	
	public static boolean formatPacket(RTPPacket inPacket, byte[] packetBuffer)
	{
		int len = inPacket.getSize();
		byte data[] = inPacket.toArray();
		if (data == null)
			return false;

		int frameType = 2;
		// Only the first picture start code sets the type. A packet without one is marked type 2.
		for(int i = 0; i < len-5; i++)
		{
			if (data[i+0] == (byte)0x00 && data[i+1] == (byte)0x00 && data[i+2] == (byte)0x01 && data[i+3] == (byte)0x00)
			{
				if (len-i >= 6)
				{
					int type = (data[i+5] >> 3) & 0x07;
					switch(type)
					{
						case 1:
							frameType = 1;
							break;
						case 3:
						case 4:
							frameType = 3;
							break;
					}
				}
				break;
			}
		}
		
		inPacket.setFrameType(frameType);
		inPacket.clearFragments();
		inPacket.addFragment(new PacketFragment(data,0, len));
		
		return true;
	}
}
