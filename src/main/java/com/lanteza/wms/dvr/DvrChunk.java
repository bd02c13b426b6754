/*
 * Holds one DVR media chunk: its payload bytes, its start in DVR, UTC and packet time plus
 * packetStart90, its duration and bitrate, its audio and video codec info, and its encryption
 * info. serialize writes a version byte and the fixed-width times, then three length-prefixed
 * sections (audio info, video info, encryption info), with the length-prefixed payload last.
 * deserialize reads in the same order, so the two must always change together. A length of 0 marks
 * an absent section. deepCopy, equals and hashCode work over the same fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
    final private static Class<DvrChunk> logClass = DvrChunk.class;
    private byte[] data = null;                  // Chunk data
    private long dvrStart = -1;                   // DVR timecode
    private long utcStart = -1;                   // UTC start time of the chunk
    private long packetStart = -1;                // Start time of the chunk in the actual timecodes of the stream
    private long packetStart90 = -1;
    private int duration = 0;                    // Duration of the chunk
    /**
     * bitrate is never written by serialize, so a deserialized fresh chunk has 0 here, yet equals
     * and hashCode still compare it.
     */
    private int bitrate = 0;                     // Bitrate
    private MediaCodecInfoVideo mediaInfoVideo = null;  // Video codec information
    private MediaCodecInfoAudio mediaInfoAudio = null;  // Audio codec information
    /**
     * The holder is created up front, so toString can call size() on a chunk that never had
     * setEncrypts called.
     */
    private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder(); // holder for encryption
                                                                                      // information that has data for
                                                                                      // this chunk
    
    public long getDvrStart()
    {
        return dvrStart;
    }
    public void setDvrStart(long dvrStart)
    {
        this.dvrStart = dvrStart;
    }
    public long getUtcStart()
    {
        return utcStart;
    }
    public void setUtcStart(long utcStart)
    {
        this.utcStart = utcStart;
    }
    public int getDuration()
    {
        return duration;
    }
    public void setDuration(int duration)
    {
        this.duration = duration;
    }
    public long getPacketStart()
    {
        return packetStart;
    }   
    public void setPacketStart(long packetStart)
    {
        this.packetStart = packetStart;
    }
    public long getPacketStart90()
    {
        return packetStart90;
    }
    public void setPacketStart90(long packetStart90)
    {
        this.packetStart90 = packetStart90;
    }
    public byte[] getBytes()
    {
        return data;
    }
    public void setBytes(byte[] data)
    {
        this.data = data;
    }
    public MediaCodecInfoVideo getMediaInfoVideo()
    {
        return mediaInfoVideo;
    }
    public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
    {
        this.mediaInfoVideo = mediaInfoVideo;
    }
    public MediaCodecInfoAudio getMediaInfoAudio()
    {
        return mediaInfoAudio;
    }
    public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
    {
        this.mediaInfoAudio = mediaInfoAudio;
    }
    public void setBitrate(int bitrate)
    {
        this.bitrate = bitrate;
    }
    public int getBitrate()
    {
        return bitrate;
    }
    /**
     * This replaces the holder outright, and serialize, equals and hashCode each accept a null
     * holder.
     */
    public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
    {
        this.encryptionHolder = encryptionHolder;
    }
    public DvrEncryptionInfoHolder getEncryptionHolder()
    {
        return encryptionHolder;
    }
    /**
     * Exceptions are logged and printed, not thrown, so on failure the stream may hold a partial
     * chunk and the caller is not told.
     */
    public void serialize(DataOutputStream dos, boolean includeEncrypts)
    {
        byte[] videoBytes = null;
        byte[] audioBytes = null;
        byte[] encryptionBytes = null;
        try
        {

            // deserialize reads this byte and ignores its value.
            dos.writeByte(1); // serialization version
            // The fixed header is 1 + 8 + 4 + 8 + 8 + 8 = 37 bytes: dvrStart, duration, utcStart,
            // packetStart, then packetStart90.
            dos.writeLong(dvrStart);
            dos.writeInt(duration);
            dos.writeLong(utcStart);
            dos.writeLong(packetStart);
            dos.writeLong(packetStart90);
            if (mediaInfoAudio != null)
            {
                audioBytes = mediaInfoAudio.serialize();
            }
            // Both null codec info and a null serialize result produce a length of 0, which the
            // reader treats as absent.
            if (audioBytes != null)
            {
                dos.writeInt(audioBytes.length);
                dos.write(audioBytes);
            }
            else
            {
                dos.writeInt(0);
            }
            if (mediaInfoVideo != null)
            {
                videoBytes = mediaInfoVideo.serialize();
            }
            if (videoBytes != null)
            {
                dos.writeInt(videoBytes.length);
                dos.write(videoBytes);
            }
            else
            {
                dos.writeInt(0);
            }

            // With includeEncrypts false, or when the holder serializes to zero bytes, only a 0
            // length is written.
            if (includeEncrypts && encryptionHolder != null)
            {
                encryptionBytes = encryptionHolder.serialize();
            }
            if (encryptionBytes != null && encryptionBytes.length > 0)
            {
                dos.writeInt(encryptionBytes.length);
                dos.write(encryptionBytes);
            }
            else
            {
                dos.writeInt(0);
            }

            // last thing that is serialized
            byte[] bytesToSerialize = null;
            // The payload must stay last. For example, a chunk with a 100-byte payload and no
            // other sections takes 37 + 4 + 4 + 4 + 4 + 100 = 153 bytes.
            if (this.data != null)
            {
                bytesToSerialize = this.data;
                dos.writeInt(bytesToSerialize.length);
                dos.write(bytesToSerialize);
            }
            else
            {
                dos.writeInt(0);
            }
        }
        catch (Exception e)
        {
            String errorMsg = Base64.toString(507/167,"");
            WMSLoggerFactory.getLogger(logClass).error(errorMsg + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * This wraps the stream form in an in-memory buffer and returns its bytes.
     */
    public byte[] serialize(boolean includeEncryption)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        serialize(dos, includeEncryption);
        byte[] chunkBytes = bos.toByteArray();
        return chunkBytes;
    }
    public void deserialize(byte[] bytes)
    {
        deserialize(ByteBuffer.wrap(bytes));
    }
    /**
     * Reading starts at the buffer's current position and advances it. A section with length 0
     * leaves that field at its current value, so reusing an instance can keep its earlier codec or
     * encryption info.
     */
    public void deserialize(ByteBuffer buffer)
    {
        try
        {
            buffer.get(); // skip serialization version
            this.dvrStart = buffer.getLong();
            this.duration = buffer.getInt();
            this.utcStart = buffer.getLong();
            this.packetStart = buffer.getLong();
            this.packetStart90 = buffer.getLong();
            int audioBytesLen = buffer.getInt();
            if (audioBytesLen > 0)
            {
                byte[] audioBytes = new byte[audioBytesLen];
                buffer.get(audioBytes, 0, audioBytesLen);
                mediaInfoAudio = new MediaCodecInfoAudio();
                mediaInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
            }
            int videoBytesLen = buffer.getInt();
            if (videoBytesLen > 0)
            {
                byte[] videoBytes = new byte[videoBytesLen];
                buffer.get(videoBytes, 0, videoBytesLen);
                mediaInfoVideo = new MediaCodecInfoVideo();
                mediaInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
            }
            int encryptionBytesLen = buffer.getInt();
            if (encryptionBytesLen > 0)
            {
                byte[] bytes = new byte[encryptionBytesLen];
                buffer.get(bytes, 0, encryptionBytesLen);
                encryptionHolder = new DvrEncryptionInfoHolder();
                encryptionHolder.deserialize(bytes);
            }

            // last deserialized item
            int remainingBytesLen = buffer.getInt();
            if (remainingBytesLen > 0)
            {
                byte[] remainingBytes = new byte[remainingBytesLen];
                buffer.get(remainingBytes, 0, remainingBytesLen);
                this.data = remainingBytes;
            }

        }
        catch (Exception e)
        {
            String errorMsg = JSON.regionMatches("",-11-16);
            // The error log adds the buffer's capacity and position to show how far reading got.
            WMSLoggerFactory.getLogger(logClass).error(errorMsg + buffer.capacity() + "" + buffer.position() + JSON.regionMatches("",78-56) + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Scalars are copied directly. Codec info is rebuilt as new objects only when the source has
     * it; otherwise this chunk's current values stay.
     */
    public void deepCopy(DvrChunk source)
    {
        if (source == null)
        {
            return;
        }
        dvrStart = source.dvrStart;
        utcStart = source.utcStart;
        packetStart = source.packetStart;
        packetStart90 = source.packetStart90;
        duration = source.duration;
        bitrate = source.bitrate;
        if (source.mediaInfoVideo != null)
        {
            mediaInfoVideo = new MediaCodecInfoVideo();
            mediaInfoVideo.deepCopy(source.mediaInfoVideo);
        }
        if (source.mediaInfoAudio != null)
        {
            mediaInfoAudio = new MediaCodecInfoAudio();
            mediaInfoAudio.deepCopy(source.mediaInfoAudio);
        }

        // Each encryption entry is cloned into a fresh holder, and an entry whose clone fails is
        // left out after its stack trace is printed.
        DvrEncryptionInfoHolder srcHolder = source.getEncryptionHolder();
        if (srcHolder != null)
        {
            encryptionHolder = new DvrEncryptionInfoHolder();
            List<IDvrEncryptionInfo> encrypts = srcHolder.getEncrypts();
            if (!CollectionUtils.isEmpty(encrypts))
            {
                for (IDvrEncryptionInfo dvrEncryptionInfo : encrypts)
                {
                    try
                    {
                        encryptionHolder.addEncryption((IDvrEncryptionInfo) dvrEncryptionInfo.clone());
                    }
                    catch (CloneNotSupportedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (source.data != null)
        {
            // The payload goes into a new array, so the two chunks share no bytes; a null source
            // payload leaves this.data as it was.
            this.data = new byte[source.data.length];                        
            System.arraycopy(source.data, 0, this.data, 0, data.length);   
        }      
    }
    @Override
    public boolean equals(Object otherObj)
    {
        if (otherObj != null && otherObj instanceof DvrChunk)
        {
            DvrChunk other = (DvrChunk) otherObj;
            // Payloads are compared by content through Arrays.equals, and null codec info or a
            // null holder only equals null.
            return this.dvrStart == other.dvrStart && 
                    this.duration == other.duration &&
                    this.packetStart == other.packetStart &&
                    this.packetStart90 == other.packetStart90 &&
                    this.utcStart == other.utcStart &&
                    this.bitrate == other.bitrate &&
                    (mediaInfoAudio == null ? other.mediaInfoAudio == null : mediaInfoAudio.equals(other.mediaInfoAudio)) &&
                    (mediaInfoVideo == null ? other.mediaInfoVideo == null : mediaInfoVideo.equals(other.mediaInfoVideo)) &&
                    (encryptionHolder == null ? other.encryptionHolder==null : encryptionHolder.equals(other.encryptionHolder)) &&
                    Arrays.equals(data, other.data);
        }
        return false;
    }
   
    @Override
    public int hashCode()
    {
    	
        final int prime = 31;
        int result = 1;
        // The long fields are added as long and then cast to int, so only the low 32 bits of each
        // step remain.
        result = (int)(prime * result + dvrStart);
        result = prime * result + duration;
        result = (int)(prime * result + packetStart);
        result = (int)(prime * result + packetStart90);
        result = (int)(prime * result + utcStart);
        result = prime * result + bitrate;
        
        result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
        result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
        result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
        result = prime * result + Arrays.hashCode(data);
        
        return result;
    }
    @Override
    public String toString()
    {
        // The payload shows as its length, 0 when null, and the encryption holder shows as its
        // size.
        String outStr = String.format(Base64.toString(238/40,""), dvrStart, duration, packetStart, packetStart90, 
        		                                utcStart, bitrate, data == null ? 0 : data.length, mediaInfoAudio, mediaInfoVideo
                                              , encryptionHolder.size());
        return outStr;
    }
}
