/*
 * Tests entities built from a join of Person and Address. It covers fetching by key, filter, order
 * and limit, editing rows and saving through the persistence object, and how the change log merges
 * edits. It also checks which SQL an entity definition refuses, and that snapshots survive Java
 * serialization. Each test builds its own Fixture or Meta, so generated keys start fresh per test.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOData;
import com.adventnet.mickey3.np.dataobject.EntityDODataList;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOListImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.FKLink;
import com.adventnet.mickey3.np.dataset.NDataSetRow;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 4, 5 and 8: entities, their editing and saving, and their snapshots; the rules under them. */
class EntityTest {
	/**
	 * Shared with the data-set and filter tests: Person is the main table and Address its child
	 * through PERSON_ID.
	 */
	static final String PERSON_ADDRESSES = "select * from Person left join Address on Person.ID = Address.PERSON_ID";

	/**
	 * Alice (1) has Chennai and Pune, Bob (2) has no address and Carol (3) has Delhi.
	 */
	private static Fixture threePersons() throws Exception {
		Fixture f = new Fixture();
		f.insert("Person", 3, 1L, "Alice", 34, 2L, "Bob", 28, 3L, "Carol", 41);
		f.insert("Address", 3, 1L, 1L, "Chennai", 2L, 1L, "Pune", 3L, 3L, "Delhi");
		return f;
	}

	@Test
	void entities() throws Exception {
		Fixture f = threePersons();
		// The definition names tables by their aliases, and the backquoted table name is accepted.
		f.meta.loadEntityDefnObject("pa", "select * from Person p left join `Address` a on p.ID = a.PERSON_ID");
		EntityDefn ed = f.meta.entityDefn("pa");
		// Tables come out parent first: p before a.
		assertEquals(List.of("p", "a"), List.copyOf(ed.sortedTableNames()));
		// fkLink takes the child alias first, then the parent.
		FKLink link = ed.fkLink("a", "p");
		assertTrue(link.hasParentTable("p"));
		assertEquals("a", link.childTableName());

		EntityDO alice = f.np.fetchEntityDO("pa", 1L);
		assertEquals(Set.of("Chennai", "Pune"), alice.rows("a").distinctValues("CITY"));
		// Alice has no Delhi address, so the filtered fetch returns null rather than an empty
		// entity.
		assertNull(f.np.fetchEntityDO("pa", "a.CITY = 'Delhi'", new Object[] {1L}));
		// The filter also trims the joined rows: only Alice's Pune address is kept.
		assertEquals(1, f.np.fetchEntityDO("pa", "a.CITY = 'Pune'", new Object[] {1L}).rows("a").size());
		// AGE > 30 keeps Carol (41, one joined row) and Alice (34, two rows). Ordered by age
		// descending, the assertions show the first row is skipped, leaving only Alice.
		EntityDOList older = f.np.fetchEntityDOList("pa", "AGE > 30", new OrderBy[] {OrderBy.$("p.AGE", "desc")}, Limit.$(1, 5));
		assertEquals(1, older.size());
		assertEquals("Alice", older.entityDO(1L).mainRow().$("NAME"));
		// A null filter returns all three persons, including Bob, who has no addresses.
		assertEquals(3, f.np.fetchEntityDOList("pa", null).size());

		// The SQL-based fetch needs no stored definition; key 3 is Carol.
		assertEquals("Delhi", f.dp.fetchEntityDO(PERSON_ADDRESSES, 3L).firstRow("Address").$("CITY"));
		EntityDOList bob = f.dp.fetchEntityDOList(PERSON_ADDRESSES, "Person.NAME = 'Bob'");
		// Bob's left-joined null columns do not become an Address row.
		assertFalse(bob.entityDO(2L).hasRowsFrom("Address"));
		// Two key values for Person's one-column key are refused.
		assertThrows(IllegalArgumentException.class, () -> f.np.fetchEntityDO("pa", null, new Object[] {1L, 2L}));
		f.meta.reloadEntityDefnObject("PA", PERSON_ADDRESSES);
		// Removing the elements related to Address drops every definition that uses that table.
		// The timeout fails the test if the call does not return within five seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> f.meta.entityDefnStore().removeAllRelatedElements(List.of("Address")));
		assertFalse(f.meta.entityDefnStore().contains("pa"));
	}

	@Test
	void editingAndSavingEntities() throws Exception {
		Fixture f = new Fixture();
		f.meta.loadEntityDefnObject("pa", PERSON_ADDRESSES);
		// The null ID is generated as 1 in this fresh fixture, which is why the addresses name
		// PERSON_ID 1L.
		EntityDO dora = f.meta.entityDefn("pa").createEntityDO(null, "Dora", 30);
		dora.addRow("Address", null, 1L, "Chennai");
		dora.addRow("Address", null, 1L, "Pune");
		f.np.saveEntityDO(dora);
		assertEquals(List.of("[1, Dora, 30]"), f.rows("select * from Person"));

		EntityDO saved = f.np.fetchEntityDO("pa", 1L);
		EntityRow main = saved.mainRow();
		assertEquals(2, main.childRows("Address").size());
		EntityRow pune = saved.rows("Address").subset("CITY = 'Pune'").firstRow();
		assertSame(main, pune.parentRow("Person"));
		pune.set("CITY", "Mumbai");
		// Before saving, the data is: Pune becomes Mumbai, key 1 (Chennai) is replaced whole by
		// Delhi, Goa is added as key 3 and Dora becomes 31.
		saved.addOrUpdateRow("Address", 1L, 1L, "Delhi");
		saved.addRow("Address", null, 1L, "Goa");
		main.set("AGE", 31);
		f.np.saveEntityDO(saved);
		assertEquals(List.of("[1, Dora, 31]"), f.rows("select * from Person"));
		assertEquals(List.of("[1, 1, Delhi]", "[2, 1, Mumbai]", "[3, 1, Goa]"), f.rows("select * from Address order by ID"));

		EntityDO again = f.np.fetchEntityDO("pa", 1L);
		EntityRowList addresses = again.rows("Address");
		assertEquals(List.of(1L, 1L, 1L), addresses.values("PERSON_ID"));
		assertEquals("Delhi;Mumbai;Goa", addresses.concat("CITY", ';'));
		EntityRow goa = again.findRow("Address", 3L);
		// Detaching removes Goa from the entity without logging a delete, and attaching it back
		// leaves it unchanged in the saved table.
		assertTrue(again.detachRow(goa));
		assertNull(again.findRow("Address", 3L));
		again.attachRow(goa);
		// Delhi and Mumbai become Agra; deleteFirstRow then deletes key 1, leaving 2 Agra and 3
		// Goa.
		addresses.subset("CITY != 'Goa'").updateAllRows("CITY", "Agra");
		again.deleteFirstRow("Address");
		f.np.saveEntityDO(again);
		assertEquals(List.of("[2, 1, Agra]", "[3, 1, Goa]"), f.rows("select * from Address order by ID"));

		EntityDO last = f.np.fetchEntityDO("pa", 1L);
		// Deleting every address leaves the Person row in place.
		last.rows("Address").deleteAllRows();
		f.np.saveEntityDO(last);
		assertEquals(List.of(), f.rows("select * from Address"));
	}

	@Test
	void findRowMatchesTableNameWithoutRegardToCase() throws Exception {
		Meta meta = Fixture.meta();
		EntityDO dora = meta.createEntityDefn(PERSON_ADDRESSES).createEntityDO(null, "Dora", 30);
		EntityRow pune = dora.addRow("Address", null, 1L, "Pune");
		// The lower-case table name in the PKValue still finds the row added under "Address".
		assertSame(pune, dora.findRow(new PKValue("address", meta.tableStore().$("Address"), 1L)));
	}

	@Test
	void changeLogMergesEdits() throws Exception {
		EntityDefn ed = Fixture.meta().createEntityDefn(PERSON_ADDRESSES);
		EntityDO dora = ed.createEntityDO(null, "Dora", 30);
		DOChangeLog log = dora.changeLog();
		// Setting a field on a row that is still logged as added keeps it under added, not
		// updated.
		dora.mainRow().set("AGE", 31);
		assertEquals(List.of(dora.mainRow()), List.copyOf(log.addedRows("Person")));
		assertTrue(log.updatedRows("Person").isEmpty());
		// Adding and then deleting the same new row cancels out in the log.
		dora.deleteRow(dora.addRow("Address", null, 1L, "Pune").PKValue());
		assertTrue(log.addedRows("Address").isEmpty() && log.deletedRows("Address").isEmpty());

		List<Object[]> fetched = List.<Object[]>of(new Object[] {1L, "Dora", 30, 5L, 1L, "Pune"});
		EntityDO saved = new EntityDOImpl(ed, fetched);
		// Deleting a fetched row and adding one with the same key is logged as an update, not a
		// delete and an insert.
		saved.deleteRow("Address", 5L);
		EntityRow goa = saved.addRow("Address", 5L, 1L, "Goa");
		assertEquals(List.of(goa), List.copyOf(saved.changeLog().updatedRows("Address")));
		assertTrue(saved.changeLog().deletedRows("Address").isEmpty());
		saved.deleteRow("Address", 5L);
		assertEquals(List.of(goa), List.copyOf(saved.changeLog().deletedRows("Address")));
		// After the second delete, setting a value on the deleted row throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> goa.set("CITY", "Agra"));

		EntityDO eve = Fixture.meta().createEntityDefn(PERSON_ADDRESSES + " left join Pair on Address.ID = Pair.A")
				.createEntityDO(null, "Eve", 20);
		eve.addRow("Address", null, 1L, "Pune");
		EntityRow pair = eve.addRow("Pair", 1L, 2, "x");
		// Replacing Address 1 keeps its Pair child, found by its two-value key, still logged as
		// added.
		eve.addOrUpdateRow("Address", 1L, 1L, "Goa");
		assertSame(pair, eve.findRow("Pair", 1L, 2));
		assertEquals(List.of(pair), List.copyOf(eve.changeLog().addedRows("Pair")));

		EntityDO inList = new EntityDOListImpl(ed, fetched).entityDO(1L);
		EntityRow pune = inList.deleteRow("Address", 5L);
		// A row deleted inside an entity list refuses set with UnsupportedOperationException
		// instead.
		assertThrows(UnsupportedOperationException.class, () -> pune.set("CITY", "Agra"));
	}

	@Test
	void entityDefnRefusesWhatItCannotMap() throws Exception {
		Meta meta = Fixture.meta();
		// Refused: an explicit column list, WHERE, ORDER BY, LIMIT, GROUP BY, UNION, a join
		// without a usable link, USING, a non-equality join, unqualified join columns and a
		// subquery.
		for (String sql : List.of("select ID from Person", "select * from Person where ID = 1",
				"select * from Person order by ID", "select * from Person limit 1", "select * from Person group by ID",
				"select * from Person union select * from Person", "select * from Person left join Pair on Person.ID = Pair.A",
				"select * from Person join Address using (ID)", "select * from Person join Address on Person.ID > Address.PERSON_ID",
				"select * from Person join Address on ID = PERSON_ID", "select * from Person, (select * from Address) x")) {
			assertThrows(NMetaException.class, () -> meta.createEntityDefn(sql), sql);
		}
		// A non-select statement raises IllegalArgumentException rather than NMetaException.
		assertThrows(IllegalArgumentException.class, () -> meta.createEntityDefn("delete from Person"));
	}

	@Test
	void entitySnapshotsSurviveSerialization() throws Exception {
		Fixture f = threePersons();
		f.meta.loadEntityDefnObject("pa", PERSON_ADDRESSES);
		List<Object[]> rows = new ArrayList<Object[]>();
		// Ordering by person and then address fixes the row order the snapshot list is built from.
		for (NDataSetRow row : f.dp.fetchDataSet(PERSON_ADDRESSES + " order by Person.ID, Address.ID").rows()) {
			rows.add(row.values());
		}
		EntityDOData alice = roundTrip(f.np.fetchEntityDO("pa", 1L).toEntityDOData("pa"));
		assertEquals("pa", alice.entityDefnId());
		assertEquals(List.of(1L, "Alice", 34), List.of(alice.mainRow().values()));
		// "ADDRESS" here and "Address" below both find the same table's rows in dataMap.
		assertEquals(2, alice.dataMap().get("ADDRESS").size());
		EntityDODataList all = roundTrip(new EntityDODataList("pa", f.meta.entityDefn("pa"), rows));
		assertEquals("pa", all.entityDefnId());
		assertEquals(3, all.dataList().size());
		// The third entity is Carol, whose address values are [3, 3, Delhi], so index 2 is CITY.
		assertEquals("Delhi", all.dataList().get(2).dataMap().get("Address").get(0).values()[2]);
	}

	@SuppressWarnings("unchecked")
	private static <T> T roundTrip(T object) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return (T) in.readObject();
		}
	}
}
