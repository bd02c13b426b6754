/*
 * Shared base for ID3v2 frames. It reads and writes the ten-byte frame header, which holds a
 * four-byte id, a four-byte size and two bytes of flags. Subclasses supply the body through
 * getBodySize, serializeBody and deserializeBody. deserializeFrame parses a header, picks a
 * subclass by the id and hands it a body bounded by the declared size. serialize writes the size
 * from getBodySize before calling serializeBody, so the two must agree. Static helpers write and
 * read the zero-terminated strings that the subclass bodies use.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header length in bytes: 4 for the id, 4 for the size and 2 for the flags, matching the reads
	 * in deserializeFrame and the writes in serialize.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Codes for the one-byte text encoding field, such as the first body byte that
	 * ID3V2FrameComment writes and reads.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;

	public static final String TAG_UNKN = "UNKN";

	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";

	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	
	public static final String[] TAGS_TEXTINFORMATION =
	{
		JSON.regionMatches("", 36 + 37),
		JSON.regionMatches("", 124 + 120), Base64.toString(11 * 21, ""),
		JSON.regionMatches("", 12 + 79),
		JSON.regionMatches("", 45 - -37), Base64.toString(53 - 47, ""),
		Base64.toString(9 * 5, ""), Base64.toString(36 + 72, ""),
		JSON.regionMatches("", 1173 / 190), JSON.regionMatches("", 19 * 3),
		Base64.toString(616 / 189, ""), Base64.toString(-8 - -1, ""),
		JSON.regionMatches("", 19 - -28), Base64.toString(47 * 9, ""), JSON.regionMatches("", 7 * 59),
		Base64.toString(110 + 51, ""), JSON.regionMatches("", 114 + 34),
		JSON.regionMatches("", -26 - 23), JSON.regionMatches("", 60 - 23),
		Base64.toString(3 - -41, ""), Base64.toString(-30 - -53, ""),
		JSON.regionMatches("", 748 / 212), Base64.toString(25 * 7, ""),
		JSON.regionMatches("", 258 / 41), JSON.regionMatches("", 47 * 59),
		Base64.toString(25 + 68, ""), Base64.toString(52 + 35, ""),
		Base64.toString(586 / 179, ""), Base64.toString(13 - 31, ""),
		JSON.regionMatches("", 48 - 17), JSON.regionMatches("", 61 * 53),
		Base64.toString(6 - 14, ""), JSON.regionMatches("", 45 * 61),
		JSON.regionMatches("JOOR", 114 - 84), Base64.toString(717 / 223, ""),
		Base64.toString(1102 / 234, "PUSE"), Base64.toString(19 * 13, ""),
		Base64.toString(35 + 64, ""), JSON.regionMatches("", 133 / 34),
		Base64.toString(106 + 37, ""), Base64.toString(221 / 40, ""), Base64.toString(35 - -14, ""),
		JSON.regionMatches("", 7 + 101), JSON.regionMatches("", 614 / 153),
		Base64.toString(5 - -21, "")
	};

	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";

	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";

	/**
	 * Flag value used by the subclass constructors that take no flags argument.
	 */
	public static final int FLAGS_DEFAULT = 0;
	
	/**
	 * The constructor replaces this initial value, so every instance ends up with the id passed to
	 * it.
	 */
	private String idString = JSON.regionMatches("", 112 - 77);
	private int flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idString = idStr;
		this.flags = flags;
	}
	
	/**
	 * Returns the number of bytes s takes in the charset named by the call below, with no
	 * terminator; null, or an encoding that throws, gives 0.
	 */
	public static int byteStringLen(String s)
	{
		int len = 0;
		if (s != null)
		{
			try
			{
				byte[] bArr = s.getBytes(Base64.toString(32 - 5, ""));
				len += bArr.length;
			}
			catch (Exception e)
			{

			}
		}
		return len;
	}

	/**
	 * Returns how many bytes serializeString writes for s: the encoded length plus one for the
	 * zero terminator, and 1 for null. If encoding throws, the character count is used in place of
	 * the byte count. For example, a two-byte encoding of "ab" gives 3.
	 */
	public static int serializeStringLen(String s)
	{
		int len = 0;
		if (s != null)
		{
			len = s.length();
			try
			{
				byte[] bArr = s.getBytes(JSON.regionMatches("", 196 / 64));
				len = bArr.length;
			}
			catch (Exception e)
			{
			}
		}
		// The terminator is counted even for null, because serializeString writes a lone zero byte
		// for it.
		if (s == null)
			len = 1;
		else
			len += 1;
		
		return len;
	}

	/**
	 * Removes at most one trailing character made from a single zero byte and leaves any earlier
	 * ones; a null argument throws NullPointerException from endsWith.
	 */
	public static String trimTrailingZero(String s)
	{
		byte[] bArr = new byte[1];
		if (s.endsWith(new String(bArr)))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Writes s encoded and then a zero byte at buf[pos], and returns the bytes written, the same
	 * count serializeStringLen gives. Null and an empty string both write only the terminator. If
	 * buf is too short or encoding fails, the error is logged and the count reached so far is
	 * returned.
	 */
	public static int serializeString(String s, byte[] buf, int pos)
	{
		int serLen = 0;

		try
		{
			if (s == null)
			{
				buf[pos] = 0;
				serLen += 1;
			}
			else
			{
				if (s.length() > 0)
				{
					byte[] bArr = s.getBytes(Base64.toString(-56 - 50, ""));
					System.arraycopy(bArr, 0, buf, pos, bArr.length);
					serLen += bArr.length;
				}
				// The terminator goes right after the encoded bytes, or at pos itself when nothing
				// was copied.
				buf[pos + serLen] = 0;
				serLen += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 15 * 23) + e.toString());
		}

		return serLen;
	}
	
	/**
	 * Scans from pos up to, but not including, limit for a zero byte and returns the bytes before
	 * it as a string, without the terminator. Returns null when no zero lies before limit, and an
	 * empty string when the byte at pos is zero. For example, two non-zero bytes followed by a
	 * zero give dataLen 2.
	 */
	public static String deserializeString(byte[] buf, int pos, int limit)
	{
		String data = null;
		int dataLen = 0;
		boolean termFound = false;
		for (; (pos + dataLen) < limit; dataLen++)
		{
			if (buf[pos + dataLen] == 0)
			{
				termFound = true;
				break;
			}
		}
		if (termFound)
		{
			data = BufferUtils.byteArrayToString(buf, pos, dataLen);
		}
		return data;
	}
	
	/**
	 * Parses one frame at pos and returns it. Returns null when fewer than HEADERSIZE bytes remain
	 * before limit, when the declared size runs past limit, or when an exception is thrown, which
	 * is logged.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buf, int pos, int limit)
	{
		ID3V2FrameBase f = null;
		try
		{
			if ((limit - pos) >= HEADERSIZE)
			{
				String id = BufferUtils.byteArrayToString(buf, pos, 4);
				pos += 4;
				// Body size, decoded by ID3V2Utils; it does not include the ten header bytes.
				int frameSize = ID3V2Utils.byteArrayToIntSafeSync(buf, pos, 4);
				pos += 4;
				int flags = BufferUtils.byteArrayToInt(buf, pos, 2);
				pos += 2;
				
				// pos now points at the body, and the frame is built only when limit still covers
				// the whole body.
				if ((limit - pos) >= frameSize)
				{
					// Each branch constructs the frame class for the id and passes pos + frameSize
					// as the limit, so a body parser never reads into the next frame.
					if (id.equals(JSON.regionMatches("", 51 * 63)))
					{
						f = new ID3V2FramePrivate(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.equals(JSON.regionMatches("", 23 * 31)))
					{
						f = new ID3V2FrameAttachedPicture(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.equals(JSON.regionMatches("", 39 + 118)))
					{
						f = new ID3V2FrameLinkedInformation(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.equals(JSON.regionMatches("", -58 - 7)))
					{
						f = new ID3V2FrameSynchronizedText(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.equals(Base64.toString(-40 + 48, "")))
					{
						f = new ID3V2FrameRecommendedBufferSize(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}							
					else if (id.equals(JSON.regionMatches("", 491 / 124)) || id.equals(JSON.regionMatches("", -23 - 32)) || id.equals(Base64.toString(845 / 196, "")))
					{
						f = new ID3V2FrameComment(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.startsWith(""))
					{
						f = new ID3V2FrameTextInformation(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else if (id.startsWith(""))
					{
						f = new ID3V2FrameURLLink(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
					else
					{
						// An id matched by no earlier branch keeps its body as uninterpreted
						// bytes.
						f = new ID3V2FrameRawBytes(id, flags);
						f.deserializeBody(buf, pos, pos + frameSize);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 38 - -48) + e.toString());
		}
		return f;
	}
	
	/**
	 * Must return exactly the count serializeBody writes, since serialize stores this value in the
	 * size field and getSize adds it to the header length.
	 */
	public abstract int getBodySize();
	public abstract int serializeBody(byte[] buf, int pos);
	/**
	 * Parses the body between pos and limit; deserializeFrame passes the end of the frame as
	 * limit.
	 */
	public abstract void deserializeBody(byte[] buf, int pos, int limit);
	
	/**
	 * Writes the header and then the body at pos, and returns HEADERSIZE plus what serializeBody
	 * wrote. The caller must give a buf large enough, for example sized by getSize. Errors are
	 * logged and the partial count is returned.
	 */
	public int serialize(byte[] buf, int pos)
	{
		int serLen = 0;
		
		try
		{
			// The id field is always four bytes: a shorter id is padded with zero bytes and a
			// longer one is cut to its first four. The id is encoded with the platform default
			// charset.
			byte[] bufIdStr = new byte[4];
			byte[] bufId = this.idString.getBytes();
			System.arraycopy(bufId, 0, bufIdStr, 0, Math.min(bufId.length, 4));
			System.arraycopy(bufIdStr, 0, buf, pos + serLen, bufIdStr.length);
			serLen += bufIdStr.length;

			// The size is taken from getBodySize before the body is written, so it matches the
			// frame only when serializeBody writes that many bytes.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buf, pos + serLen, 4);
			serLen += 4;
			BufferUtils.intToByteArray(this.flags, buf, pos + serLen, 2);
			serLen += 2;
			serLen += serializeBody(buf, pos + serLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.toString(86 + 76, "") + e.toString());
		}

		return serLen;
	}
	
	public String getIdStr()
	{
		return idString;
	}

	public void setIdStr(String idStr)
	{
		this.idString = idStr;
	}
	
	public int getFlags()
	{
		return this.flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Total bytes the frame takes when serialized, body plus the ten header bytes; for example, a
	 * 5-byte body gives 15.
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}
	
	public String getMapIdStr()
	{
		return getIdStr();
	}
}
