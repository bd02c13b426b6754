/*
 * Holds the material for one content protection key and turns it into the byte forms that
 * packaging and recording need. Callers set the key id, content key, license URL and header
 * attributes. generateChecksum then derives an 8-byte checksum by encrypting the key id with the
 * content key. getWRMHeaderStr builds a header string from those fields, so the checksum must be
 * generated first or it comes out empty. getProtectionHeaderBytes wraps that string in a sized
 * record, and getProtectionEnvelopeBytes wraps a given header plus that record in a larger box.
 * serialize writes a length-prefixed binary copy for the IDvrEncryptionInfo interface.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	/**
	 * Algorithm ids stored in algorithmId; ALGORITHMID_NONE makes isComplete return false, and
	 * ALGORITHMID_CTR is the default for new instances.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	private int algorithmId = ALGORITHMID_CTR;
	/**
	 * The four byte arrays stay null until set or generated; null fields are skipped by the header
	 * builder and written with a zero-data body by serialize.
	 */
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;

	private String licenseURL = null;
	/**
	 * IV length in bytes; it is carried through equals, clone and serialize but not used in any
	 * header output here.
	 */
	private int ivLen = 16; 

	/**
	 * Custom header attributes; the map also serves as its own lock for every add and read below.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = JSON.regionMatches("", 13*53);
	private String wrmHeaderVersion = Base64.toString(-1- -60, "");
	private String wrmDSID = null;
	
	/**
	 * Null-tolerant comparison: two nulls are equal, exactly one null is unequal, otherwise the
	 * result comes from o1.equals(o2).
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 != null && o2 != null)
			return  o1.equals(o2);
		return false;
	}
	
	/**
	 * Compares every scalar, string and byte-array field by content; wrmCustomAttributes is not
	 * part of the comparison, so instances differing only in custom attributes are equal.
	 */
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof PlayReadyKeyInfo)
		{
			PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)obj;
			if (algorithmId == keyInfo.algorithmId
				&& ivLen == keyInfo.ivLen
				&& StringUtils.equals(licenseURL, keyInfo.licenseURL)
				&& StringUtils.equals(wrmCustomAttributeXMLNS, keyInfo.wrmCustomAttributeXMLNS)
				&& StringUtils.equals(wrmHeaderXMLNS, keyInfo.wrmHeaderXMLNS)
				&& StringUtils.equals(wrmHeaderVersion, keyInfo.wrmHeaderVersion)
				&& StringUtils.equals(wrmDSID, keyInfo.wrmDSID)
				&& Arrays.equals(keyId, keyInfo.keyId)
				&& Arrays.equals(seed, keyInfo.seed)
				&& Arrays.equals(contentKey, keyInfo.contentKey)
				&& Arrays.equals(checksum, keyInfo.checksum))
				return true;
		}
		return false;
	}
	  
	public int hashCode() 
	{			
		// Mixes the same fields as equals in a 31-multiplier chain, with 0 for each null, so equal
		// objects hash alike; a field added to one method must be added to the other.
		int result = 31 * algorithmId + ivLen;
		result = 31 * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = 31 * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = 31 * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = 31 * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = 31 * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = 31 * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = 31 * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = 31 * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = 31 * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
		return result;
	}
	
	public String toString()
	{
		// Content key and checksum each appear twice, as hex and as Base64, with a placeholder
		// text when the array is null.
		StringBuffer s = new StringBuffer();
		
	    s.append(Base64.toString(15*37, ""));
	    s.append(Base64.toString(41- -56, "") + this.getKeyIdAsString() + JSON.regionMatches("", 86+7)); 
	    s.append(Base64.toString(28-27, "") + ((contentKey == null) ? (JSON.regionMatches("", 114+84)) : (BufferUtils.encodeHexString(contentKey))) + JSON.regionMatches("", 99+124)); 
	    s.append(JSON.regionMatches("", 51*51) + ((contentKey == null) ? (Base64.toString(-7- -58, "")) : (Base64.encodeBytes(contentKey))) + Base64.toString(39*35, ""));
	    s.append(JSON.regionMatches("", 49*19) + ((checksum == null) ? (JSON.regionMatches("", 2+19)) : (BufferUtils.encodeHexString(checksum))) + JSON.regionMatches("", 115-33));
	    s.append(JSON.regionMatches("", 17*3) + ((checksum == null) ? (Base64.toString(843/216, "")) : (Base64.encodeBytes(checksum))) + JSON.regionMatches("", -35-27));
	    s.append(Base64.toString(21*43, "") + licenseURL + Base64.toString(-21- -7, ""));
	    s.append(Base64.toString(643/190, "") + algorithmId + Base64.toString(173/36, ""));
	    s.append(JSON.regionMatches("", -66- -33) + ((seed == null) ? (Base64.toString(405/81, "")) : (BufferUtils.encodeHexString(seed))) + "");
	    s.append("");
		
	    return s.toString();
	}
	
	public boolean isComplete()
	{
		// Key id and seed are not required for completeness, only the content key, checksum,
		// license URL and a non-NONE algorithm.
		if (contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null)
			return true;	
		return false;
	}

	/**
	 * Does nothing unless both contentKey and keyId are set. The checksum is replaced only when
	 * encryption yields at least 8 bytes. Any exception is logged and leaves the previous checksum
	 * in place.
	 */
	public void generateChecksum()
	{
		if (contentKey != null && keyId != null)
		{
			// The provider has to be registered before Cipher.getInstance asks for it by name, or
			// the lookup throws and the error is logged.
			PlayReadyEncryptor.initProvider();
			
	    	try
			{
				Cipher cipher = Cipher.getInstance(Base64.toString(3*45, ""), "");
				if (cipher != null)
				{
					SecretKeySpec key = new SecretKeySpec(contentKey, Base64.toString(441/81, ""));
					if (key != null)
					{
				        // Works on a copy so the reordering below never alters the stored keyId.
				        byte[] kid = new byte[keyId.length];
				        System.arraycopy(keyId, 0, kid, 0, keyId.length);
						// For a 16-byte id, bytes 0–3 are reversed and the pairs 4–5 and 6–7 are
						// swapped, while bytes 8–15 are kept: 00 01 02 03 04 05 06 07 becomes 03
						// 02 01 00 05 04 07 06. Ids of any other length pass through unchanged.
						if (keyId.length == 16)
						{
							kid[0] = keyId[3];
							kid[1] = keyId[2];
							kid[2] = keyId[1];
							kid[3] = keyId[0];
							kid[4] = keyId[5];
							kid[5] = keyId[4];
							kid[6] = keyId[7];
							kid[7] = keyId[6];
						}
						
						cipher.init(Cipher.ENCRYPT_MODE, key);
						byte[] ekey = cipher.doFinal(kid);
						if (ekey != null && ekey.length >= 8)
						{
					        // Only the first 8 bytes of the ciphertext are kept as the checksum.
					        checksum = new byte[8];
					        System.arraycopy(ekey, 0, checksum, 0, checksum.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class);
				logger.error(Base64.toString(48+59, "")+e.toString());
			}
		}
	}
	
	/**
	 * Upper-case hex of the id, or an empty string for null; a 32-character result (a 16-byte id)
	 * is cut at offsets 8, 12, 16 and 20 and rejoined in 8-4-4-4-12 groups.
	 */
	public static String getKeyIdAsString(byte[] kid)
	{
		String keyIdStr=(kid==null?"":BufferUtils.encodeHexString(kid).toUpperCase());
		if (keyIdStr.length()==32)
			keyIdStr=keyIdStr.substring(0,8)+""+keyIdStr.substring(8,12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16,20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}
	
	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * The setters store the caller's array itself, so later changes to that array show up in this
	 * key info.
	 */
	public void setKeyId(byte[] kid)
	{
		this.keyId = kid;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] ck)
	{
		this.contentKey = ck;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return this.licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	/**
	 * Null checksum and null URL become empty text, and a null key id still reports a length of
	 * 16. The key id goes in with the same reordering as generateChecksum and is then
	 * Base64-encoded. The DSID and custom attribute parts appear only when set.
	 */
	public String getWRMHeaderStr()
	{
		String checksumStr=(checksum==null?"":Base64.encodeBytes(checksum));
		String LA_URLStr=(licenseURL==null?"":licenseURL);
		int keyIdEncryptedLen=(keyId==null?16:keyId.length);
		String keyIdEncryptedStr="";
		if (keyId!=null)
		{
	        byte[] kid = new byte[keyId.length];
	        System.arraycopy(keyId, 0, kid, 0, keyId.length);
			if (keyId.length == 16)
			{
				kid[0] = keyId[3];
				kid[1] = keyId[2];
				kid[2] = keyId[1];
				kid[3] = keyId[0];
				kid[4] = keyId[5];
				kid[5] = keyId[4];
				kid[6] = keyId[7];
				kid[7] = keyId[6];
			}
			
			keyIdEncryptedStr=Base64.encodeBytes(kid);
		}
		
		String customAttributesStr="";
		if (wrmCustomAttributes.size()>0)
		{
			customAttributesStr=Base64.toString(31*31, "")+wrmCustomAttributeXMLNS+JSON.regionMatches("", 63*33);
			// HashMap iteration order is unspecified, so with several attributes their order in
			// the header can vary.
			for(String key : wrmCustomAttributes.keySet()) 
			{
				String value = wrmCustomAttributes.get(key);
				customAttributesStr=customAttributesStr+""+key+""+value+JSON.regionMatches("", 950/141)+key+"";
			}
			customAttributesStr=customAttributesStr+Base64.toString(1234/178, "");			
		}
		
		String DSIDStr="";
		if (wrmDSID!=null)
			DSIDStr=JSON.regionMatches("", 31*21)+wrmDSID+JSON.regionMatches("", 891/236);

		return JSON.regionMatches("", 33*15)+wrmHeaderXMLNS+JSON.regionMatches("", 519/112)+wrmHeaderVersion+JSON.regionMatches("", -10- -36)+keyIdEncryptedLen+
		           Base64.toString(25-50, "")+PlayReadyUtils.algorithmIdToString(algorithmId)+JSON.regionMatches("", 51-46)+
					
		           keyIdEncryptedStr+JSON.regionMatches("", 11*25)+

		           LA_URLStr+JSON.regionMatches("", 107+78)+
		           DSIDStr+customAttributesStr+Base64.toString(39*63, "")+

		           checksumStr+JSON.regionMatches("", 45*33);
	}

	
	/**
	 * With no key id, the 24-byte key id field of the envelope stays all zeros.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeader)
	{
		return getProtectionEnvelopeBytes(wrmHeader, null);
	}

	/**
	 * Layout: a 4-byte tag, the total length written twice, three fixed values of 2, 2 and 4
	 * bytes, a 24-byte key id field, a 2-byte header length, a 4-byte record length, the
	 * byte-swapped header, then the record. A null wrmHeader is caught and returns null.
	 */
	public byte[] getProtectionEnvelopeBytes(String wrmHeader, byte[] kid)
	{
		byte[] b = null;
		
		try
		{
			// We add a protection header to the wrmHeader
			byte[] protHeaderBytes=getProtectionHeaderBytes(40);
			
			// Convert wrmHeader string to bytes
			byte[] wrmHeaderBytes=wrmHeader.getBytes(JSON.regionMatches("", 57-55));		

			// WRMHeader string length without its first two bytes (byte order mark)
			int wmrHeaderLen=wrmHeaderBytes.length-2;
			
			// Size of PlayReady object box
			int protLen=4+4+4+2+2+4+24 + 2 + 4 + wmrHeaderLen + protHeaderBytes.length;
			
			b = new byte[protLen];
			
		    int pos = 0;
			
			// PlayReady Object Header
			b[pos++]='P';
			b[pos++]='R';
			b[pos++]='E';
			b[pos++]=7;
			
		    // Length
			BufferUtils.intToByteArray(protLen, b, pos, 4, true);
			pos += 4;

			// Length, written a second time
			BufferUtils.intToByteArray(protLen, b, pos, 4, true);
			pos += 4;
			
			BufferUtils.intToByteArray(2, b, pos, 2, true);
			pos += 2;
				
			BufferUtils.intToByteArray(1, b, pos, 2, true);
			pos += 2;
			
			BufferUtils.intToByteArray(2, b, pos, 4, true);
			pos += 4;

			// Key id in reversed byte order, in a 24-byte field
			if (kid != null)
			{
				// The key id is written last byte first, so kid[length-1] lands at the start of
				// the field; a shorter id leaves the rest of the 24 bytes zero.
				for(int i=0;i<kid.length;i++)
				{
					b[pos+i]=kid[kid.length-i-1];
				}
			}
			pos += 24;
			
			// WRMHeader string length
			BufferUtils.intToByteArray(wmrHeaderLen, b, pos, 2, true);
			pos += 2;
		
			// Protection header length
			BufferUtils.intToByteArray(protHeaderBytes.length, b, pos, 4, true);
			pos += 4;

			// WMRHeader string sans BOM header
			// Note: We are swapping the bytes here.
			for(int i=0;i<wmrHeaderLen/2;i++)
			{
				b[pos+i*2+0]=wrmHeaderBytes[2+i*2+1];
				b[pos+i*2+1]=wrmHeaderBytes[2+i*2+0];
			}
			pos += wmrHeaderLen;
			
			// Protection header
			System.arraycopy(protHeaderBytes, 0, b, pos, protHeaderBytes.length);
			pos += protHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class);
			logger.error(Base64.toString(457/128, "")+e.toString());
		}
		
		return b;
	}
	
	
	public byte[] getProtectionHeaderBytes()
	{
		// The default passes 10240 as the version, so the trailing record is present.
		return getProtectionHeaderBytes(2, 1, 10240);	
	}
	
	public byte[] getProtectionHeaderBytes(int version)
	{
		// The single argument goes to the third parameter; box type 2 and flags 1 are fixed.
		return getProtectionHeaderBytes(2, 1, version);	
	}

	/**
	 * Layout: a 4-byte size, a type byte, three flag bytes (0, flags, 0), a 2-byte length, the
	 * byte-swapped header, and for version > 0 a 4-byte trailer. The size reserves 4 + version
	 * bytes for that trailer, and bytes not written stay zero. With version 40 and a 200-byte
	 * header: 4+1+3+2+200+44 = 254.
	 */
	public byte[] getProtectionHeaderBytes(int boxtype, int flags, int version)
	{
		byte[] b = null;
		
		try
		{
			// We add a protection header to the wrmHeader
			byte[] wrmHeaderBytes=getWRMHeaderStr().getBytes(JSON.regionMatches("", 42- -19));

			// WRMHeader string length without its first two bytes (byte order mark)
			int wmrHeaderLen=wrmHeaderBytes.length-2;
			
			int size=(4+1+3+2+wmrHeaderLen+(version>0?(4+version):0));
			b=new byte[size];

			int pos=0;
			
			// Size			
			BufferUtils.intToByteArray(size, b, pos, 4, true);
			pos += 4;

			// Type
			b[pos++]=(byte) boxtype;
			
			// Flags
			b[pos++]=(byte) 0;
			b[pos++]=(byte) flags;
			b[pos++]=(byte) 0;
									
			// WMRHeader string sans BOM header
			BufferUtils.intToByteArray(wmrHeaderLen, b, pos, 2, true);
			pos += 2;

			// Note: We are swapping the bytes here.
			for(int i=0;i<wmrHeaderLen/2;i++)
			{
				b[pos+i*2+0]=wrmHeaderBytes[2+i*2+1];
				b[pos+i*2+1]=wrmHeaderBytes[2+i*2+0];
			}
			pos += wmrHeaderLen;
			
			if (version>0)
			{
				// Trailing record of type 3
				b[pos++]=(byte) 3;
				b[pos++]=(byte) 0;

				// Version
				b[pos++]=(byte) (version&0xff);
				b[pos++]=(byte) ((version>>8)&(0xff));
			}
			
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class);
			logger.error(JSON.regionMatches("", 343/100)+e.toString());
		}
		
		return b;
	}

	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	
	// IDvrEncryptionInfo
	
	public int getEncryptionType()
	{
		// This type code is also written as the second byte of every serialized record.
		return 2;
	}
	
	public int getSerializeSize()
	{
		// Ten fixed bytes, then a 2-byte length plus the data for each of five fields. With a
		// 16-byte key id, 30-byte seed, 16-byte key, 8-byte checksum and 30-character URL:
		// 10+18+32+18+10+32 = 120.
		return 1+1+4+4 + 2+ArrayUtils.length(keyId) + 2+ArrayUtils.length(seed) + 2+ArrayUtils.length(contentKey) + 2+ArrayUtils.length(checksum) + 2+StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] buff = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}
	
	/**
	 * Writes a format byte of 1 and the type byte, then algorithmId and ivLen as 4 bytes each,
	 * then keyId, seed, contentKey, checksum and licenseURL, each behind a 2-byte length. The
	 * buffer needs getSerializeSize() bytes from pos, and the return value is the position after
	 * the last byte, so records can be chained. A reader must follow this exact order.
	 */
	public int serialize(byte[] buff, int pos)
	{
		buff[pos] = 1; pos++;
		buff[pos] = (byte)getEncryptionType(); pos++;
		
		// algorithmId
		BufferUtils.intToByteArray(algorithmId, buff, pos, 4); pos+= 4;
		
		// ivLen
		BufferUtils.intToByteArray(ivLen, buff, pos, 4); pos+= 4;
		
		// keyId
		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buff, pos, 2); pos+= 2;
		if (keyId != null)
		{
	        System.arraycopy(keyId, 0, buff, pos, len);
	        pos+= len;
		}
      
		// seed
		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buff, pos, 2); pos+= 2;
		if (seed != null)
		{
	        System.arraycopy(seed, 0, buff, pos, len);
	        pos+= len;
		}

		// contentKey
		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buff, pos, 2); pos+= 2;
		if (contentKey != null)
		{
	        System.arraycopy(contentKey, 0, buff, pos, len);
	        pos+= len;
		}

		// checksum
		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buff, pos, 2); pos+= 2;
		if (checksum != null)
		{
	        System.arraycopy(checksum, 0, buff, pos, len);
	        pos+= len;
		}
		
		// licenseURL
    	len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buff, pos, 2); pos+= 2;		
		if (licenseURL != null)
		{
	        // The URL bytes come from getBytes() with the platform default charset.
	        System.arraycopy(licenseURL.getBytes(), 0, buff, pos, len);
	        pos+= len;
		}
		
		return pos;
	}

	/**
	 * Byte arrays are copied into new arrays and custom attributes are copied through a snapshot,
	 * so changing the clone's arrays or map leaves this instance untouched; strings are shared.
	 */
	public Object clone() throws CloneNotSupportedException 
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
		keyInfo.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		keyInfo.wrmHeaderXMLNS = wrmHeaderXMLNS;
		keyInfo.wrmHeaderVersion = wrmHeaderVersion;
		keyInfo.wrmDSID = wrmDSID;
		keyInfo.addWRMCustomAttributes(getWRMCustomAttributes());
		
		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
		
		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}

		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		
		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}
		return keyInfo;
	}

	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	public void addWRMCustomAttribute(String key, String value)
	{
		// Only the attribute map is guarded; the scalar and array fields are read and written
		// without locking.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value); 
		}
	}

	public void addWRMCustomAttributes(Map<String,String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attributes); 
		}
	}

	/**
	 * Returns a snapshot taken under the lock; changes to the returned map do not reach this
	 * object.
	 */
	public Map<String,String> getWRMCustomAttributes()
	{
		Map<String, String> map = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			map.putAll(wrmCustomAttributes); 
		}		
		return map;
	}
	
	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			// Returns null when the key is absent or was stored with a null value.
			return wrmCustomAttributes.get(key); 
		}
	}
	
	public String getWRMDSID() 
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMHeaderXMLNS() 
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}
	
	public String getWRMHeaderVersion() 
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
