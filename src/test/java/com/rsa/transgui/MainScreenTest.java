package com.rsa.transgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	private Fixture server;

	@Before
	public void setUp() throws Exception
	{
		server = new Fixture();
		server.addHost("home");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void refreshFillsStatusBarAndRows()
	{
		server.answers.put("torrent-get", "{\"torrents\":[{\"id\":1,\"name\":\"alpha\",\"status\":4,\"percentDone\":0.5,\"rateDownload\":2048,\"trackerStats\":[]}]}");
		TransGUIActivity activity = Fixture.main();
		assertEquals("v4.0.5", Fixture.text(activity.findViewById(R.id.sb0)));
		TableLayout table = (TableLayout) activity.findViewById(R.id.tTorrents);
		assertEquals(2, table.getChildCount());
		assertTrue(Fixture.text(table.getChildAt(1)), Fixture.text(table.getChildAt(1)).contains("alpha"));
		System.out.println(server.requests);
		System.out.println(Fixture.text(activity.findViewById(R.id.sb1)) + "|" + Fixture.text(activity.findViewById(R.id.sb2)) + "|" + Fixture.text(activity.findViewById(R.id.sb3)));
	}
}
