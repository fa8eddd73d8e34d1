/*
 * Exercises DBManager's camera table on Robolectric's application database. One manager inserts,
 * reads, updates, lists, counts and deletes; then a new manager resets the id sequence and inserts
 * again.
 */
package com.db.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	/**
	 * Builds an unsaved item with id 0. Password and location derive from the arguments:
	 * cam("20000002", "Back", 0) gets password pw20000002 and location Back:false:0:0.
	 */
	static CameraItem cam(String camId, String name, int noti) {
		return new CameraItem(0, camId, "admin", "pw" + camId, name, noti, name + ":false:0:0");
	}

	@Test
	public void storesUpdatesListsAndDeletesCameras() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		// Ids come back as 1, 2 and 3 in insertion order.
		assertEquals(1, db.insert(cam("20000001", "Front", 1)));
		assertEquals(2, db.insert(cam("20000002", "Back", 0)));
		assertEquals(3, db.insert(cam("20000003", "Gate", 0)));

		CameraItem back = db.getItem(2);
		back.setCam_name("Garden");
		back.setNoti(1);
		assertTrue(db.update(back));
		// Id 0 is never given out, so the item as built matches no row.
		assertFalse(db.update(cam("20000009", "None", 0)));

		CameraItem item = db.getItem(2);
		assertEquals("20000002", item.getCam_id());
		assertEquals("admin", item.getAccount());
		assertEquals("pw20000002", item.getPassword());
		assertEquals("Garden", item.getCam_name());
		assertEquals(1, item.getNoti());
		assertEquals("Back:false:0:0", item.getLocation());
		assertNull(db.getItem(9));

		List<CameraItem> all = db.getAll();
		assertEquals(3, all.size());
		assertEquals("Front", all.get(0).getCam_name());
		assertEquals("Garden", all.get(1).getCam_name());
		assertEquals("Gate", all.get(2).getCam_name());
		assertEquals(3, db.getCount());

		assertTrue(db.delete(3));
		// A second delete of the same id finds no row and returns false.
		assertFalse(db.delete(3));
		assertEquals(2, db.getCount());

		// A closed database opens again for the next manager, and the reset sequence hands the
		// deleted id out again.
		db.close();
		db = new DBManager(RuntimeEnvironment.getApplication());
		// After id 3 is deleted, resetting the sequence makes the next insert reuse 3 instead of
		// 4.
		db.updateSeq();
		assertEquals(3, db.insert(cam("20000004", "Door", 0)));
		assertEquals("Door", db.getAll().get(2).getCam_name());
		db.close();
	}
}
