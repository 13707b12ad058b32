/*
 * Runs stored SQL by id through NPersistence and raw SQL strings through DynamicPersistence
 * against fresh fixture tables. It checks update counts, batch effects, query results and the
 * calls that are rejected. FirstColumn is the ResultSetHandler that both tests pass to
 * executeQuery, and each test reads its values list after the call returns.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.dao.ResultSetHandler;
import org.junit.jupiter.api.Test;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/** Job 2, stored SQL by id, and job 3, the same calls with raw SQL. */
class SqlByIdTest {

	/**
	 * Appends column 1 of every row, in result order, to values. Nothing is ever cleared, so each
	 * query is given a new handler.
	 */
	static class FirstColumn implements ResultSetHandler {
		final List<Object> values = new ArrayList<Object>();

		public void handleResultSet(ResultSet rs) throws SQLException {
			while (rs.next()) {
				values.add(rs.getObject(1));
			}
		}
	}

	@Test
	void storedSqlById() throws Exception {
		Fixture f = new Fixture();
		f.meta.loadSqlObject("addPerson", "insert into Person values (?, ?, ?)");
		f.meta.loadSqlObject("setAge", "update Person set AGE = ? where NAME = ?");
		f.meta.loadSqlObject("fromAge", "select ID, NAME from Person where AGE >= ? order by ID");
		// Returns the number of rows changed, which is 1 for one inserted row.
		assertEquals(1, f.np.executeUpdate("addPerson", 1L, "Alice", 34));
		f.np.executeBatch("addPerson", List.of(new Object[] {2L, "Bob", 28}, new Object[] {3L, "Carol", 41}));
		assertEquals(1, f.np.executeUpdate("setAge", 29, "Bob"));
		// After Bob's age is set to 29, the ages 29, 34 and 41 all pass AGE >= 29, and the rows
		// come back ordered by ID.
		assertEquals(List.of("Alice", "Bob", "Carol"), f.np.fetchDataSet("fromAge", 29).values("NAME"));
		// With 30 as the bound, only keys 1 and 3 remain, and they are read through the handler as
		// longs.
		assertEquals(List.of(1L, 3L), f.np.executeQuery("fromAge", new FirstColumn(), 30).values);

		// Reloading under FromAge replaces the statement stored as fromAge, so ids match without
		// regard to case. The new query returns Bob, the only person under 30.
		f.meta.reloadSqlObject("FromAge", "select NAME from Person where AGE < ?");
		assertEquals(List.of("Bob"), f.np.fetchDataSet("fromAge", 30).values(1));
		// Rejected calls: too few parameters, a select run as an update, an empty batch, and
		// loading a second statement under an id that is already in use.
		assertThrows(IllegalArgumentException.class, () -> f.np.executeUpdate("setAge", 29));
		assertThrows(IllegalArgumentException.class, () -> f.np.executeUpdate("fromAge", 30));
		assertThrows(IllegalArgumentException.class, () -> f.np.executeBatch("addPerson", List.of()));
		assertThrows(IllegalArgumentException.class, () -> f.meta.loadSqlObject("addPerson", "delete from Person"));
		// The table holds the earlier values unchanged after the rejected calls.
		assertEquals(List.of("[1, Alice, 34]", "[2, Bob, 29]", "[3, Carol, 41]"), f.rows("select * from Person order by ID"));
		// Removing the statements tied to Person has to finish within five seconds, and it removes
		// the stored fromAge query as well.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> f.meta.sqlObjStore().removeAllRelatedElements(List.of("Person")));
		assertFalse(f.meta.sqlObjStore().contains("fromAge"));
	}

	@Test
	void rawSql() throws Exception {
		Fixture f = new Fixture();
		f.dp.executeUpdate("insert into Person (ID, NAME, AGE) values (?, ?, ?)", 1L, "Alice", 34);
		// Each batch entry fills the five parameters of a two-row insert, so two entries add keys
		// 2 to 5, and the second row of each entry gets AGE 50.
		f.dp.executeBatch("insert into `Person` values (?, ?, ?), (?, ?, 50)",
				List.of(new Object[] {2L, "Bob", 28, 3L, "Carol"}, new Object[] {4L, "Dan", 60, 5L, "Eve"}));
		// Rows 4 and 5 both get AGE 45, which leaves the ages 34, 28, 50, 45 and 45 for keys 1 to
		// 5.
		assertEquals(2, f.dp.executeUpdate("update Person set AGE = ? where ID in (?, ?)", 45, 4L, 5L));
		assertEquals(List.of("Alice", "Dan"),
				f.dp.fetchDataSet("select NAME from Person where AGE between ? and ? order by ID limit ?", 30, 45, 2).values(1));
		assertEquals(List.of("x"), f.dp.fetchDataSet("select ? from Person where ID = ?", "x", 1L).values(1));
		// Only Bob and Carol contain an o, so the count is 2.
		assertEquals(List.of(2L), f.dp.executeQuery("select count(*) from Person where NAME like ?", new FirstColumn(), "%o%").values);
		// Keys 3, 4 and 5 are over 40, and ordering by ID with limit 2 deletes 3 and 4.
		assertEquals(2, f.dp.executeUpdate("delete from Person where AGE > ? order by ID limit 2", 40));
		// Eve, at 45, is the only remaining person with no one older.
		assertEquals(List.of("Eve"),
				f.dp.fetchDataSet("select NAME from Person p where not exists (select 1 from Person q where q.AGE > p.AGE + ?)", 0).values(1));
		// Only Bob, at 28, is younger than Alice, so one row is deleted.
		assertEquals(1, f.dp.executeUpdate("delete from Person where exists (select 1 from Person q where q.AGE > Person.AGE and q.NAME = ?)", "Alice"));
		assertEquals(List.of("[1, Alice, 34]", "[5, Eve, 45]"), f.rows("select * from Person order by ID"));
		// A placeholder with no argument supplied is rejected.
		assertThrows(IllegalArgumentException.class, () -> f.dp.fetchDataSet("select * from Person where ID = ?"));
	}
}
