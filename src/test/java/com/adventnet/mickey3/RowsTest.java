/*
 * Drives the row calls of the fixture's NPersistence on fresh Person, Address and Pair tables and
 * checks the results against plain JDBC reads. The first test runs inserts, keyed fetches,
 * updates, deletes and filtered calls in one sequence, so each later count depends on the rows
 * that earlier steps left. The second test fills a two-column key one column at a time. The third
 * checks the calls that are rejected and confirms that only the valid insert is written.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.PKValue;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1, rows by table, and the checks its calls make. */
class RowsTest {

	@Test
	void rowsByTable() throws Exception {
		Fixture f = new Fixture();
		// A null key value lets the key be generated, and the returned row carries it: 1 on a
		// fresh table.
		assertEquals(1L, f.np.insertRow("Person", null, "Alice", 34).$("ID"));
		NRow bob = f.meta.createNRow("Person");
		bob.set("NAME", "O'Brien");
		bob.set("AGE", 28);
		assertEquals(2L, f.np.insertRow(bob).$("ID"));
		NRow carol = f.meta.createNRow("Person");
		carol.set("NAME", "Carol");
		NRow dan = f.meta.createNRow("Person");
		dan.set("NAME", "Dan");
		dan.set("AGE", 52);
		// Both rows go in with one call and get keys 3 and 4, which the fetch and the delete below
		// rely on.
		assertEquals(2, f.np.insertRows(List.of(carol, dan)).size());
		// The null CITY is read back as none, not null.
		assertEquals("[1, 1, none]", List.of(f.np.insertRow("Address", null, 1L, null).values()).toString());

		assertEquals("[2, O'Brien, 28]", List.of(f.np.fetchRow("Person", 2L).values()).toString());
		assertNull(f.np.fetchRow("Person", 9L));
		// Returns true because a row with key 1 exists to update.
		assertTrue(f.np.updateRow("Person", new LinkedHashMap<String, Object>(Map.of("AGE", 35)), 1L));
		DBRow row = f.np.fetchRow("Person", 3L);
		row.set("NAME", "Caro'l");
		row.set("AGE", 40);
		assertTrue(f.np.updateRow(row));
		// Key 9 matches no row, so the delete reports false instead of failing.
		assertFalse(f.np.deleteRow("Person", 9L));
		assertTrue(f.np.deleteRow(f.np.fetchRow("Person", 4L)));
		assertEquals(List.of("[2, O'Brien, 28]", "[3, Caro'l, 40]"),
				f.rows("select * from Person where ID > 1 order by ID"));

		// At this point the ages are 1=35, 2=28 and 3=40, and key 4 is gone. Key 1 matches by name
		// and also by range, key 3 matches by range, and key 2 matches neither, which gives 2.
		assertEquals(2, f.np.fetchRows("Person", "NAME = 'Alice' or (AGE > 30 and AGE < 41)").size());
		assertEquals(1, f.np.fetchRows("Person", "NAME = 'O''Brien'").size());
		// Only key 1 meets both conditions, so its AGE becomes 30. Rows 1 (30) and 3 (40) then
		// meet AGE >= 30, and the next line deletes both.
		assertEquals(1, f.np.updateRows("Person", Map.of("AGE", 30), "NAME = 'Alice' and (AGE > 30)"));
		assertEquals(2, f.np.deleteRows("Person", "AGE >= 30"));
		assertEquals(List.of("[2, O'Brien, 28]"), f.rows("select * from Person"));
		// The Address row that pointed at key 1 is gone as well once that person is deleted.
		assertEquals(List.of(), f.rows("select * from Address"));
	}

	@Test
	void rowOfTwoColumnKeyIsFilledKeyByKey() throws Exception {
		Fixture f = new Fixture();
		NRow pair = f.meta.createNRow("Pair");
		pair.set("A", 1);
		pair.set("B", 2);
		pair.set("LABEL", "x");
		// The key value follows the row's key columns, so changing B from 2 to 3 changes the key.
		assertEquals(new PKValue("Pair", f.meta.tableStore().$("Pair"), 1, 2), pair.PKValue());
		pair.set("B", 3);
		assertEquals(new PKValue("Pair", f.meta.tableStore().$("Pair"), 1, 3), pair.PKValue());
		f.np.insertRow(pair);
		assertEquals(List.of("[1, 3, x]"), f.rows("select * from Pair"));
	}

	@Test
	void rowCallsCheckTheirKeysAndValues() throws Exception {
		Fixture f = new Fixture();
		// A single value for Pair's two-column key, a null key part, and too few values for
		// Person's three columns are all rejected as bad arguments.
		assertThrows(IllegalArgumentException.class, () -> f.np.fetchRow("Pair", 1));
		assertThrows(IllegalArgumentException.class, () -> f.np.deleteRow("Pair", 1, null));
		assertThrows(IllegalArgumentException.class, () -> f.np.insertRow("Person", "Alice", 34));
		// a NOT NULL column left empty fails validation before anything is written
		assertThrows(IllegalStateException.class, () -> f.np.insertRow("Person", null, null, 34));
		// Passing the row returned by an insert straight to updateRow is rejected, but the insert
		// itself is kept, as the final read shows.
		assertThrows(IllegalArgumentException.class, () -> f.np.updateRow(f.np.insertRow("Person", null, "Alice", 34)));
		// A filter that names a column the table does not have is rejected.
		assertThrows(IllegalArgumentException.class, () -> f.np.fetchRows("Person", "SALARY = 5"));
		assertEquals(List.of("[Alice]"), f.rows("select NAME from Person"));
	}
}
