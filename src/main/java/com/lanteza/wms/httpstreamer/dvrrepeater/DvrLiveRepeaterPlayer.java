/*
 * Streams DVR repeater items from a live stream packetizer to one client. Each item is written as
 * a WOWZ packet or as RTMP chunks. `init` reads DVR properties. Each `play(OutputStream, ...)`
 * call then polls the packetizer's DVR manager for items after `nextSequence`, adding a heartbeat
 * item when the stream has been idle, and writes them through `sendRepeaterItems` and
 * `packetOutput`. `nextSequence`, `lastPacketizerId`, `workBuffer` and `chunkSize` carry state
 * between polls. On the first play, repeater streams are locked when a repeater packetizer exists,
 * and `close` unlocks them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> thisClass = DvrLiveRepeaterPlayer.class;
	private boolean debugLog = false;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number of the next repeater item to request. It is -1 before anything has been sent
	 * and again after the packetizer changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for header bytes in `packetOutput`. It is resized through `checkWorkBuffer` to
	 * the client's send chunk size on each play call.
	 */
	private byte[] workBuffer = null;
	private int chunkSize = 0;
	/**
	 * Id of the packetizer seen on the last poll, starting at -1. A different id on a later poll
	 * starts a full resend of initial items.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean repeaterPacketizerExists = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Set to false after the first play, so the repeater stream lock is taken at most once per
	 * player.
	 */
	private boolean firstPlay = true;
	/**
	 * Both warning flags let each warning log only once. They are set back to true after a poll
	 * that passes the store and secret checks.
	 */
	private boolean warnOnMissing = true;
	private boolean warnNoSecret = true;
	/**
	 * Milliseconds without sent items before a heartbeat item is added. Zero or less turns
	 * heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	private long lastSendTime = -1;
	
	public DvrLiveRepeaterPlayer()
	{
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamsMap)
	{
		super.init(stream, streamsMap);
		this.stream = stream;
		
		packetizerName = this.stream.getLiveStreamPacketizer();
		repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streamsMap.getAppInstance();

		WMSProperties props = appInstance.getDvrProperties();
		// Reads the heartbeat interval from the DVR properties, keeping 4000 ms when the property
		// is absent.
		heartBeatInterval = props.getPropertyInt(JSON.regionMatches("", 21 * 35), heartBeatInterval);
		
		debugLog = props.getPropertyBoolean(Base64.toString(23 + 5, ""), debugLog);
		
		// Checked once here. `play` uses it to decide whether to lock repeater streams.
		repeaterPacketizerExists = appInstance.containsLiveStreamPacketizer(repeaterName);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(thisClass).info(String.format(Base64.toString(31 - 46, ""), JSON.regionMatches("", 1157 / 166), getContextStr(), packetizerName, repeaterName, repeaterPacketizerExists));
		}
	}
	
	@Override
	public void close()
	{
		// Releases the locks taken on first play before the base class closes the stream.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Grows the buffer only. A null buffer or one shorter than `size` is replaced, and a larger
	 * one is kept as is.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean reuse = false;
		if (workBuffer == null)
			reuse = true;
		else if (workBuffer.length < size)
			reuse = true;
		if (reuse)
			workBuffer = new byte[size];		
	}

	/**
	 * This overload writes nothing and reports zero bytes.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj user, AMFObj userClient, AMFObj query, long[] range)
	{
		return 0;
	}
	
	/**
	 * Polls the DVR manager once and writes any new items to `out`. It returns the byte count
	 * reported by `sendRepeaterItems`, or 0 when nothing was sent or a check failed.
	 */
	public int play(OutputStream out, AMFObj user, AMFObj userClient, AMFObj query, long[] range)
	{
		int size = 0;

		// Locking runs only on the first call, even if later calls take other branches.
		if (firstPlay)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.regionMatches("", -33 - 8), JSON.regionMatches("", 16 - -38), getContextStr(), repeaterPacketizerExists));
			
			if (repeaterPacketizerExists)
			{
				String streamName = stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				
				String repeaterStreamName = Base64.toString(1 - 6, "");
				streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, repeaterStreamName);
			}

			firstPlay = false;
		}
		
		// Re-read on every call so that chunking in `packetOutput` follows the client's current
		// chunk size.
		chunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(chunkSize);
		
		try
		{
			String streamName = stream.getName();

			ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, packetizerName, true);
			// A missing packetizer only clears the warning flag, and the call returns 0.
			if (liveStreamPacketizer == null)
			{
				if (warnOnMissing)
				{
					warnOnMissing = false;
				}
			}
			else
			{
				// Only DVR stream managers produce output. Any other packetizer type yields 0
				// bytes.
				if (liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager manager = (IDvrStreamManager) liveStreamPacketizer;

					IDvrStreamStore streamingStore = manager.getDefaultStreamingStore();
					
					// An absent or unplayable store logs a warning once and sends nothing until
					// the store becomes playable.
					if (streamingStore == null || !streamingStore.canPlay())
					{
						if (warnOnMissing)
						{
							String fqsn = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.regionMatches("", 1087 / 221), Base64.toString(1452 / 220, ""), fqsn, streamingStore));
							warnOnMissing = false;
						}
					}
					else
					{
						String encryptionRepeaterSharedSecret = manager.getEncryptionRepeaterSharedSecret();
						// An encrypted store with no shared secret is not served. The error is
						// logged once and no items go out.
						if (StringUtils.isEmpty(encryptionRepeaterSharedSecret) && streamingStore.hasEncryption())
						{
							if (warnNoSecret)
							{
								String fqsn = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
								WMSLoggerFactory.getLogger(thisClass).error(String.format(JSON.regionMatches("", 27 - 26), Base64.toString(442 / 124, ""), fqsn, JSON.regionMatches("", 1134 / 191)));
								warnNoSecret = false;
							}
						}
						else
						{
							warnOnMissing = true;
							warnNoSecret = true;
							
							List<DvrRepeaterHolder> items = new ArrayList<DvrRepeaterHolder>();
							
							int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
							
							// On the first poll (-1) or after the packetizer is replaced, the
							// sequence restarts. The list then begins with a repeater message
							// whose text depends on whether a positive id was seen before,
							// followed by the manager's initial items.
							if (lastPacketizerId != packetizerId)
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(thisClass).info(String.format(JSON.regionMatches("", 49 * 5), Base64.toString(18 + 100, ""), stream.getContextStr(), lastPacketizerId, packetizerId));
								
								nextSequence = -1;
								items.add(DvrRepeaterHolder.createRepeaterMessage(
										(lastPacketizerId > 0) ?
												JSON.regionMatches("", 766 / 225)
											:
												JSON.regionMatches("", 77 + 73)
								));
								manager.getInitialRepeaterItems(items);
							}
							else
							{
								// Steady state: fetch only the items from `nextSequence` on.
								manager.getRepeaterItemsDvr(items, nextSequence);
							}
							lastPacketizerId = packetizerId;
							
							// A heartbeat is added only after at least one earlier send, with no
							// new items, the interval exceeded and the manager active. For
							// example, with 4000 and a last send 4500 ms ago, a heartbeat item is
							// queued and then fetched with the same sequence.
							if (heartBeatInterval > 0 && items.size() == 0 && lastSendTime > 0 && (System.currentTimeMillis()-lastSendTime) > heartBeatInterval && manager.isActive())
							{
								manager.addRepeaterHeartBeatItem();
								manager.getRepeaterItemsDvr(items, nextSequence);
							}
							
							int items_size = items.size();
							if (items_size > 0)
							{
								size += sendRepeaterItems(items, encryptionRepeaterSharedSecret, out, user, userClient, query, range);
								// Continues after the last sent item. If the last item had
								// sequence 41, the next poll asks from 42.
								nextSequence = items.get(items_size-1).getSequence() + 1;
								lastSendTime = System.currentTimeMillis();
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.toString(88 + 33, "") + e.toString());
			e.printStackTrace();
		}
	
		return size;
	}

	/**
	 * These parameterless play variants only report success.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret and writes it through `packetOutput`. Items that
	 * serialize to null are skipped, and an exception stops the remaining items.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> items, String encryptionRepeaterSharedSecret, OutputStream out, AMFObj user, AMFObj userClient, AMFObj query, long[] range)
	{
		int size = 0;
		try
		{
			for(DvrRepeaterHolder item : items)
			{
				DvrRepeaterHolderSerialized itemData = item.serialize(encryptionRepeaterSharedSecret);
				if (itemData == null)
					continue;
				
				packetOutput(out, itemData.getHeader(), itemData.getHoffset(), itemData.getHlen(), itemData.getData(), itemData.getDoffset(), itemData.getDlen(), itemData.getTimecode(), itemData.getType(), userClient, workBuffer, chunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", -21 - 45)+e.toString());
		}
		return size;
	}
	
	/**
	 * Writes one message made of `data1` followed by `data2` as a single payload of `data1len +
	 * data2len` bytes. Per-channel state kept on `user` (absolute timecode, source, size, type)
	 * decides whether a full or shortened header is written.
	 */
	public int packetOutput(OutputStream out, byte[] data1, int data1off, int data1len, byte[] data2, int data2off, int data2len, long timecode, int type, AMFObj user, byte[] workBuffer, int chunkSize)
	{
		int size = 0;

		int ch = 0;
		
		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);

			int cid = user.getId();
			int src = 1;
			int size2 = data1len+data2len;

			boolean abs = user.isNew();
			
			IFasterByteArrayWriteReference asyncOutput = null;
			if (out instanceof IFasterByteArrayWriteReference)
				asyncOutput = (IFasterByteArrayWriteReference)out;
			
			// The timecode is sent absolute for a new channel or when it moves backwards.
			// Otherwise the delta is sent.
			if (abs)
				abs = true;
			else if (timecode < user.getAbsTimecode())
				abs = true;

			long absTimecode = timecode;
			// With a last absolute timecode of 1000 and a new value of 1040, 40 is sent. A value
			// of 900 is sent as 900 absolute.
			timecode = abs ? timecode : timecode - user.getAbsTimecode();
			user.setAbsTimecodeLong(absTimecode);
			user.setNew(false);

			boolean extended = false;
			// The low 24 bits go in the 3-byte field. A value of exactly 0xFFFFFF is zeroed here,
			// but then the extended path below is taken anyway.
			long ts = timecode & 0xFFFFFF;
			if (ts == 0xFFFFFF)
			{
				ts = 0;
			}

			// protocol 4 is WOWZ, everything else is written as RTMP chunks
			if(protocol == 4)
			{
				// The WOWZ session frames the packet with start and stop markers around the header
				// and payload. The header fields are mirrored on `user` like the RTMP path does.
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = cid;
				wowzHeader.timecode = timecode;
				wowzHeader.isTimecodeAbs = abs;
				wowzHeader.size = size2;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				user.setSize(size2);
				user.setType(type);
				user.setTimecode(abs?0:timecode);
				user.setLastSentAbsTimecode(abs);
				user.setSrc(src);
				
				size += wowzSession.sendStart(out);
				size += wowzSession.writeHeader(out, wowzHeader);
				if (size2 > 0)
				{
					if (asyncOutput != null)
					{
						if (data1len > 0)
							asyncOutput.write(data1, data1off, data1len, true);
						if (data2len > 0)
							asyncOutput.write(data2, data2off, data2len, true);
					}
					else
					{
						if (data1len > 0)
							out.write(data1, data1off, data1len);
						if (data2len > 0)
							out.write(data2, data2off, data2len);
					}
					size += size2;
				}
				size += wowzSession.sendStop(out);
			}
			else
			{
				// The first byte holds the channel id and later receives the format bits. It is
				// followed by 3 timestamp bytes, 3 size bytes and the type, for 8 bytes.
				int offset = 0;
				workBuffer[offset++] = (byte) (0xFF & cid);
				
				// Timecodes of 0xFFFFFF or more put all ones in the field. The full 32-bit value
				// then follows as 4 extra bytes after this header and after each continuation
				// header.
				if(timecode >= 0xffffff)
				{
					workBuffer[offset++]=(byte)0xff;
					workBuffer[offset++]=(byte)0xff;
					workBuffer[offset++]=(byte)0xff;
					extended = true;
				}
				else
				{
					workBuffer[offset++] = (byte) (0xFF & (ts >> 16));
					workBuffer[offset++] = (byte) (0xFF & (ts >> 8)); 
					workBuffer[offset++] = (byte) (0xFF & (ts));
				}
				workBuffer[offset++] = (byte) (0xFF & (size2 >> 16));
				workBuffer[offset++] = (byte) (0xFF & (size2 >> 8));
				workBuffer[offset++] = (byte) (0xFF & (size2));
				workBuffer[offset++] = (byte) (type);

				user.setSize(size2);
				user.setType(type);
				user.setTimecode(abs?0:timecode);
				
				// The 4-byte source is written little-endian only for absolute headers or when it
				// changed. This makes the header 12 bytes instead of 8.
				if(abs || user.getSrc() != src)
				{
					workBuffer[offset++] = (byte) (0xFF & (src 	));
					workBuffer[offset++] = (byte) (0xFF & (src>>8 	));
					workBuffer[offset++] = (byte) (0xFF & (src>>16	));
					workBuffer[offset++] = (byte) (0xFF & (src>>24	));
					user.setSrc(src);
				}
				
				user.setLastSentAbsTimecode(abs);

				// Channel ids of 64 and up use a 2- or 3-byte leading id. For cid 70: cid2 is 6,
				// `len` is 2, and with an 8-byte header the bytes 0x40 and 6 are written before
				// the remaining 7 header bytes.
				if (cid >= 64)
				{
					int cid2 = cid - 64;
					int len = (cid2 > 255) ? 3 : 2;
					byte[] cidData = new byte [len];
					
					// An offset under 12 means the shorter 8-byte header, marked by 0x40 in the
					// format bits. A 12-byte header leaves those bits zero.
					if(offset < 12)
						cidData[0] = (byte)((len-2)|0x40);
					cidData[1] = (byte)(0xFF & cid2);

					if (len == 3)
						cidData[2] = (byte)(0xFF & (cid2 >> 8));
					
					if (asyncOutput != null)
					{
						asyncOutput.write(cidData, 0, cidData.length, true); 
						byte[] data1b = new byte [offset-1];
						System.arraycopy(workBuffer, 1, data1b, 0, offset-1);
						asyncOutput.write(data1b, 0, data1b.length, true); 
					}
					else
					{
						out.write(cidData, 0, cidData.length); 
						out.write(workBuffer, 1, offset-1); 
					}
					
					size += offset+len-1;
				}
				else
				{
					if(offset < 12)
						workBuffer[0] |= 0x40; 
					if (asyncOutput != null)
					{
						byte[] data1b = new byte [offset];
						System.arraycopy(workBuffer, 0, data1b, 0, offset);
						asyncOutput.write(data1b, 0, data1b.length, true); 
					}
					else
					{
						out.write(workBuffer, 0, offset); 
					}
					size += offset;
				}

				if(extended)
				{
					ch = 0;
					workBuffer[ch++] = (byte)(0xffL&(timecode>>24));
					workBuffer[ch++] = (byte)(0xffL&(timecode>>16));
					workBuffer[ch++] = (byte)(0xffL&(timecode>>8));
					workBuffer[ch++] = (byte)(0xffL&timecode);
					if (asyncOutput != null)
					{
						byte[] data1b = new byte [ch];
						System.arraycopy(workBuffer, 0, data1b, 0, ch);
						asyncOutput.write(data1b, 0, data1b.length, true);
					}
					else
					{
						out.write(workBuffer, 0, ch);
					}
					size = ch;
				}

				// The payload is cut into `chunkSize` pieces spanning both arrays. With a chunk
				// size of 128, `data1len` 20 and `data2len` 280, the pieces are 20+108, then 128,
				// then 44 bytes, with a one-byte continuation header before the second and third.
				if (size2 > 0)
				{
					int chunk = chunkSize;
					int p1 = 0, p2 = 0; 
					do
					{
						// Every chunk after the first gets a continuation header (0xC0 format
						// bits) repeating only the channel id.
						if((p1+p2) > 0)
						{
							ch = 0;

							if (cid >= 64)
							{
								int len = ((cid-64) > 255) ? 3 : 2;
								workBuffer[ch++] = (byte) (0xC0 + len - 2);
								workBuffer[ch++] = (byte) (0xFF & (cid - 64));
								
								if (len == 3)
									workBuffer[ch++] = (byte) (0xFF & ((cid - 64) >> 8));
									
								if (asyncOutput != null)
								{
									byte[] data1b = new byte [len];
									System.arraycopy(workBuffer, 0, data1b, 0, len);
									asyncOutput.write(data1b, 0, data1b.length, true);
								}
								else
								{
									out.write(workBuffer, 0, len); 
								}
								size += len; 
							}
							else
							{
								workBuffer[ch++] = (byte) ((0xFF & cid) | 0xC0);
								if (asyncOutput != null)
								{
									byte[] data1b = new byte [1];
									System.arraycopy(workBuffer, 0, data1b, 0, 1);
									asyncOutput.write(data1b, 0, data1b.length, true);
								}
								else
								{
									out.write(workBuffer, 0, 1);
								}
								size++;
							}
							
							if(extended)
							{
								ch = 0;
								workBuffer[ch++] = (byte)(0xffL&(timecode>>24));
								workBuffer[ch++] = (byte)(0xffL&(timecode>>16));
								workBuffer[ch++] = (byte)(0xffL&(timecode>>8));
								workBuffer[ch++] = (byte)(0xffL&timecode);
								if (asyncOutput != null)
								{
									byte[] data1b = new byte [ch];
									System.arraycopy(workBuffer, 0, data1b, 0, ch);
									asyncOutput.write(data1b, 0, data1b.length, true);
								}
								else
								{
									out.write(workBuffer, 0, ch);
								}
								size = ch;
							}
						}
						
						// The piece is capped by the bytes left. It is filled from `data1` first,
						// and any remainder comes from `data2`.
						int len = chunk;

						if(len > (size2 - (p1+p2)))
							len = size2 - (p1+p2);

						if ((len > 0) && (p1 < data1len))
						{
							int chunk1 = len;

							if(chunk1 > (data1len-p1))
								chunk1 = (data1len-p1);
							
							if (asyncOutput != null)
							{
								asyncOutput.write(data1, data1off+p1, chunk1, true);
							}
							else
							{
								out.write(data1, data1off+p1, chunk1);
							}

							size += chunk1;
							p1 += chunk1;
							len -= chunk1;
						}
						if ((len > 0) && (p2 < data2len))
						{
							int chunk1 = len;
							if(chunk1 > (data2len-p2))
								chunk1 = (data2len-p2);
							if (asyncOutput != null)
							{
								asyncOutput.write(data2, data2off+p2, chunk1, true);
							}
							else
							{
								out.write(data2, data2off+p2, chunk1);
							}
							size += chunk1;
							p2 += chunk1;
							len -= chunk1;
						}
					}
					while ((p1+p2) < size2);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.regionMatches("", 57 * 35) + e.toString());
			e.printStackTrace();
		}

		return size;
	}

	/**
	 * Builds a log prefix from the application, instance and stream names joined without
	 * separators. A fixed string stands in when no application instance is set.
	 */
	public String getContextStr()
	{
		String reportString;
		if (appInstance != null)
			reportString = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
		else
			reportString = JSON.regionMatches("", 35 - -35);
		if (this.stream != null)
			reportString += this.stream.getName();
		return reportString;
	}
}
