/*
 * Checks port pairs from UDPPortManager: a start of 7001 gives even pairs 7000 and 7002, the odd
 * port of a held pair can't be acquired, and releasing by that odd port frees the pair for reuse.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void portPairsAreEvenDistinctAndReusedAfterRelease()
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(7001);

		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertEquals(7000, first);
		assertEquals(7002, second);
		assertTrue(manager.isPortAutoAssigned(first + 1));
		assertEquals(-1, manager.acquireUDPPortPair(first + 1));

		manager.releaseUDPPortPair(first + 1);
		assertFalse(manager.isPortAutoAssigned(first));
		assertEquals(first, manager.acquireUDPPortPair(first));
		assertArrayEquals(new int[]{7002, 7003}, manager.expandToPortPair(7003));
	}
}
