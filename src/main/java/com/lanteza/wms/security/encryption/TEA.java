/*
 * Encrypts and decrypts strings with a block-TEA style cipher over 32-bit words. encrypt packs the
 * text's bytes little-endian into ints, mixes them in place and returns hex, and decrypt parses
 * that hex, undoes the rounds and decodes a trimmed string. Both directions share the packing and
 * charset helpers, so a round trip needs them unchanged.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TEA
{
	private static final int DELTA = 0x9e3779b9;

	public static String encrypt(String sClearText, String sKey)
	{
		int[] v = bytesToInts(stringToBytes(sClearText ));
		// Only the first 16 characters of the key are used, and key words with no key bytes stay
		// zero.
		int[] tmp = bytesToInts(stringToBytes( sKey.length()>16 ? sKey.substring(0,16) : sKey));
		int[] k=new int[4];
		for (int i=0;i<k.length;i++)
		{
			if(i<tmp.length)
				k[i]=tmp[i];
			else
				k[i]=0;
		}

		int n = v.length;
		if (n==0)
			return "";
		else if (n==1)
		{
			// pad a single block with a zero word
			v = java.util.Arrays.copyOf(v, 2);
			n++;
		}

		int z = v[n-1], y = v[0], sum = 0, e;
		int p, q;
		// The round count is 6 + 52/n with integer division, so 2 words give 32 rounds and 13
		// words give 10.
		for (q = (int)Math.floor(6 + 52/n); q-- > 0;)
		{
			sum += DELTA;
			// Together, e and p & 3 choose which of the four key words mixes into each word.
			e = (sum >>> 2) & 3;
			for (p = 0; p < n-1; p++)
			{
				y = v[p+1];
				v[p] += ((z >>> 5)^(y << 2)) + ((y >>> 3)^(z << 4)) ^ (sum^y) + (k[p & 3 ^ e]^z);
				z = v[p];
			}
			y = v[0];
			// After the inner loop p equals n-1, and the last word uses that value to choose its
			// key word.
			z = v[n-1] += ((z >>> 5)^(y << 2)) + ((y >>> 3)^(z << 4)) ^ (sum^y) + (k[p & 3 ^ e]^z);
		}

		// The result has 8 hex characters per word, so a 5-byte text, which packs into 2 words,
		// yields 16 characters.
		return bytesToHex(intsToBytes(v));
	}

	public static String decrypt(String sCText, String sKey)
	{
		int[] v = bytesToInts(hexToBytes(sCText));
		int[] tmp = bytesToInts(stringToBytes(sKey.length()>16 ? sKey.substring(0,16) : sKey));
		int[] k=new int[4];
		for (int i=0;i<k.length;i++)
		{
			if(i<tmp.length)
				k[i]=tmp[i];
			else
				k[i]=0;
		}

		int n = v.length;
		if (n==0)
			return "";

		int z = v[n-1], y = v[0], sum = 0, e;
		int p, q;
		// Rebuilds encrypt's final sum by adding DELTA once per round; int overflow wraps the same
		// way on both sides.
		for (q = (int)Math.floor(6 + 52/n); q-- > 0;)
			sum += DELTA;

		p = 0;
		q = 0;
		// Each pass undoes one round, last word first, until sum is back at zero.
		while (sum != 0)
		{
			e = sum>>>2 & 3;
			for (p = n-1; p > 0; p--)
			{
				z = v[p-1];
				y = v[p] -= ((z>>>5)^(y<<2)) + ((y>>>3)^(z<<4)) ^ (sum^y) + (k[p & 3 ^ e]^z);
			}
			z = v[n-1];
			y = v[0] -= ((z >>>5)^(y<<2)) + ((y >>>3)^(z<<4)) ^ (sum^y) + (k[p & 3 ^ e]^z);
			sum -= DELTA;
		}

		return bytesToString(intsToBytes(v));
	}

	private static int[] bytesToInts(byte[] bytes)
	{
		// Missing high bytes in the last group stay zero, so 5 bytes give two ints, and the second
		// holds only the fifth byte.
		int[] ints=new int[(int)Math.ceil(bytes.length/4.0)];

		for (int k =0;k<ints.length;k++)
		{
			ints[k]=0;
			if( ((k<<2)+3) < bytes.length )
			{
				ints[k]|=bytes[(k<<2)+3] & 0xff;
			}
			ints[k] <<= 8;
			if( ((k<<2)+2) < bytes.length)
			{
				ints[k]|=bytes[(k<<2)+2] & 0xff;
			}
			ints[k] <<= 8;
			if( ((k<<2)+1) < bytes.length)
			{
				ints[k]|=bytes[(k<<2)+1] & 0xff;
			}
			ints[k] <<= 8;
			ints[k]|=bytes[(k<<2)+0] & 0xff;
		}

		return ints;
	}

	private static byte[] intsToBytes(int[] ints)
	{
		byte[] bytes=new byte[ints.length<<2];
		for (int k =0;k<ints.length;k++)
		{
			bytes[(k<<2)+0]=(byte)(ints[k] & 0xff);
			bytes[(k<<2)+1]=(byte)((ints[k] >> 8) & 0xff);
			bytes[(k<<2)+2]=(byte)((ints[k] >> 16) & 0xff);
			bytes[(k<<2)+3]=(byte)((ints[k] >> 24) & 0xff);
		}

		return bytes;
	}

	private static String bytesToHex(byte[] bytes)
	{
		String sOut = "";
		for (int i=0;i<bytes.length;i++)
		{
			String t2=Integer.toHexString(bytes[i] & 0xff);
			if(t2.length()<2)
				t2="0"+t2;
			sOut += t2;
		}
		return sOut;
	}

	private static byte[] hexToBytes(String sHex)
	{
		byte[] bytes = new byte[sHex.length()/2];
		for (int i=0;i<sHex.length()/2;i++)
		{
			// An odd-length input loses its last character, because only length/2 pairs are read.
			bytes[i]=(byte)(Integer.parseInt(sHex.substring(i<<1,(i<<1)+2),16) & 0xff);
		}
		return bytes;
	}

	private static String bytesToString(byte bytes[])
	{
		String sOut = null;
		try
		{
			sOut = new String(bytes, JSON.regionMatches("",45*37));
			// trim() strips characters at or below space from both ends, which removes zero
			// padding decoded as NUL characters along with any such characters at the ends of the
			// original text.
			sOut = sOut.trim();
		}
		catch (Exception e){}
		return sOut;
	}

	private static byte[] stringToBytes(String sIn)
	{
		byte[] bytesOut = null;
		try
		{
			bytesOut = sIn.getBytes(Base64.toString(21+123, ""));
		}
		catch (Exception e)
		{
		}
		return bytesOut;
	}
}
