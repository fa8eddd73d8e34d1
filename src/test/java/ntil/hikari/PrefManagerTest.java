/*
 * Tests the stored camera list directly on a preferences file named test_pref, apart from the
 * app's own. It covers adding and updating by account, and reading and deleting by rank after
 * slots are freed. It also covers the per-camera notification flag, along with the shared
 * notification message, emergency number and snapshot count.
 */
package ntil.hikari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerTest {

	PrefManager pm = new PrefManager(RuntimeEnvironment.getApplication(), "test_pref");

	static String[] row(String acc, String name) {
		// Six fields shaped like a stored camera; only the id and name vary.
		return new String[] { acc, "user", "pass", name, "false", ":false:0:0" };
	}

	@Test
	public void createUpdatesTheSameAccountInPlace() {
		assertTrue(pm.CreateData(row("20000001", "Front")));
		assertTrue(pm.CreateData(row("20000002", "Back")));
		// The same id again updates its entry in place: the count stays 2 and rank 0 now reads
		// Gate.
		assertTrue(pm.CreateData(row("20000001", "Gate")));
		assertEquals(2, pm.Count());
		String[] out = new String[pm.getItemCount()];
		assertTrue(pm.ReadData(0, out));
		assertArrayEquals(row("20000001", "Gate"), out);
		assertEquals("user", pm.readACC("20000001"));
		assertEquals("pass", pm.readPW("20000002"));
		assertEquals("Back", pm.readDvrName("20000002"));
		assertEquals(":false:0:0", pm.readLocation("20000002"));
		// An unknown id reads as an empty string.
		assertEquals("", pm.readACC("29999999"));
	}

	@Test
	public void readsAndDeletesByRankOverGaps() {
		pm.CreateData(row("20000001", "A"));
		pm.CreateData(row("20000002", "B"));
		pm.CreateData(row("20000003", "C"));
		// Deleting rank 0 removes A, so B and C become ranks 0 and 1.
		pm.DeleteAccounts(new int[] { 0 }, 1);
		assertEquals(2, pm.Count());
		String[] out = new String[pm.getItemCount()];
		assertTrue(pm.ReadData(1, out));
		assertEquals("20000003", out[0]);
		// a new camera takes the freed first slot, so it ranks first
		pm.CreateData(row("20000004", "D"));
		assertTrue(pm.ReadData(0, out));
		assertEquals("20000004", out[0]);
		// With D in slot 0, ranks 0 to 2 are D, B and C; deleting ranks 0 and 2 leaves only B.
		pm.DeleteAccounts(new int[] { 0, 2 }, 2);
		assertEquals(1, pm.Count());
		assertTrue(pm.ReadData(0, out));
		assertEquals("20000002", out[0]);
		assertFalse(pm.ReadData(1, out));
		assertEquals("", pm.readPW("20000003"));
	}

	@Test
	public void notificationAndEmergencyKeys() {
		pm.CreateData(row("20000001", "A"));
		assertEquals("false", pm.readNotification("20000001"));
		assertTrue(pm.saveNotification("20000001", "true"));
		assertEquals("true", pm.readNotification("20000001"));
		// Saving the flag for an unknown id fails, and reading it still gives "false".
		assertFalse(pm.saveNotification("29999999", "true"));
		assertEquals("false", pm.readNotification("29999999"));
		// The read mark starts true, a new message clears it, and setReaded sets it again.
		assertTrue(pm.getReaded());
		pm.saveNotificationMsg("20000001 motion");
		assertFalse(pm.getReaded());
		assertEquals("20000001 motion", pm.getNotificationMsg());
		pm.setReaded();
		assertTrue(pm.getReaded());
		// Defaults: an empty emergency number and a snapshot count of 1.
		assertEquals("", pm.ReadEmergCall());
		pm.SaveEmergCall("0912345678");
		assertEquals("0912345678", pm.ReadEmergCall());
		assertEquals("1", pm.ReadSnapPics());
		pm.SaveSnapPics("3");
		assertEquals("3", pm.ReadSnapPics());
	}
}
