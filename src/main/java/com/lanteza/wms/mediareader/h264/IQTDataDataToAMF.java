/*
 * Converts size bytes of a data-track sample, starting at buffOffset, into a new byte array.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long timestamp, QTAtomtrak dataTrack, byte[] buffer, int buffOffset, int size);
}
