/*
 * Checks DataSourceFilter.$, which rewrites a filter string with each literal replaced by '?' and
 * returns the literals as parameters typed by their columns. It also checks which filter shapes
 * raise IllegalArgumentException and which raise UnsupportedOperationException.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.dao.DataSourceFilter;
import com.adventnet.mickey3.np.meta.Meta;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** DataSourceFilter turns a filter's literals into parameters typed by their columns. */
class DataSourceFilterTest {
	private final Meta meta = Fixture.meta();
	/**
	 * Column names in the filters below are resolved against Person alone.
	 */
	private final DataSourceFilter.NColumnProvider person = new DataSourceFilter.NTableColumnProvider(meta.tableStore().$("Person"));

	@Test
	void filterLiteralsBecomeTypedParameters() throws Exception {
		// The operators come back upper-cased; 'Al' binds as a String, and 30 and 3 as Integer
		// because AGE is INT.
		DataSourceFilter filter = DataSourceFilter.$("NAME = 'Al' and (AGE > 30 or AGE <= 3)", person);
		assertEquals("NAME = ? AND (AGE > ? OR AGE <= ?)", filter.filterStr());
		assertEquals(List.of("Al", 30, 3), List.of(filter.params()));
		// A null filter string gives a null filterStr().
		assertNull(DataSourceFilter.$(null, person).filterStr());

		// With the entity's provider, Address.ID (BIGINT) binds as 7L and the unqualified AGE,
		// found in Person, as Integer 3.
		DataSourceFilter entityFilter = DataSourceFilter.$("Address.ID = 7 and AGE != 3",
				new DataSourceFilter.EntityDefnColumnProvider(meta.createEntityDefn(EntityTest.PERSON_ADDRESSES)));
		assertEquals("Address.ID = ? AND AGE != ?", entityFilter.filterStr());
		assertEquals(List.of(7L, 3), List.of(entityFilter.params()));
	}

	@Test
	void filtersOutsideTheRulesAreRefused() {
		// These are refused: an unknown column, a dangling "or", a quoted value for INT and a
		// literal on the left side.
		for (String filter : List.of("SALARY = 3", "NAME = 'a' or", "AGE = 'x'", "3 = AGE")) {
			assertThrows(IllegalArgumentException.class, () -> DataSourceFilter.$(filter, person), filter);
		}
		// Functions, BETWEEN and subqueries are rejected as unsupported rather than as bad input.
		for (String filter : List.of("upper(NAME) = 'A'", "NAME = upper('a')", "AGE between 1 and 2",
				"ID in (select PERSON_ID from Address)")) {
			assertThrows(UnsupportedOperationException.class, () -> DataSourceFilter.$(filter, person), filter);
		}
		// ID exists in both Person and Address, and the unqualified name is refused for the
		// entity.
		assertThrows(IllegalArgumentException.class, () -> DataSourceFilter.$("ID = 1",
				new DataSourceFilter.EntityDefnColumnProvider(meta.createEntityDefn(EntityTest.PERSON_ADDRESSES))));
	}
}
