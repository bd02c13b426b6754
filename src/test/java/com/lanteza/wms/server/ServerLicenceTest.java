/*
 * Checks that startServer, run with no saved serial key, throws before any vhost list exists, and
 * that decodeSS refuses the given key. ApplicationUtils.isGood is read after each step, so the
 * test shows that neither the failed start nor the refused key turns it on.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.util.ApplicationUtils;

import org.junit.Test;

public class ServerLicenceTest
{
	// the start without a saved serial key stops at the licence step; the check refuses a key
	@Test
	public void startStopsAtLicenceStepAndRefusesKey()
	{
		Server server = Server.getInstance();
		try
		{
			server.startServer();
			// fail throws AssertionError, which is not a RuntimeException, so it escapes the catch
			// below and the test fails.
			fail("the start went past the licence step");
		}
		catch (RuntimeException e)
		{
		}
		assertNull(server.getVHostList());
		assertFalse(ApplicationUtils.isGood());

		assertFalse(Server.decodeSS("2K4HF-9TQ3M-XW7RC-BV6NJ-PZ8DL-5YA2E"));
		assertFalse(ApplicationUtils.isGood());
	}
}
