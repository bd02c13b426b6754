package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import org.junit.Test;

public class DvrChunkTest
{
	@Test
	public void equalChunksHaveEqualHashCodes()
	{
		DvrChunk a = new DvrChunk();
		a.setDvrStart(2000);
		a.setDuration(2000);
		a.setBytes(new byte[] {1, 2, 3});
		DvrChunk b = new DvrChunk();
		b.deepCopy(a);
		b.setEncrypts(a.getEncryptionHolder());
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
	}
}
