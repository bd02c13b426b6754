/*
 * Scans buffers for 00 00 01 start codes to handle MPEG-4 video configuration and frames.
 * decodeConfigBytes reads profile/level and the first video object layer header into a config
 * object. extractCodecBytes cuts the config headers off the front of an RTP packet, and
 * formatPacket tags a packet with a frame type taken from its first VOP header.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

public class MPEG4Utils
{
	private static boolean isStartCode(byte[] buf, int i, int code)
	{
		return buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1 && (buf[i + 3] & 0xff) == code;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] inBuffer, int inOfs, int inLen)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		for (int i = inOfs; i + 4 < inOfs + inLen; i++)
		{
			if (isStartCode(inBuffer, i, 0xb0) && i + 4 < inOfs + inLen)
			{
				info.profile_and_level_indication = inBuffer[i + 4] & 0xff;
				// The high nibble is the profile and the low nibble the level: 0xF3 gives 15 and
				// 3.
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			// Only start codes 0x20 to 0x2F are parsed, and the loop breaks after the first one.
			// With none, the object keeps its defaults plus any profile already found.
			if (!(inBuffer[i] == 0 && inBuffer[i + 1] == 0 && inBuffer[i + 2] == 1 && (inBuffer[i + 3] & 0xf0) == 0x20))
				continue;

			BitReader br = new BitReader(inBuffer, i + 4, inOfs + inLen - (i + 4));
			br.skip(1); // random_accessible_vol
			info.vo_type = br.getInt(8);
			info.vo_ver_id = 1;
			if (br.getInt(1) == 1)
			{
				info.vo_ver_id = br.getInt(4);
				br.skip(3);
			}
			info.aspect_ratio_info = br.getInt(4);
			if (info.aspect_ratio_info == 15)
			{
				info.aspect_ratio_info_num = br.getInt(8);
				info.aspect_ratio_info_den = br.getInt(8);
			}
			else if (info.aspect_ratio_info < H263Utils.PIXELASPECT.length)
			{
				info.aspect_ratio_info_num = H263Utils.PIXELASPECT[info.aspect_ratio_info][0];
				info.aspect_ratio_info_den = H263Utils.PIXELASPECT[info.aspect_ratio_info][1];
			}
			info.vol_control_parameters = br.getInt(1);
			if (info.vol_control_parameters == 1)
			{
				br.skip(3); // chroma_format, low_delay
				if (br.getInt(1) == 1)
					br.skip(79); // vbv parameters
			}
			info.shape = br.getInt(2);
			if (info.shape == 3 && info.vo_ver_id != 1)
				br.skip(4);
			br.skip(1);
			info.time_base_den = br.getInt(16);
			br.skip(1);
			info.fixed_vop_rate = br.getInt(1);
			if (info.fixed_vop_rate == 1)
			{
				int bits = 1;
				// Finds the smallest bit count with 2^bits >= time_base_den, at least 1. A den of
				// 30000 needs 15 bits, and a num of 1001 then gives 29.97 fps.
				while ((1 << bits) < info.time_base_den)
					bits++;
				info.time_base_num = br.getInt(bits);
				if (info.time_base_num > 0)
					info.frameRate = (double)info.time_base_den / info.time_base_num;
			}
			// Width and height are read only for shape 0; otherwise they keep their defaults, and
			// the display size copies them.
			if (info.shape == 0)
			{
				br.skip(1);
				info.frameWidth = br.getInt(13);
				br.skip(1);
				info.frameHeight = br.getInt(13);
				br.skip(1);
				info.progressive_frame = br.getInt(1) == 0 ? 1 : 0; // interlaced flag
			}
			info.displayWidth = info.frameWidth;
			info.displayHeight = info.frameHeight;
			if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
				info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
			break;
		}
		return info;
	}

	public static byte[] extractCodecBytes(RTPPacket inPacket)
	{
		int len = inPacket.getSize();
		byte[] buf = inPacket.toArray();
		if (buf == null)
			return null;

		int start = -1;
		boolean foundVOL = false;
		// Copies from the first 0xB0, 0xB5 or ≤0x2F start code up to, but not including, the first
		// 0xB6. It returns null if no 0x20 to 0x2F code came before that 0xB6, or if there is no
		// 0xB6.
		for (int i = 0; i + 4 <= len; i++)
		{
			if (!(buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1))
				continue;
			int code = buf[i + 3] & 0xff;
			if (code == 0xb6)
			{
				if (start >= 0 && foundVOL)
				{
					byte[] codecBuf = new byte[i - start];
					System.arraycopy(buf, start, codecBuf, 0, codecBuf.length);
					return codecBuf;
				}
				break;
			}
			if (start < 0 && (code == 0xb0 || code == 0xb5 || code <= 0x2f))
				start = i;
			if (code >= 0x20 && code <= 0x2f)
				foundVOL = true;
		}
		return null;
	}

	public static boolean formatPacket(RTPPacket inPacket, byte[] codecConfig)
	{
		int len = inPacket.getSize();
		byte[] data = inPacket.toArray();
		if (data == null)
			return false;

		int frameType = 2;
		for (int i = 0; i + 4 < len; i++)
		{
			if (isStartCode(data, i, 0xb6))
			{
				// Uses the top two bits of the byte after the 0xB6 code: 0 gives frame type 1, 2
				// gives 3, and 1 or 3 keep the default 2.
				int codingType = (data[i + 4] >> 6) & 0x03;
				if (codingType == 0)
					frameType = 1;
				else if (codingType == 2)
					frameType = 3;
				break;
			}
		}

		inPacket.setFrameType(frameType);
		// Replaces any existing fragments with a single one covering the whole packet.
		inPacket.clearFragments();
		inPacket.addFragment(new PacketFragment(data, 0, len));
		return true;
	}
}
