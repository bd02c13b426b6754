/*
 * Carries one DVR repeater message and converts it to and from bytes. Each message holds a type, a
 * sequence number and a stream name. Depending on its type it also holds a whole manifest, a batch
 * of manifest entries, ranges of entries to remove, store state or a text message. serialize
 * writes a common payload (type byte, timecode, sequence, UTF stream name) followed by the
 * type-specific fields. It may pass that payload through the key-based transform, then prefixes a
 * 4-byte header: a 2-byte payload length, a version byte and a flags byte whose bit 0 marks a key.
 * deserialize reverses those steps, sniffForEncryption reads the same flags bit without decoding,
 * and addEntriesToRepeaterHolders splits large entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	
	private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;
	/**
	 * Type codes are written with writeByte and read back with readByte, so a code survives the
	 * round trip only if it fits in -128..127.
	 */
	public static final int REPEATER_START	= 1;
	public static final int REPEATER_END	= 2;
	public static final int REPEATER_RESET	= 3;
	
	public static final int REPEATER_INITIAL_MANIFEST			= 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES		= 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES	= 6;
	public static final int REPEATER_STATE_INFO					= 7;
	
	public static final int REPEATER_INITIAL_MANIFEST_END	= 8;
	
	public static final int REPEATER_MSG		= 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * Only deserialize assigns timecode; holders built in this class keep 0, and serialize writes
	 * that 0.
	 */
	private long timecode = 0;
	private long sequence = 0L;
	private int repeaterType =0;
	private String repeaterMessage = null;
	
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	
	/**
	 * Reads bit 0 of the fourth header byte (offset+3), the flags byte that serialize sets to 1
	 * when a non-empty key was used. A buffer shorter than 4 bytes, or any exception during the
	 * read, gives false.
	 */
	public static boolean sniffForEncryption(byte[] data, int offset, int len)
	{
		boolean ret = false;

		try
		{
			if (len >= 4)
				ret = ((int) data[offset+3] & 0x01) == 1;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 32 + 14) + e.toString());
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	
	/**
	 * Parses the layout that serialize writes. Input shorter than 4 bytes, or a declared payload
	 * length larger than len minus the 2 length bytes, yields a holder with only default fields
	 * (type 0, empty stream name). Any exception, such as a truncated field, yields null instead.
	 * The payload starts at offset+4, after the length, version and flags bytes.
	 */
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len, String key)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();

		try
		{
			if (len >= 4)
			{
				int length = 0;
				
				int hlength = BufferUtils.byteArrayToInt(data, offset+length, 2);
				length+=2;
				
				if (hlength > len-length)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 45 + 80) + hlength + "" + len);
				}
				else
				{
					@SuppressWarnings("unused")
					int version = BufferUtils.byteArrayToInt(data, offset+length, 1);
					length++;
					int flags = data[offset+length];
					length++;
					
					boolean isEncrypted = (flags & 0x01) == 1;

					byte[] bytes = new byte[hlength];
					System.arraycopy(data, offset+length, bytes, 0, hlength);
					
					// The key alone decides whether the bytes are transformed, so the caller must
					// pass the same key the sender used to serialize.
					byte[] decryptBytes = decrypt(bytes,key);
					ByteArrayInputStream bais = new ByteArrayInputStream(decryptBytes);
					DataInputStream in = new DataInputStream(bais);
					
					// Fields are read in exactly the order serialize writes them: type byte,
					// timecode, sequence, then the modified-UTF stream name.
					holder.repeaterType = in.readByte();
					holder.timecode = in.readLong();
					holder.sequence = in.readLong();
					holder.versionedStreamName = in.readUTF();
					
					switch(holder.repeaterType)
					{
						case REPEATER_INITIAL_MANIFEST:
						{
							// readLength rejects a length larger than the bytes left, so a bad
							// length fails with EOFException before an oversized array is
							// allocated. A length of 0, which serialize writes for a null
							// manifest, leaves manifest null.
							int dataLength = readLength(in);
							if (dataLength > 0)
							{
								byte[] data2 = new byte[dataLength];
								in.read(data2);
								holder.manifest = new DvrInternalManifest();
								holder.manifest.deserialize(data2);
							}
						}
						break;
						
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							// An entry count is followed by that many length-prefixed records, and
							// a record of length 0 is skipped. A count of 0 leaves manifestEntries
							// null rather than an empty list.
							int count = in.readInt();
							if (count > 0)
							{
								List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
								
								for(int i=0; i<count; i++)
								{
									int dataLength = readLength(in);
									if (dataLength > 0)
									{
										byte[] data2 = new byte[dataLength];
										in.read(data2);
										DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(data2);
										entries.add(entry);
									}
								}
								
								holder.manifestEntries = entries;
							}
						}
						break;
	
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
						{
							int dataLength = readLength(in);
							if (dataLength > 0)
							{
								byte[] data2 = new byte[dataLength];
								in.read(data2);
								holder.entryRanges = new DvrManifestEntryRangeGroup();
								holder.entryRanges.deserialize(data2);
							}
						}
						break;
						
						case REPEATER_STATE_INFO:
						{
							int dataLength = readLength(in);
							if (dataLength > 0)
							{
								byte[] data2 = new byte[dataLength];
								in.read(data2);
								holder.state = DvrStreamStoreState.deserialize(data2);
							}
						}
						break;

						case REPEATER_MSG:
							holder.repeaterMessage = in.readUTF();
							break;
						case REPEATER_RESET:
						case REPEATER_INITIAL_MANIFEST_END:		
						case REPEATER_START:		
						case REPEATER_END:
						// These types carry only the common fields, so nothing more is read.
						default:
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.regionMatches("", 534 / 118) + e.toString());
			holder = null;
		}
				
		return holder;
	}
	
	// Without a key the payload is read unencrypted
	public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		return deserialize(data, offset, len, null);
	}

	/**
	 * Builds a text-message holder whose sequence stays 0 and whose stream name stays empty.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}

	/**
	 * Same as the single-argument form, but stamps the given sequence.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String msg)
	{
		DvrRepeaterHolder holder = new DvrRepeaterHolder();
		holder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		holder.sequence = sequence;
		return holder;
	}

	/**
	 * Appends REPEATER_ADD_MANIFEST_ENTRIES holders to repeaterHolders, each with at most 100
	 * entries and sharing one sequence and stream name. For 250 entries it creates subList(0,100),
	 * subList(100,200) and subList(200,250). Null or empty input adds nothing. subList returns
	 * views backed by the caller's list, so the holders read that list when they are serialized
	 * later.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
	    if (manifestEntries != null && !manifestEntries.isEmpty())
	    {
	    	int maxBlockSize = 100;
    		int numEntries = manifestEntries.size();
        	for (int offset=0; offset<numEntries;)
        	{
        		// Despite its name this is the exclusive end index, capped at numEntries so the
        		// last block can be short.
        		int blockSize = Math.min(offset+maxBlockSize, numEntries);
        		
        		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(offset, blockSize));
        		repeaterHolders.add(repeaterHolder);
        		
    			offset += maxBlockSize;	            		
        	}
	    }
	}
	
	/**
	 * Builds the wire form: the payload, possibly transformed with key, preceded by the 4-byte
	 * header. obj.type becomes 9 for every type listed in the switch, while REPEATER_RESET and
	 * unknown codes keep their own value (3 stays 3). If any write fails, the error is logged and
	 * obj is returned without header ever being assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String key)
	{
		DvrRepeaterHolderSerialized obj = new DvrRepeaterHolderSerialized();
		obj.timecode = this.timecode;
		obj.type = this.repeaterType;
		try
		{
			// Flags bit 0 records whether a non-empty key was applied; sniffForEncryption reads
			// this bit.
			byte flags = (byte) (StringUtils.isEmpty(key)?0:1);

			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytesOut);
			
			out.writeByte(this.repeaterType);
			out.writeLong(this.timecode);
			out.writeLong(this.sequence);
			out.writeUTF(this.versionedStreamName);
			
			switch(this.repeaterType)
			{	
				case REPEATER_START:
				case REPEATER_END:
					obj.type = 9;
					break;
					
				case REPEATER_INITIAL_MANIFEST:
					obj.type = 9;
					if (this.manifest != null)
					{
						byte[] tmpData = manifest.serialize(true);
						// A block is written as an int length followed by its bytes, and a length
						// of 0 stands for a null manifest so the reader can skip it.
						out.writeInt(tmpData.length);
						out.write(tmpData);
					}
					else
					{
						out.writeInt(0);
					}
					break;
					
				case REPEATER_ADD_MANIFEST_ENTRIES:
					obj.type = 9;
					if (this.manifestEntries != null && !this.manifestEntries.isEmpty())
					{
						// The count comes first, then each entry as its own length-prefixed
						// record, matching the reader's loop.
						out.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : this.manifestEntries)
						{
							byte[] tmpData = entry.serialize();
							out.writeInt(tmpData.length);
							out.write(tmpData);
						}
					}
					else
					{
						out.writeInt(0);
					}
					break;
	
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					obj.type = 9;
					if (this.entryRanges != null)
					{
						byte[] tmpData = entryRanges.serialize();
						out.writeInt(tmpData.length);
						out.write(tmpData);
					}
					else
					{
						out.writeInt(0);
					}
					break;
					
				case REPEATER_STATE_INFO:
					obj.type = 9;
					if (this.state != null)
					{
						byte[] tmpData = state.serialize();
						out.writeInt(tmpData.length);
						out.write(tmpData);
					}
					break;

				case REPEATER_INITIAL_MANIFEST_END:
					obj.type = 9;
					break;	
					
				case REPEATER_MSG:
					obj.type = 9;
					out.writeUTF(this.repeaterMessage);
					break;
			}
			
			// Header: payload length, version, flags, then the (possibly encrypted) payload
			byte[] bytes = encrypt(bytesOut, key);
			ByteArrayOutputStream bytes2Out = new ByteArrayOutputStream();
			DataOutputStream out2 = new DataOutputStream(bytes2Out);
			
			// The 2-byte length counts only the payload, not these 4 header bytes; deserialize
			// reads the length at offset and the payload at offset+4.
			out2.writeShort(bytes.length);
			out2.writeByte(1);
			out2.writeByte(flags);
			out2.write(bytes);
			
			byte[] objArr = bytes2Out.toByteArray();
			obj.header = objArr;
			obj.hoffset = 0;
			obj.hlen = objArr.length;
		}
		catch(Exception exception)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.toString(19 * 27, "") + exception.toString());
			exception.printStackTrace();
		}
		
		return obj;

	}
	

	/**
	 * With a non-empty key the buffered payload goes through
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey; otherwise the raw buffered bytes are returned.
	 */
	private static byte[] encrypt(ByteArrayOutputStream bytesOut, String key)
	{
		byte[] bytes = null;
		if (!StringUtils.isEmpty(key)) 
			bytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(bytesOut.toByteArray(), key);
		else
			bytes = bytesOut.toByteArray();
		
		return bytes;
	}

	/**
	 * Mirrors encrypt using encryptionKeyToRepeaterKey. When StringUtils.isEmpty reports the key
	 * empty, the same array is returned untransformed.
	 */
	private static byte[] decrypt(byte[] bytes, String key)
	{
		byte[] result=null;
		if (!StringUtils.isEmpty(key)) 
			result = CupertinoEncInfo.encryptionKeyToRepeaterKey(bytes, key);
		else
			result = bytes;
		
		return result;
	}

	/**
	 * Reads a 4-byte length and throws EOFException if it exceeds in.available(). For the
	 * ByteArrayInputStream used here, that is the count of unread bytes.
	 */
	private static int readLength(DataInputStream in) throws IOException
	{
		int dataLength = in.readInt();
		if (dataLength > in.available())
			throw new EOFException();
		return dataLength;
	}
	

	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}
	
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	/**
	 * Maps a type code to a fixed label for log output; codes not listed keep the initial default
	 * label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = Base64.toString(1103 / 200, "");
		
		switch (repeaterType)
		{
			case DvrRepeaterHolder.REPEATER_MSG:
				ret = Base64.toString(11 + 20, "");
				break;
			case DvrRepeaterHolder.REPEATER_START:
				ret = JSON.regionMatches("", 51 + 43);
				break;
			case DvrRepeaterHolder.REPEATER_END:
				ret = Base64.toString(9 * 21, "");
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
				ret = Base64.toString(25 - 7, "");
				break;
			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
				ret = Base64.toString(983 / 205, "");
				break;
			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
				ret = Base64.toString(431 / 88, "");
				break;
			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				ret = Base64.toString(9 * 41, "");
				break;
			case DvrRepeaterHolder.REPEATER_RESET:
				ret = JSON.regionMatches("", 33 * 57);
				break;
			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
				ret = JSON.regionMatches("", 37 * 35);
				break;
		}
		
		return ret;
	}

	/**
	 * Formats sequence, timecode, type label, message, stream name and the number of manifest
	 * entries, counting a null list as 0.
	 */
	public String toString()
	{
		return String.format(JSON.regionMatches("", 824 / 142), this.sequence, this.timecode, repeaterTypeToString(this.repeaterType), this.repeaterMessage, this.versionedStreamName, this.manifestEntries==null?0:this.manifestEntries.size()); 
	}
}
