/*
 * Contract for rewriting a data buffer's timecode for a given type.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode);
}
