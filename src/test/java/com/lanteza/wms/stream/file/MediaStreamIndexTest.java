package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaStreamIndexTest
{
	@Test
	public void cloneKeepsTheFilledLengthSoTheLastEntryIsTheLastTimeSet()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 1100);
		MediaStreamIndex copy = index.clone();
		assertEquals(1100, copy.indexFileLast());
		assertEquals(1100, copy.indexFileGet(5000));
	}
}
