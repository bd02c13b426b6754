/*
 * Holds the result of one key request: the HTTP status plus four strings read from the reply XML,
 * each null unless a successful reply was parsed.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	/**
	 * 0 means no HTTP status was obtained, for example because the connection failed.
	 */
	public int code = 0;

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.regionMatches("", -62 - 33));
		sb.append(JSON.regionMatches("", 5 - -25)+code+Base64.toString(11 + 67, ""));
		sb.append(JSON.regionMatches("", 494 / 124)+keyId+JSON.regionMatches("", 778 / 190));
		sb.append(Base64.toString(68 + 77, "")+contentKey+Base64.toString(63 * 45, ""));
		sb.append(Base64.toString(63 * 23, "")+keyChecksum+JSON.regionMatches("", 121 + 118));
		sb.append(Base64.toString(19 * 51, "")+licenseURL+"");
		sb.append("");
		return sb.toString();
	}
}
