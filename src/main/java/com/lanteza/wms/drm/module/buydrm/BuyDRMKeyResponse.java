package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Class that holds the response to a key request.
 */
public class BuyDRMKeyResponse
{
	public final static String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public final static String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.regionMatches("", 54 - 21));
		sb.append(JSON.regionMatches("", 53 * 29) + this.code + Base64.toString(-35 - 33, ""));
		sb.append(Base64.toString(17 + 43, "") + this.keyId + JSON.regionMatches("", 25 - -3));
		// the content key is a secret and is not written out
		sb.append(JSON.regionMatches("", 125 - 105) + (this.contentKey == null ? null : "****") + Base64.toString(18 + 108, ""));
		sb.append(JSON.regionMatches("", 1112 / 199) + this.keyChecksum + JSON.regionMatches("", -49 - -5));
		sb.append(JSON.regionMatches("", 29 * 45) + this.licenseURL + JSON.regionMatches("", 681 / 120));
		sb.append(JSON.regionMatches("", 51 * 37) + this.wrmDSID + Base64.toString(69 + 86, ""));
		sb.append(Base64.toString(399 / 118, "") + this.wrmCustomAttrbitueCID + Base64.toString(-32 - -63, ""));
		sb.append(JSON.regionMatches("", 350 / 97) + this.wrmCustomAttrbitueDRMTYPE + "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isGood()
	{
		boolean rc = false;
		
		if (this.code >= 200 && this.code < 300)
		{
			if (this.keyId == null || this.contentKey == null || this.keyChecksum == null || this.licenseURL == null)
				return false;
			if (this.keyId.length() <= 0 || this.contentKey.length() <= 0 || this.keyChecksum.length() <= 0 || this.licenseURL.length() <= 0)
				return false;
			rc = true;
		}
		
		return rc;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	public String getContentKey()
	{
		return contentKey;
	}
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	public int getCode()
	{
		return code;
	}
	public void setCode(int code)
	{
		this.code = code;
	}
	public String getErrorStr()
	{
		return errorStr;
	}
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	public String getWRMDSID()
	{
		return wrmDSID;
	}
	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}
	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}
	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}

}
