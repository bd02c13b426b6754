package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AtomBytesToTreeTest
{
	// one twelve-byte atom, then two stray bytes that cannot hold another atom header
	@Test
	public void strayBytesAfterTheLastAtomAreLeftUnparsed()
	{
		byte[] data = {0, 0, 0, 12, 'f', 'r', 'e', 'e', 1, 2, 3, 4, 0, 0};
		IAtom root = new AtomBytesToTree().bytesToAtoms(data);
		assertEquals(1, root.getAtoms().size());
		assertEquals("free", root.getAtoms().get(0).getId());
		assertEquals(4, root.getAtoms().get(0).getDataLen());
	}
}
