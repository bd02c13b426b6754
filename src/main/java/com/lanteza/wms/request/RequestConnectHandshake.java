/*
 * Builds and checks the 1536-byte blocks of the RTMP connect handshake. Each block hides a 32-byte
 * HMAC-SHA256 digest, and in the encrypted variant a 128-byte Diffie-Hellman public key, at
 * offsets computed from four bytes of the block itself under one of two schemes. calcDigest signs
 * the whole block except the digest slot. The four prepared client blocks are built once at class
 * load. The server side finds the peer's digest with getClientHandshakeLocation and answers with
 * generateServerHandshake, whose encrypted form also installs paired RC4 ciphers on the Client,
 * while generateClientHandshake answers a server's block from the client side.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshake
{
	private static final int HANDSHAKE_SIZE = 1536;

	/**
	 * Thirty-two bytes appended to each text prefix to form the full keys.
	 */
	private static final byte[] KEY_TAIL = {(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4, (byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79, (byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3, (byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	private static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	/**
	 * Lengths of the text prefixes alone, 36 and 30 bytes. Block digests are keyed with only the
	 * prefix, while generateDigestResponse uses the full key.
	 */
	private static final int SERVER_KEY_SHORT = 36;
	private static final int CLIENT_KEY_SHORT = 30;

	/**
	 * The Diffie-Hellman modulus. Public keys and the shared secret are fitted to 128 bytes by
	 * toBytes128.
	 */
	private static final BigInteger DH_PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);

	/**
	 * This must stay declared above the handshake fields. Static initializers run in textual
	 * order, and createHandshake needs random, which would still be null if declared further down.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static Object rtmpTransportSecureHandshakeProvider = null;

	/**
	 * Built once at class load, so every use of one of these sends identical bytes. The four
	 * differ in their version bytes, the key used for the digest, and whether the version mark is
	 * set.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createHandshake(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 0);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createHandshake(new byte[]{3, 5, 1, 1}, SERVER_KEY, SERVER_KEY_SHORT, 1);
	public static final byte[] clientHandshakeRTMPFLASH10 = createHandshake(new byte[]{10, 0, 45, 2}, CLIENT_KEY, CLIENT_KEY_SHORT, 0);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createHandshake(new byte[]{10, 0, 45, 2}, CLIENT_KEY, CLIENT_KEY_SHORT, 1);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// handshake digest over the 1536 bytes minus the 32 digest bytes at digestOffset
	private static byte[] calcDigest(byte[] buf, int offset, int digestOffset, byte[] key, int keyLen)
	{
		byte[] msg = new byte[HANDSHAKE_SIZE - 32];
		// For digestOffset 22, this copies bytes 0 to 21 and then 54 to 1535, 22 + 1482 = 1504
		// bytes. buf must hold 1536 bytes from offset.
		System.arraycopy(buf, offset, msg, 0, digestOffset);
		System.arraycopy(buf, offset + digestOffset + 32, msg, digestOffset, HANDSHAKE_SIZE - digestOffset - 32);
		return hmacSHA256(key, keyLen, msg, 0, msg.length);
	}

	private static int sum4(byte[] buf, int pos)
	{
		// Each term is 0 to 255, so the sum ranges from 0 to 1020.
		return (buf[pos] & 0xff) + (buf[pos + 1] & 0xff) + (buf[pos + 2] & 0xff) + (buf[pos + 3] & 0xff);
	}

	private static int getDigestOffset(byte[] buf, int offset, int scheme)
	{
		// Scheme 0 places the digest at 12 to 739, chosen by bytes 8 to 11; scheme 1 places it at
		// 776 to 1503, chosen by bytes 772 to 775. For example, bytes 1, 2, 3, 4 sum to 10, giving
		// offset 22 under scheme 0. Either way, all 32 digest bytes end inside the block.
		if (scheme == 0)
			return (sum4(buf, offset + 8) % 728) + 12;
		return (sum4(buf, offset + 772) % 728) + 776;
	}

	private static int getDHOffset(byte[] buf, int offset, int scheme)
	{
		// Scheme 0 places the key at 772 to 1403, chosen by bytes 1532 to 1535; scheme 1 places it
		// at 8 to 639, chosen by bytes 768 to 771. Within a scheme, the 128-byte key and the
		// 32-byte digest never overlap each other or the bytes that pick their offsets, so writing
		// one never moves the other.
		if (scheme == 0)
			return (sum4(buf, offset + 1532) % 632) + 772;
		return (sum4(buf, offset + 768) % 632) + 8;
	}

	private static boolean isDigestValid(byte[] buf, int offset, int digestOffset, byte[] key, int keyLen)
	{
		byte[] digest = calcDigest(buf, offset, digestOffset, key, keyLen);
		for (int i = 0; i < 32; i++)
		{
			// Compares byte by byte and returns false at the first mismatch.
			if (digest[i] != buf[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	private static byte[] createHandshake(byte[] version, byte[] key, int keyLen, int wowzVersion)
	{
		byte[] buf = new byte[HANDSHAKE_SIZE];
		// The block is filled randomly first, then the fixed parts overwrite it. The digest is
		// computed last so that it covers the time, version and mark bytes.
		random.nextBytes(buf);
		for (int i = 0; i < 4; i++)
		{
			buf[i] = 0;
			buf[i + 4] = version[i];
		}
		if (wowzVersion > 0)
			WOWZUtils.setWOWZVersion(buf, 0, wowzVersion);
		int digestOffset = getDigestOffset(buf, 0, 0);
		System.arraycopy(calcDigest(buf, 0, digestOffset, key, keyLen), 0, buf, digestOffset, 32);
		return buf;
	}

	public static byte getServerHandshakeType(byte clientType)
	{
		// 0x06 and 0x08 are echoed back, and any other value is answered with 0x03.
		if (clientType == 0x06 || clientType == 0x08)
			return clientType;
		return 0x03;
	}

	public static int getClientHandshakeLocation(byte[] buf, int offset)
	{
		int digestOffset = getDigestOffset(buf, offset, 0);
		if (isDigestValid(buf, offset, digestOffset, CLIENT_KEY, CLIENT_KEY_SHORT))
			return digestOffset;
		int digestOffset1 = getDigestOffset(buf, offset, 1);
		if (isDigestValid(buf, offset, digestOffset1, CLIENT_KEY, CLIENT_KEY_SHORT))
			return digestOffset1;
		// When neither scheme validates, the scheme-0 offset is returned anyway, so the result
		// alone does not say whether a digest was valid. generateServerHandshake(Client, ...)
		// recovers the scheme by comparing against this offset.
		return digestOffset;
	}

	// the answer (S2/C2) to a peer's digest: random bytes signed with a key derived from the peer's digest
	private static byte[] generateDigestResponse(byte[] buf, int offset, int digestOffset, byte[] key)
	{
		byte[] response = new byte[HANDSHAKE_SIZE];
		random.nextBytes(response);
		// The per-connection key is an HMAC of the peer's 32 digest bytes under the full key
		// (key.length, not the short prefix length).
		byte[] tempKey = hmacSHA256(key, key.length, buf, offset + digestOffset, 32);
		byte[] signature = hmacSHA256(tempKey, tempKey.length, response, 0, HANDSHAKE_SIZE - 32);
		// The signature fills the last 32 bytes and covers the 1504 random bytes before it.
		System.arraycopy(signature, 0, response, HANDSHAKE_SIZE - 32, 32);
		return response;
	}

	public static byte[] generateServerHandshake(byte[] buf, int offset, int clientHandshakeOffset, boolean encrypt)
	{
		return generateDigestResponse(buf, offset, clientHandshakeOffset, SERVER_KEY);
	}

	// RTMPE: the server S1 carries a Diffie-Hellman public key; both sides derive RC4 keys from the shared secret
	public static byte[] generateServerHandshake(Client client, byte[] buf, int offset, int clientHandshakeOffset, boolean encrypt)
	{
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s1);
		for (int i = 0; i < 4; i++)
		{
			s1[i] = 0;
			// The time bytes are zero, and the version bytes are copied from
			// clientHandshakeRTMPFMS3, which are 3, 5, 1, 1.
			s1[i + 4] = clientHandshakeRTMPFMS3[i + 4];
		}

		// Uses the same scheme as the client's block, recovered by comparing with the scheme-0
		// offset; any other offset selects scheme 1.
		int scheme = (clientHandshakeOffset == getDigestOffset(buf, offset, 0)) ? 0 : 1;
		byte[] clientPub = new byte[128];
		System.arraycopy(buf, offset + getDHOffset(buf, offset, scheme), clientPub, 0, 128);

		// The private exponent has 1023 random bits. The shared secret is clientPub raised to it
		// mod DH_PRIME, fitted to 128 bytes.
		BigInteger privateKey = new BigInteger(1023, random);
		byte[] serverPub = toBytes128(DH_GENERATOR.modPow(privateKey, DH_PRIME));
		byte[] secret = toBytes128(new BigInteger(1, clientPub).modPow(privateKey, DH_PRIME));
		// The key is written before the digest is computed because the digest covers it. Neither
		// offset shifts, since each comes from bytes the other write never touches.
		System.arraycopy(serverPub, 0, s1, getDHOffset(s1, 0, scheme), 128);

		int digestOffset = getDigestOffset(s1, 0, scheme);
		System.arraycopy(calcDigest(s1, 0, digestOffset, SERVER_KEY, SERVER_KEY_SHORT), 0, s1, digestOffset, 32);

		RC4 rc4In = new RC4();
		// Each cipher is keyed with the first 16 bytes of an HMAC-SHA256 under the shared secret:
		// the inbound one over the server's public key, the outbound one over the client's.
		rc4In.setKey(hmacSHA256(secret, secret.length, serverPub, 0, 128), 0, 16);
		RC4 rc4Out = new RC4();
		rc4Out.setKey(hmacSHA256(secret, secret.length, clientPub, 0, 128), 0, 16);
		// Both keystreams are advanced over 1536 throwaway bytes, so the first real byte is
		// ciphered from position 1536. Removing these calls changes which keystream bytes the
		// first message gets.
		byte[] skip = new byte[HANDSHAKE_SIZE];
		rc4In.encrypt(skip, 0, skip.length);
		rc4Out.encrypt(skip, 0, skip.length);
		client.setRTMPEncryptHandlerIn(rc4In);
		client.setRTMPEncryptHandlerOut(rc4Out);
		return s1;
	}

	private static byte[] toBytes128(BigInteger value)
	{
		// toByteArray is big-endian two's complement and may carry a leading zero sign byte. A
		// 129-byte result keeps its last 128 bytes, and a 127-byte result gets one zero byte in
		// front.
		byte[] b = value.toByteArray();
		byte[] ret = new byte[128];
		if (b.length >= 128)
			System.arraycopy(b, b.length - 128, ret, 0, 128);
		else
			System.arraycopy(b, 0, ret, 128 - b.length, b.length);
		return ret;
	}

	public static byte[] generateClientHandshake(byte[] buf, int offset)
	{
		byte[] ret = null;
		// A zero at byte 4, the first version byte, means a plain handshake, which is answered
		// with a copy of the server's block. buf must hold 1536 bytes from offset.
		if (buf[offset + 4] == 0)
		{
			ret = new byte[HANDSHAKE_SIZE];
			System.arraycopy(buf, offset, ret, 0, HANDSHAKE_SIZE);
		}
		else
		{
			int digestOffset = getDigestOffset(buf, offset, 0);
			if (!isDigestValid(buf, offset, digestOffset, SERVER_KEY, SERVER_KEY_SHORT))
				digestOffset = getDigestOffset(buf, offset, 1);
			ret = generateDigestResponse(buf, offset, digestOffset, CLIENT_KEY);
		}
		return ret;
	}

	public static byte[] generateWOWZClientHandshake(byte[] buf, int offset)
	{
		// Returns exactly what generateClientHandshake returns for the same arguments.
		return generateClientHandshake(buf, offset);
	}
}
