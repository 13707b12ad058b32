/*
 * Tests data sets and filter strings on four fetched persons. It checks subset, grouping, distinct
 * values and cell access. It also checks which filter forms pass and which are refused, first on a
 * data set and then on the rows of an entity linked by a foreign key.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataset.NDataSet;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 7, data sets, and the filter strings of data sets and entity row lists. */
class DataSetTest {

	private static NDataSet persons() throws Exception {
		Fixture f = new Fixture();
		// The twelve values form four rows of ID, NAME, AGE: Bob's age is null, and Alice and
		// Carol share 34.
		f.insert("Person", 3, 1L, "Alice", 34, 2L, "Bob", null, 3L, "Carol", 34, 4L, "Dan", 52);
		return f.dp.fetchDataSet("select ID, NAME, AGE from Person order by ID");
	}

	@Test
	void dataSets() throws Exception {
		NDataSet persons = persons();
		// Bob's null age drops him, leaving IDs 1, 3 and 4.
		NDataSet withAge = persons.subset("AGE is not null");
		assertEquals(List.of(1L, 3L, 4L), withAge.values("ID"));
		List<NDataSet> byAge = withAge.groupBy("AGE");
		// Grouping by AGE gives the 34 group (Alice, Carol) and then Dan's 52 group. concat takes
		// the column by name or by 1-based index, and index 2 is NAME.
		assertEquals(List.of("Alice,Carol", "Dan"), List.of(byAge.get(0).concat("NAME", ','), byAge.get(1).concat(2, ',')));
		// Bob's null is not among the distinct ages.
		assertEquals(Set.of(34, 52), persons.distinctValues("AGE"));
		assertEquals(List.of("ALICE", "BOB", "CAROL", "DAN"), persons.Map(row -> ((String) row.$("NAME")).toUpperCase()));
		assertEquals("Alice", persons.firstRowCell("NAME"));
		// Cell indexes are 1-based, so column 1 is ID.
		assertEquals(1L, persons.firstRow().$(1));
		// On an empty subset firstRowCell returns null instead of throwing.
		assertNull(persons.subset("NAME = 'Zed'").firstRowCell(1));
	}

	@Test
	void dataSetFilterStringsFollowTheColumnTypes() throws Exception {
		NDataSet persons = persons();
		assertEquals(List.of(2L), persons.subset("AGE IS NULL").values("ID"));
		assertEquals(List.of(1L, 3L), persons.subset("AGE = 34").values("ID"));
		// != 34 matches Bob's null age as well as Dan's 52, so IDs 2 and 4 come back.
		assertEquals(List.of(2L, 4L), persons.subset("AGE != 34").values("ID"));
		assertEquals(List.of(2L), persons.subset("NAME='Bob'").values("ID"));
		// Refused: a quoted number for an INT column, an unquoted name, a trailing token, "= null"
		// instead of "is null", the < operator and a non-number.
		for (String filter : List.of("AGE = '34'", "NAME = Bob", "AGE is null 3", "AGE = null", "AGE < 40", "AGE = x")) {
			assertThrows(IllegalArgumentException.class, () -> persons.subset(filter), filter);
		}
		// An unknown column raises NoSuchColumnException, not IllegalArgumentException.
		assertThrows(NoSuchColumnException.class, () -> persons.subset("SALARY = 3"));
	}

	@Test
	void entityRowFilterStringsFollowLinksAndColumnTypes() throws Exception {
		// Each array is one joined row, Person(1, Alice, 34) then Address(ID, PERSON_ID, CITY);
		// Alice appears twice, with Pune and with a null city.
		EntityDO alice = new EntityDOImpl(Fixture.meta().createEntityDefn(EntityTest.PERSON_ADDRESSES), List.of(
				new Object[] {1L, "Alice", 34, 1L, 1L, "Pune"}, new Object[] {1L, "Alice", 34, 2L, 1L, null}));
		assertEquals(List.of(2L), alice.rows("Address").subset("CITY is null").values("ID"));
		assertEquals(List.of(1L, 2L), alice.rows("Address").subset("PERSON_ID = 1").values("ID"));
		// A name qualified by the other table follows the foreign-key link. Address rows are kept
		// by their parent's NAME, and Person rows by a child's CITY, where Goa matches none.
		assertEquals(2, alice.rows("Address").subset("Person.NAME = 'Alice'").size());
		assertEquals(1, alice.rows("Person").subset("Address.CITY = 'Pune'").size());
		assertEquals(0, alice.rows("Person").subset("Address.CITY = 'Goa'").size());
		// Besides the type and quoting errors, Pair.A is refused because Pair is not a table of
		// this entity.
		for (String filter : List.of("CITY = Pune", "PERSON_ID = '1'", "PERSON_ID = x", "CITY < 'x'", "Pair.A = 1", "CITY = null")) {
			assertThrows(IllegalArgumentException.class, () -> alice.rows("Address").subset(filter), filter);
		}
	}
}
