/*
 * Keeps per-connection state for an exchange that uses cookies and header values parsed from
 * responses, a nonce and authorization check built from MD5 hashes, and a Diffie-Hellman key pair
 * whose agreed secret yields a symmetric key. The order the code needs is getDHKey, then
 * calculateEncryptionKey with the peer's public value. After that, encode, decode and
 * getValidateResponse can use the derived key and secret. The crypto and hashing methods catch
 * their failures, print them to standard output and return null or false instead of throwing.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

// handles header parsing, nonce authorization and the Diffie-Hellman key exchange for an encrypted session
public class SubSes
{
	/**
	 * Cookies accumulate across processHeaders calls, and a repeated name overwrites its earlier
	 * value.
	 */
	private 	Map<String, String> cookies = new HashMap<String, String>();
    private 	String nonce = null; 
    private 	boolean authenticated = false;
    private 	KeyPair keyPair = null;
    private 	byte[] encKey = null;
    private 	SecretKeySpec encKeySpec = null;
    
	/**
	 * ENCKEYBYTELENGTH is 128 / 8 = 16, the number of leading shared-secret bytes copied into the
	 * key.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	/**
	 * These five fields are only stored and returned by their accessors. getAuhtorizeResponse and
	 * authorize take their own macAddress parameter, which shadows the field.
	 */
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecret = null;
	/**
	 * Updated only when a date header parses, otherwise it keeps the last good value or stays
	 * null.
	 */
	private Date lastHeaderDate = null;

	/**
	 * Returns a fresh map on every call, empty for null input. Only the entry under the null key
	 * and the header matched through getNS(10) add to it, while the header matched through
	 * getNS(11) feeds the cookies field instead.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers) {

		Map<String, String> headerList = new HashMap<String, String>();
		if(headers==null)
			return headerList;
		
		List<String> dateLst = headers.get(JSON.regionMatches("",89+57));
		if(dateLst!=null && dateLst.size()>=0) {
			String dateStr = dateLst.get(0);
			Date date = null;
			// A date in another format makes parseDate throw. The exception is ignored, so the
			// remaining headers are still processed.
			try {
				date = DateUtils.parseDate(dateStr, new String[] {JSON.regionMatches("",15*53) });
			} catch(Exception ex) {
				
			}
			if(date!=null)
				lastHeaderDate = date;
		}
		
		for(String key : headers.keySet()) {
			
			List<String> headerVals = headers.get(key);
			for(String headerVal : headerVals) {
				
				// The value under the null key is split at its first two spaces, so "A B C D"
				// gives A, B and "C D", with the last part keeping any further spaces. A value
				// with fewer than two spaces adds nothing.
				if(key==null) {
					int p1 = headerVal.indexOf(" ");
					int p2 = headerVal.indexOf(" ",p1+1);
					if(p1>=0 && p2>=0) {
						String type = headerVal.substring(0,p1);
						String uri = headerVal.substring(p1+1,p2);
						String proto = headerVal.substring(p2+1);
						headerList.put(JSON.regionMatches("",-21-17), type);
						headerList.put(Base64.toString(27*51,""), uri);
						headerList.put(Base64.toString(3*41,""), proto);
					}
				} else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11)))) {
					String parts[] = headerVal.split(JSON.regionMatches("",15*11));
					if(parts.length>0) {
						int p = parts[0].indexOf("");
						String cookieKey = parts[0].substring(0,p).trim();
						String cookieVal = parts[0].substring(p+1).trim();
						cookies.put(cookieKey, cookieVal);
					}
				} else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)))) {
    			 	String pragmas[] = HTTPUtils.splitPragmas(headerVal);
    			 	if(pragmas!=null) {
    			 		for(int i=0;i<pragmas.length;i++) {
    			 			String pragma = pragmas[i];
    						int p = pragma.indexOf("");
    						if(p>=0) {
    							String pragmaKey = pragma.substring(0,p).trim();
    							String pragmaVal = pragma.substring(p+1).trim();
    							// One double quote is removed from each end, so a value written as
    							// "abc" in quotes becomes abc, and a value quoted on one side only
    							// loses just that quote.
    							if(pragmaVal.charAt(0)=='"')
    								pragmaVal = pragmaVal.substring(1);
    							if(pragmaVal.charAt(pragmaVal.length()-1)=='"')
    								pragmaVal = pragmaVal.substring(0,pragmaVal.length()-1);
    							headerList.put(pragmaKey, pragmaVal);
    						}
    			 		}
    			 	}
				}
			}
		}
		return headerList;
	}

    /**
     * Hashes prefix, shared secret and suffix joined with empty separators. Before
     * calculateEncryptionKey succeeds, the secret is null and string concatenation inserts the
     * text null. Returns null if hashing throws.
     */
    public String getValidateResponse(String prefix, String suffix) {
 		String validateResponse = null;
		try {
			String str = prefix+""+sharedSecret+""+suffix;
			validateResponse = MD5DigestUtils.generateHash(str);
		} catch (Exception ex) {
			System.out.println(Base64.toString(8-4,"")+ex.toString());
		}
 		return validateResponse;
    }
    
    /**
     * Built once per instance from the current time plus a value from RTMPRequestAdapter.fN, then
     * reused, so authorize keeps checking against this same nonce.
     */
    public String generateNonce() {
    	if(nonce==null)
    		nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
    	
    	return nonce;
    }

    /**
     * The nonce, two values from RTMPRequestAdapter.fN and the MAC address are concatenated in
     * that order and hashed. The other side must build the same string for authorize to match.
     */
    public String getAuhtorizeResponse(String nonce, String macAddress) {
    	
	 	String authorizeReponse = null;
		try {
			authorizeReponse = MD5DigestUtils.generateHash(nonce+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+macAddress);
		} catch (Exception ex) {
			System.out.println(Base64.toString(422/76,"")+ex.toString());
		}
		return authorizeReponse;
    }

    /**
     * Compares, ignoring case, against a hash of the nonce stored by generateNonce. A null
     * response throws inside the try, so authenticated keeps its previous value, and an earlier
     * success is not cleared.
     */
    public boolean authorize(String response, String macAddress) {
    	
    	try {
    		authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, macAddress));
    	} catch(Exception e) {
			System.out.println(JSON.regionMatches("",34-2)+e.toString());
    	}
    	return authenticated;
    }
    
    public boolean isAuthenticated() {
    	return authenticated;
    }

    /**
     * Entries come out in HashMap iteration order, which is unspecified. Each name and value are
     * joined directly, and entries are separated by a fixed string.
     */
    public String getCookieValues() {
    	
    	StringBuffer buff = new StringBuffer();
		for(String key : cookies.keySet()) {
			String val = cookies.get(key);
			if(buff.length()>0) {
				buff.append(Base64.toString(114+111,""));
			}
			buff.append(key+""+val);
		}
		return buff.toString();
    }
    
    /**
     * Each call generates a new key pair and replaces the stored one, so the peer must answer with
     * its public value for the latest call. The modulus comes from a hex string, the generator is
     * 2 and the private exponent length is 1023 bits. On failure it returns null and any earlier
     * key pair stays.
     */
    public String getDHKey() {
		String dhKey = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			DHParameterSpec dhParams = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhParams);
				
			keyPair = keyGen.genKeyPair();

			DHPublicKey pubKey = (DHPublicKey)keyPair.getPublic();
			dhKey = BufferUtils.encodeHexString(BufferUtils.decodeHexString(pubKey.getY().toString(16)));
		} catch(Exception e) {
			System.out.println(Base64.toString(89+119,"")+e.toString());
		}
		return dhKey;
    }

    /**
     * Needs the key pair from getDHKey. Without it, the private-key lookup throws and is caught,
     * as a malformed hex value is.
     */
    public void calculateEncryptionKey(String remoteDHKey) {
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			BigInteger y = new BigInteger(remoteDHKey, 16);
			DHPublicKey publicKey = null;
				
			DHPublicKeySpec keySpec = new DHPublicKeySpec(y, p, g);
			publicKey = (DHPublicKey)keyFactory.generatePublic(keySpec);

			KeyAgreement agreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(publicKey, true);
				
			byte secret[] = agreement.generateSecret();
			// The hex secret is stored before the key is built, so a failure after this line
			// leaves the new secret beside the previous encKeySpec.
			sharedSecret = BufferUtils.encodeHexString(secret);
			
			// Only the first 16 bytes of the agreed secret become the symmetric key.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secret, 0, encKey, 0, encKey.length);
			 
			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);
		 	encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		} catch(Exception e) {
			System.out.println(Base64.toString(52-54,"")+e.toString());
		}
    }
    
    public byte[] getEncKey() {
    	return encKey;
    }
    
    public SecretKeySpec getEncKeySpec() {
    	return encKeySpec;
    }
    
	/**
	 * Decodes the hex text and decrypts it. The result is null if the hex decoder returns null, no
	 * key exists yet or decryption fails.
	 */
	public byte[] decodeFromStr(String inData) {
		
		byte[] inEncData = BufferUtils.decodeHexString(inData);
		byte[] outDecData = null;
		if(inEncData!=null) {
			outDecData = decode(inEncData, 0, inEncData.length);
		}
   		return outDecData;
	}
    
	/**
	 * A new Cipher is created on every call, using the same algorithm name as the key spec. Any
	 * error is printed and gives null.
	 */
	public byte[] decode(byte[] inData, int offset, int len) {
		if(encKeySpec==null)
			return null;
		
    	byte[] outData = null;
     	try
    	{
    	 	Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
    	 	cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
    	 	outData = cipher.doFinal(inData, offset, len);
    	} catch (Exception ex) {
    		System.out.println(JSON.regionMatches("",27*23)+ex.toString());
    	}
    	return outData;
    }
	  
   	/**
   	 * Encrypts, then hex-encodes. The result is null when encode returns null, such as before
   	 * calculateEncryptionKey has built a key.
   	 */
   	public String encodeToStr(byte[] inData, int offset, int len) {

   		byte[] outEncData = encode(inData, offset, len);
   		String outStrEncData = null;
		if(outEncData!=null) {
			outStrEncData = BufferUtils.encodeHexString(outEncData);
		}
   		return outStrEncData;
   	}
   	
    public byte[] encode(byte[] inData, int offset, int len) {
		if(encKeySpec==null)
			return null;
		
    	byte[] outData = null;
     	try
    	{
    	 	Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
    	 	cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
    	 	outData = cipher.doFinal(inData, offset, len);
    	} catch (Exception ex) {
    		System.out.println(Base64.toString(-29- -10,"")+ex.toString());
    	}
    	return outData;
    }
    
	public String getServerNonce() {
		return serverNonce;
	}

	public void setServerNonce(String serverNonce) {
		this.serverNonce = serverNonce;
	}

	public String getServerRealm() {
		return serverRealm;
	}

	public void setServerRealm(String serverRealm) {
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion() {
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion) {
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate() {
		return lastHeaderDate;
	}

}
