/*
 * Represents one RTP packet described by a hint sample: header bits, sequence number, flags, an
 * optional timecode offset and a growable array of data entries. getPacketSize adds the 12-byte
 * fixed RTP header to the sizes of the first dataCount data entries. fillPacket writes that header
 * and then each entry's bytes at a running offset. The buffer passed to fillPacket must therefore
 * hold at least getPacketSize bytes from offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

// Entries for each packet of each sample in a hint track

public class QTHintEntry
{

	/**
	 * Mode codes stored in QTHintDataEntry.dataSource.
	 */
	public static final byte DATAMODE_NOOP				= 0;
	public static final byte DATAMODE_IMMEDIATE			= 1;
	public static final byte DATAMODE_SAMPLE   			= 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION	= 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;				
        												
    public int relativeTransmissionTime = 0;
    
    public byte[] headerInfo = new byte[2];				// info for the RTP header
    public int seqNum = 0;

    public byte[] flags = new byte[2];					// packet flags
   	public boolean hasTLV = false;
   	public boolean isBFrame = false;
   	public boolean isRFrame = false;
    
    public int timecodeOffset = 0;						// trailing TLV extra data
    	
	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0; i<dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Grows only, keeping existing data entries. setDataCount must run before the entries are read
	 * so that the array covers dataCount.
	 */
	private final void resizeDataEntries()
	{
		if (dataCount>dataEntries.length)
		{
			QTHintDataEntry[] tmpArray = new QTHintDataEntry[dataCount];
			for(int i=0; i<tmpArray.length; i++)
			{
				if (i<dataEntries.length)
					tmpArray[i] = dataEntries[i];
				else
					tmpArray[i] = new QTHintDataEntry();
			}
			dataEntries = tmpArray;
		}
	}

	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		resizeDataEntries();
	}

	public int getPacketSize()
	{
		// The header is 2 header bytes, 2 sequence bytes, 4 timestamp bytes and 4 SSRC bytes. For
		// example, one 4-byte immediate entry and one 1000-byte sample entry give 12+4+1000 =
		// 1016.
		int size = headerInfo.length+2+4+4;
		for(int i=0; i<dataCount; i++)
			size+=dataEntries[i].getPacketSize();
		return size;
	}
	
	public int getPacketOffset()
	{
		// first positive offset among the data entries
		int offset = 0;
		// Zero offsets are skipped, so an entry starting at offset 0 of its sample is never
		// chosen.
		for(int i=0; i<dataCount; i++)
		{
			int o = dataEntries[i].getPacketOffset();
			if (o>0)
			{
				offset = o;
				break;
			}
		}
		return offset;
	}
	
	public void fillPacket(byte []buf,byte[] bh264, int offset, long rtpTimeStamp, int ssrc, RandomAccessFile media_file, QTMediaCursor video_cursor)
	{
		int buf_off = offset;
		
        System.arraycopy(headerInfo,0,buf,buf_off, headerInfo.length);
        buf_off+= headerInfo.length;

        // Sequence number, timestamp and SSRC go most significant byte first. Only the low 16 bits
        // of seqNum and the low 32 bits of rtpTimeStamp are written.
        buf[buf_off+0] = (byte) (0xFF & (seqNum >> 8)) ;
        buf[buf_off+1] = (byte) (0x00FF & seqNum) ;
        buf_off+= 2;

        // Fill in the RTP Timestamp
        buf[buf_off+0] = (byte) (0x00000000000000FFL & (rtpTimeStamp >> 24)) ;
        buf[buf_off+1] = (byte) (0x00000000000000FFL & (rtpTimeStamp >> 16)) ;
        buf[buf_off+2] = (byte) (0x00000000000000FFL & (rtpTimeStamp >> 8)) ;
        buf[buf_off+3] = (byte) (0x00000000000000FFL & rtpTimeStamp) ;
        buf_off +=4;

        // SSRC
        buf[buf_off+0] = (byte) (0xFF & (ssrc>>24)) ;
        buf[buf_off+1] = (byte) (0xFF & (ssrc>>16)) ;
        buf[buf_off+2] = (byte) (0xFF & (ssrc>>8)) ;
        buf[buf_off+3] = (byte) (0xFF & ssrc) ;
        buf_off +=4;
        
   	
		// An entry that throws is logged and adds nothing to buf_off, so the next entry is written
		// at its position.
		for(int i=0; i<dataCount; i++)
		{
			try {
				buf_off+= dataEntries[i].fillPacket(buf,bh264, buf_off,media_file,video_cursor);
			}
			catch (Exception e)
			{
				System.out.println(Base64.toString(513/135,"")+e.toString());
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sout = new StringBuffer();

		sout.append(JSON.regionMatches("",15*51)+relativeTransmissionTime+"\n");

		sout.append(Base64.toString(-61 - -47,"")+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sout.append(JSON.regionMatches("",9*13)+seqNum+"\n");
		
		sout.append(JSON.regionMatches("",-55 - -45)+DebugUtils.formatBytesShort(flags)+"\n");
		sout.append(JSON.regionMatches("",63*3)+hasTLV+"\n");
		sout.append(JSON.regionMatches("",18+37)+isBFrame+"\n");
		sout.append(JSON.regionMatches("",17*63)+isRFrame+"\n");

		
		sout.append(Base64.toString(47+90,"")+timecodeOffset+"\n");

		sout.append(Base64.toString(276/57,"")+dataCount+"\n");

        for(int i=0; i<dataCount; i++){
        	sout.append(JSON.regionMatches("",40+77)+i+"\n");
        	sout.append(dataEntries[i].toString());
        }

        return sout.toString();
	}


}
