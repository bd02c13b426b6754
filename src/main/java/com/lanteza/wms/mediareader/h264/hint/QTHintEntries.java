/*
 * Parses one hint sample from a byte buffer into a reusable array of packet entries, each holding
 * its own data entries. parseEntry reads the packet count and sizes the arrays through
 * setEntryCount and setDataCount. It then walks each packet's header fields, optional TLV block
 * and data entries in order, advancing one running offset. The arrays only grow, so objects are
 * reused across calls, and fields not rewritten by a later parse keep their earlier values.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{

	/**
	 * Masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_HASTLV	   		= 0x000004;
	public static final int FLAG_ISBFRAME		= 0x000002;
	public static final int FLAG_ISRFRAME		= 0x000001;
	
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0; i<hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the array to entryCount, keeping existing objects and creating new ones only for added
	 * slots. A smaller count leaves the array unchanged, so slots past entryCount stay allocated
	 * but unread.
	 */
	private final void resizeEntries()
	{
		if (entryCount>hintEntries.length)
		{
			QTHintEntry[] tmpArray = new QTHintEntry[entryCount];
			for(int i=0; i<tmpArray.length; i++)
			{
				if (i<hintEntries.length)
					tmpArray[i] = hintEntries[i];
				else
					tmpArray[i] = new QTHintEntry();
			}
			hintEntries = tmpArray;
		}
	}

	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		resizeEntries();
	}

	public void parseEntry(byte []data_buf, int offset, int max_size)
	{
		int buf_off = offset;

		// The packet count is a two-byte field followed by two skipped bytes, hence the advance by
		// four.
		int hintpacketcount = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
		buf_off+=4;
		setEntryCount(hintpacketcount);

		for(int i=0; i<hintpacketcount; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];
			
			// Each packet header is 12 bytes: 4 of transmission time, 2 of RTP header bits, 2 of
			// sequence number, 2 of flags and a 2-byte data entry count.
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
			buf_off+=4;
			
			System.arraycopy(data_buf,buf_off,hintEntry.headerInfo,0,2);
			buf_off+=2;
			
			// RTP protocol id
			hintEntry.headerInfo[0] |= 128;
			
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
			buf_off+=2;

			System.arraycopy(data_buf,buf_off,hintEntry.flags,0,2);
			buf_off+=2;
			
			int hintdatacount = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
			buf_off+=2;
			
			hintEntry.setDataCount(hintdatacount);

			// The flags are tested only in the second flags byte, so each boolean reflects one bit
			// of it.
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV)
			{

				// The TLV block length counts its own 4-byte length field, which is why
				// length_processed starts at 4. For example, a 16-byte block with one 12-byte
				// entry ends after 4+4+4+4 bytes.
				int tlv_length = BufferUtils.byteArrayToInt(data_buf,buf_off,4);
				buf_off+=4;

				byte[] tlv_name = new byte[4];

				int length_processed = 4;

				do {

					int tlv_entry_length = BufferUtils.byteArrayToInt(data_buf,buf_off,4);
					// An entry shorter than its own 8-byte header ends the block's parsing at
					// once, without advancing past it.
					if (tlv_entry_length<8)
						break;
					buf_off += 4;

					length_processed+=4;

					System.arraycopy(data_buf,buf_off,tlv_name,0,4);
					buf_off+=4;

					length_processed+=4;

					// When the name matches the constant checked here, the first four body bytes
					// become timecodeOffset. Other entries are skipped by their body length.
					if (new String(tlv_name).equals(JSON.regionMatches("",63*27)))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data_buf,buf_off,4);
					}

					buf_off+= tlv_entry_length-8;
					length_processed+= tlv_entry_length-8;

				} while (length_processed<tlv_length);
			}
			
			for(int ii=0; ii<hintdatacount; ii++)
			{
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[ii];
				
				// For the three modes with data, an entry is a mode byte plus a fifteen-byte body,
				// 16 bytes in all. A no-op or unknown mode consumes only the mode byte.
				hintDataEntry.dataSource = data_buf[buf_off++];
				switch(hintDataEntry.dataSource) {
				case QTHintEntry.DATAMODE_IMMEDIATE:
	
		            // The one-byte size is clamped to 0..14 so fillPacket stays inside the data
		            // array, while all fourteen payload bytes are still consumed.
		            hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data_buf, buf_off, 1);
		            buf_off++;
		            if (hintDataEntry.dataSize<0)
		            	hintDataEntry.dataSize = 0;
		            else if (hintDataEntry.dataSize>hintDataEntry.data.length)
		            	hintDataEntry.dataSize = hintDataEntry.data.length;
	
		            System.arraycopy(data_buf,buf_off,hintDataEntry.data,0,14);
		            buf_off+=14;
		            
					break;
					
				case QTHintEntry.DATAMODE_SAMPLE:
	
					hintDataEntry.trackRefIndex = data_buf[buf_off];
					buf_off++;
					
					hintDataEntry.length = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
					buf_off+=2;
					
					hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
					buf_off+=4;
					// make the sample number zero-based
					if (hintDataEntry.sampleNumber>0)
						hintDataEntry.sampleNumber-=1;
		
					hintDataEntry.offset = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
					buf_off+=4;
		
					hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
					buf_off+=2;
		
					hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
					buf_off+=2;

					break;
					
				case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					
					hintDataEntry.trackRefIndex = data_buf[buf_off];
					buf_off++;
		
					hintDataEntry.length = BufferUtils.byteArrayToInt(data_buf, buf_off, 2);
					buf_off+=2;
		
					hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
					buf_off+=4;
		
					hintDataEntry.offset = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
					buf_off+=4;
		
					hintDataEntry.reserved = BufferUtils.byteArrayToInt(data_buf, buf_off, 4);
					buf_off+=4;
					
					break;

				case QTHintEntry.DATAMODE_NOOP:
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sout = new StringBuffer();

		// Lists the count, then each packet preceded by its index.
		sout.append(JSON.regionMatches("",23*3)+entryCount+"\n");
        for(int i=0; i<entryCount; i++){
        	sout.append(Base64.toString(57-21,"")+i+"\n");
        	sout.append(hintEntries[i].toString());
        }

        return sout.toString();
	}
}
