/*
 * Checks that connection failures reach the user as an error alert whose message holds a given
 * phrase.
 */
package com.rsa.transgui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest
{
	private static void assertError(String text)
	{
		assertEquals(Fixture.app().getString(R.string.error), shadowOf(Fixture.alert()).getTitle());
		assertTrue(Fixture.message(), Fixture.message().contains(text));
	}

	@Test
	public void refusedConnectionShowsError() throws Exception
	{
		// Binding port 0 picks a free loopback port; closing it leaves nothing listening there, so
		// the connection is refused.
		ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		String port = "" + s.getLocalPort();
		s.close();
		Fixture.sign();
		Fixture.hosts().saveHost(0, new String[] { "off", "localhost", port, "", "", "5" });
		Fixture.main();
		assertError("refused");
	}

	@Test
	public void sessionIdDemandShowsError() throws Exception
	{
		Fixture server = new Fixture();
		// Every answer carries HTTP 409, and the alert must name it as "409 Conflict".
		server.status = 409;
		server.addHost("daemon");
		Fixture.main();
		server.stop();
		assertError("409 Conflict");
	}
}
