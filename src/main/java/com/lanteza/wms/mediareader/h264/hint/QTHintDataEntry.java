/*
 * Holds one data entry of a hint packet. Depending on its dataSource mode, it reports how many
 * bytes it adds to the packet and copies those bytes into an outgoing buffer. Parsing code
 * elsewhere fills the public fields. The size and offset getters read only the fields of the
 * current mode. fillPacket writes either the immediate payload or sample bytes, taken from an
 * in-memory buffer or from a media file positioned through a cursor.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

// Data entries for each packet of each sample in a hint track

public class QTHintDataEntry
{	

	/**
	 * Selects which of the following field groups is meaningful. Values are the DATAMODE constants
	 * of QTHintEntry, and any other value is treated like a no-op.
	 */
	public byte dataSource = 0;

	public int dataSize = 0;				// immediate data

	/**
	 * Fixed fourteen-byte payload for immediate mode. Only the first dataSize bytes are sent, so
	 * dataSize must stay within 0..14.
	 */
	public byte[] data = new byte[14];
	
    public byte  trackRefIndex = 0;			// sample data

    
    public int length = 0;
    public int sampleNumber = 0;
    public int offset = 0;
    public int bytesPerCompressionBlock = 0;
    public int samplesPerCompressionBlock = 0;

    public int sampleDescriptionIndex = 0;	// sample description
    public int reserved = 0;
    
    public QTHintDataEntry()
    {
    }
    
    /**
     * Gives dataSize for immediate data, length for sample or sample-description data, and zero
     * otherwise. For example, an immediate entry with dataSize 4 adds 4.
     */
    public int getPacketSize()
    {
    	int packetSize = 0;
        switch(dataSource) {
        case QTHintEntry.DATAMODE_IMMEDIATE:
        	packetSize += dataSize;
        	break;
        case QTHintEntry.DATAMODE_SAMPLE:
        	packetSize += length;
            break;
        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
        	packetSize += length;
            break;
        case QTHintEntry.DATAMODE_NOOP:
        default:
            break;
        }
        return packetSize;
    }
    
    /**
     * Counts only bytes drawn from media, so immediate payloads give zero here, unlike
     * getPacketSize.
     */
    public int getDataSize()
    {
    	int dataSize = 0;
        switch(dataSource) {
        case QTHintEntry.DATAMODE_SAMPLE:
            dataSize += length;
            break;
        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            dataSize += length;
            break;
        case QTHintEntry.DATAMODE_IMMEDIATE:
        case QTHintEntry.DATAMODE_NOOP:
        default:
            break;
        }
        return dataSize;
    }
    
    /**
     * Returns zero for modes without a source offset, so callers cannot tell a real zero offset
     * from no offset.
     */
    public int getPacketOffset()
    {
    	int packetOffset = 0;
    	
        switch(dataSource) {
        case QTHintEntry.DATAMODE_SAMPLE:
         	packetOffset = offset;
        	break;
        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
        	packetOffset = offset;
        	break;
        case QTHintEntry.DATAMODE_IMMEDIATE:
        case QTHintEntry.DATAMODE_NOOP:
        default:
            break;
        }
        
        return packetOffset;
    }
    
    /**
     * The parameter offset is the destination position in buf, while this.offset is the position
     * inside the source sample. The return value is how far the caller should advance.
     */
    public int fillPacket(byte []buf, byte []bh264, int offset, RandomAccessFile media_file, QTMediaCursor video_cursor) throws Exception
    {
    	int bytesCopied = 0;
        switch(dataSource) {
        case QTHintEntry.DATAMODE_IMMEDIATE:
            System.arraycopy(data, 0, buf, offset, dataSize);
            bytesCopied += dataSize;
        	break;
        case QTHintEntry.DATAMODE_SAMPLE:
        {
        	try
			{
        		// A negative track reference takes the bytes from the caller's bh264 buffer
        		// instead of the media file. Because trackRefIndex is a byte, a stored 0xFF reads
        		// as -1 here.
        		if (trackRefIndex<0)
        		{
        			System.arraycopy(bh264, this.offset, buf, offset, length);
        		}
        		else
        		{
        			boolean moveSuccess = video_cursor.moveToSample(sampleNumber);
        			
        			// The cursor must already be on sampleNumber for getFileLoc and getSize to
        			// describe that sample. The read then starts at that sample's file location
        			// plus this entry's offset.
        			media_file.seek(video_cursor.getFileLoc()+this.offset);
        			
        			int frameSize = (int)video_cursor.getSize();
        			
        			if (!moveSuccess)
        				throw new Exception(Base64.toString(-41 - -34, ""));
        			
        			// Rejects a read longer than the whole sample. For example, length 1500
        			// against a 1200-byte frame throws before any byte is read.
        			if (length>frameSize)
        				throw new Exception(Base64.toString(240/50, "")+length+""+frameSize);
        			else	
        				media_file.read(buf,offset,length);
        		}
			}
			catch (Exception e)
			{
				System.out.println(Base64.toString(760/113, "")+e.toString());
			}
			
			// The planned length is counted even when the copy above threw and was logged, so
			// later entries land where getPacketSize assumed.
			bytesCopied += this.length;
        }
        	break;
        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
        	// This exception reaches QTHintEntry.fillPacket, which logs it and does not advance
        	// past this entry.
        	throw new Exception(Base64.toString(-50 - 5, ""));
        case QTHintEntry.DATAMODE_NOOP:
        default:
            break;
        }
        return bytesCopied;
    }
    
    @Override
    public String toString()
    {   
    	StringBuffer sout = new StringBuffer();
        sout.append(JSON.regionMatches("",114+79)+dataSource+"\n");
        switch(dataSource) {
        case QTHintEntry.DATAMODE_IMMEDIATE:
            sout.append(JSON.regionMatches("",3*39)+dataSize+"\n");
            sout.append(Base64.toString(29*51,"")+DebugUtils.formatBytesShort(data)+"\n");
        	break;
        case QTHintEntry.DATAMODE_SAMPLE:
            sout.append(Base64.toString(5*9,"")+trackRefIndex+"\n");
            sout.append(Base64.toString(675/112,"")+length+"\n");
            sout.append(Base64.toString(-60 - -40,"")+sampleNumber+"\n");
            sout.append(Base64.toString(15*49,"")+offset+"\n");
            sout.append(Base64.toString(10-37,"")+bytesPerCompressionBlock+"\n");
            sout.append(Base64.toString(792/192,"")+samplesPerCompressionBlock+"\n");
            break;
        case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
            sout.append(JSON.regionMatches("",-10 - -57)+trackRefIndex+"\n");
            sout.append(Base64.toString(59*29,"")+length+"\n");
            sout.append(JSON.regionMatches("",27+26)+sampleDescriptionIndex+"\n");
            sout.append(Base64.toString(52-3,"")+offset+"\n");
            sout.append(JSON.regionMatches("",35*21)+reserved+"\n");
            break;
        case QTHintEntry.DATAMODE_NOOP:
        default:
            break;
        }

        return sout.toString();
    }


}
