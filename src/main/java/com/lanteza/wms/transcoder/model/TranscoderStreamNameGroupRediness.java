/*
 * Collects what one readiness check found missing; checks only set the four flags, so a fresh
 * instance is used per check, isReady needs all four clear, and toString joins the flag values
 * with labels from helper calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness {

	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(JSON.regionMatches("", 23 + 28));
		buff.append(bitrateMissing);
		buff.append(JSON.regionMatches("", 115 - 91));
		buff.append(videoCodecIdMissing);
		buff.append(Base64.toString(42 + 74, ""));
		buff.append(audioCodecIdMissing);
		buff.append(Base64.toString(-22 - -13, ""));
		buff.append(sizeMissing);
		return buff.toString();
	}

	final boolean isReady() {
		return bitrateMissing==false && videoCodecIdMissing==false && audioCodecIdMissing==false && sizeMissing==false;
	}

	/**
	 * Lets the delayed start send a group after its timeout while only codec or size details are
	 * missing.
	 */
	final  boolean isBitrateReady() {
		return bitrateMissing==false;
	}
	
}
