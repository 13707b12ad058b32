/*
 * Checks that changes made through the fixture's NPersistence and DynamicPersistence calls reach
 * registered listeners as added, updated or deleted events, in the order the statements run. The
 * first test drives single-row, filtered, batched and stored-statement changes and compares the
 * fixture's recorder, which hears Person and Address, with a second recorder that hears Address
 * alone. The second test saves an entity, then fetches, edits and saves it again, checking the
 * events of each save.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 6: listeners hear the rows changed in the tables they listen to. */
class NotificationTest {

	@Test
	void listenersHearTheChangesOfTheirTables() throws Exception {
		Fixture f = new Fixture();
		List<String> addressEvents = new ArrayList<String>();
		// A second recorder for Address alone shows that a listener hears only its own tables, so
		// its list should get just the two Address events.
		f.publisher.register(new Fixture.Recorder(addressEvents, "Address"));
		f.np.insertRow("Person", null, "Alice", 34);
		// An update event prints each changed value as old->new, so AGE shows 34->35 while ID and
		// NAME print as they were.
		f.np.updateRow("Person", Map.of("AGE", 35), 1L);
		// A filtered update yields one event for each matched row, here the single row with key 1.
		f.np.updateRows("Person", Map.of("AGE", 36), "NAME = 'Alice'");
		f.meta.loadSqlObject("addPerson", "insert into Person values (?, ?, 40)");
		f.np.executeBatch("addPerson", List.of(new Object[] {2L, "Bob"}, new Object[] {3L, "Carol"}));
		f.meta.loadSqlObject("rename", "update Person set NAME = ? where ID = ?");
		f.np.executeUpdate("rename", "Bobby", 2L);
		// Each batch entry yields its own event, and a delete event shows only the key, so the two
		// entries give deleted [2] and deleted [3].
		f.dp.executeBatch("delete from Person where ID = ?", List.of(new Object[] {2L}, new Object[] {3L}));
		f.dp.executeUpdate("insert into Address values (7, 1, ?)", "Pune");
		f.dp.executeUpdate("insert into Person values (?, 'O''Neil', NULL)", 4L);
		// No recorder listens to Pair, so this insert adds no event to either list.
		f.dp.executeUpdate("insert into Pair values (1, 2, 'x')");
		f.np.deleteRows("Address", "CITY = 'Pune'");
		f.np.deleteRow("Person", 1L);
		assertEquals(List.of("added Person:([1],Alice,34)", "updated Person:([1],Alice,34->35)",
				"updated Person:([1],Alice,35->36)", "added Person:([2],Bob,40)", "added Person:([3],Carol,40)",
				"updated Person:([2],Bob->Bobby,40)", "deleted Person:[2]", "deleted Person:[3]", "added Address:([7],1,Pune)",
				"added Person:([4],O'Neil,null)", "deleted Address:[7]", "deleted Person:[1]"), f.events);
		assertEquals(List.of("added Address:([7],1,Pune)", "deleted Address:[7]"), addressEvents);
	}

	@Test
	void listenersHearTheRowsOfAnEntitySave() throws Exception {
		Fixture f = new Fixture();
		f.meta.loadEntityDefnObject("pa", EntityTest.PERSON_ADDRESSES);
		EntityDO dora = f.meta.entityDefn("pa").createEntityDO(null, "Dora", 30);
		dora.addRow("Address", null, 1L, "Pune");
		f.np.saveEntityDO(dora);
		assertEquals(List.of("added Person:([1],Dora,30)", "added Address:([1],1,Pune)"), f.events);

		f.events.clear();
		EntityDOList list = f.np.fetchEntityDOList("pa", null);
		EntityDO saved = list.entityDO(1L);
		saved.mainRow().set("AGE", 31);
		saved.deleteRow("Address", 1L);
		saved.addRow("Address", null, 1L, "Goa");
		f.np.saveEntityDOList(list);
		// Within one save the expected order is the update, then the added address, then the
		// deleted one, which is not the order the edits were made in.
		assertEquals(List.of("updated Person:([1],Dora,30->31)", "added Address:([2],1,Goa)", "deleted Address:[1]"), f.events);
		// Only the new address row remains, and its generated key is 2 because the deleted row
		// held 1.
		assertEquals(List.of("[2, 1, Goa]"), f.rows("select * from Address"));
	}
}
