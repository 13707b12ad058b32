/*
 * Exercises SqlParts and QueryStringUtil with no database. The tests split a statement at its
 * outer WHERE and splice new criteria into it, turn text literals into Java objects of a JDBC
 * type, and build primary-key filters and AND/OR joins of criteria. Table metadata comes from
 * Fixture.meta(), which needs no connection.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlParts;
import org.junit.jupiter.api.Test;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** SqlParts, which splices criteria into SQL text, and QueryStringUtil, which builds and reads its pieces. */
class QueryTextTest {

	@Test
	void sqlPartsSplitAtTheOuterWhere() {
		// The where inside the subquery stays in the prefix, and the outer Where splits the text
		// even though it is written in mixed case. The postfix starts at order by.
		SqlParts parts = new SqlParts("select * from (select * from U where Y = 2) t Where A = 1 order by A limit 3");
		assertEquals(Arrays.asList("select * from (select * from U where Y = 2) t ", "A = 1 ", "order by A limit 3"),
				Arrays.asList(parts.prefix(), parts.whereClause(), parts.postfix()));
		// The new criterion comes first, and each part, the old clause included, is wrapped in
		// brackets and joined by AND, so an OR inside either part cannot spread to the other.
		assertEquals("select * from (select * from U where Y = 2) t  WHERE (X = ?) AND (A = 1 )  order by A limit 3",
				parts.insertWherePart("X = ?"));
		SqlParts noWhere = new SqlParts("select * from T group by A");
		assertNull(noWhere.whereClause());
		assertEquals("select * from T  WHERE (X = ?) AND (Y = ?)  group by A", noWhere.insertWherePart("X = ?", "Y = ?"));
		// With a null criterion the text comes back unchanged, with no WHERE added.
		assertEquals("select * from T", new SqlParts("select * from T").insertWherePart(null));
	}

	@Test
	void textValuesBecomeObjectsOfTheColumnType() {
		// Quotes and surrounding spaces are stripped from the text. Booleans become integers, with
		// TRUE giving 1 and yes giving 0.
		assertEquals(Arrays.asList(5, 5L, 1.5d, "a b", 1, 0, Date.valueOf("2024-01-02"), Timestamp.valueOf("2024-01-02 03:04:05")),
				Arrays.asList(QueryStringUtil.toObject("5", Types.INTEGER), QueryStringUtil.toObject("5", Types.BIGINT),
						QueryStringUtil.toObject("1.5", Types.DOUBLE), QueryStringUtil.toObject(" 'a b' ", Types.VARCHAR),
						QueryStringUtil.toObject("TRUE", Types.BOOLEAN), QueryStringUtil.toObject("yes", Types.BOOLEAN),
						QueryStringUtil.toObject("'2024-01-02'", Types.DATE),
						QueryStringUtil.toObject("'2024-01-02 03:04:05'", Types.TIMESTAMP)));
		// A number that does not parse fails with NumberFormatException, while a type that is not
		// handled, such as CLOB, fails with IllegalArgumentException.
		assertThrows(NumberFormatException.class, () -> QueryStringUtil.toObject("x", Types.INTEGER));
		assertThrows(IllegalArgumentException.class, () -> QueryStringUtil.toObject("x", Types.CLOB));
	}

	@Test
	void criteriaAreBracedAndJoined() {
		// A two-column key becomes one bracketed term per column joined by AND. A single-column
		// key stays unbracketed and takes the given alias in place of the table name.
		assertEquals("(Pair.A=?) AND (Pair.B=?)", QueryStringUtil.PKFilter(Fixture.meta().tableStore().$("Pair")));
		assertEquals("p.ID=?", QueryStringUtil.PKFilter("p", Fixture.meta().tableStore().$("Person")));
		// Null and empty criteria are dropped before joining, and when none remain the result is
		// the empty string.
		assertEquals(List.of("(a) AND (b)", "(a) OR (b)", ""),
				List.of(QueryStringUtil.AND("a", null, "b"), QueryStringUtil.OR("", "a", "b"), QueryStringUtil.AND(null, "")));
	}
}
