/*
 * Checks the SqlObjects that Meta.createSqlObject builds from SQL text, using Fixture.meta() with
 * no database. The tests cover each statement's user parameter count, kind, tables, select-list
 * column indexes, insert rows and set items. They also cover the select query an update or delete
 * derives for its affected rows, and the statements that are refused. The last test calls
 * SqlProcessor directly on a statement parsed by SwisSQLAPI to see the key-range guard added to
 * the leading table and how those parameters are counted.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.mickey3.np.query.dml.internal.DeleteSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.UpdateSqlObject;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** SqlObjects from the factory: their kinds, tables, columns and parameter counts, and scoping. */
class SqlProcessorTest {
	/**
	 * Built from table metadata alone, and no test here opens a connection.
	 */
	private final Meta meta = Fixture.meta();

	@Test
	void parametersAreCountedInEveryClause() throws Exception {
		// Each statement maps to the number of placeholders a caller supplies, counted across
		// select lists, subqueries, join conditions, having, limit and value rows. Quoted literals
		// such as 'a' add nothing.
		Map<String, Integer> counts = Map.of(
				"select * from Person where ID = ? and NAME in (?, ?) and (AGE between ? and ? or AGE is null) limit ?", 6,
				"select NAME, (select count(*) from Address a where a.PERSON_ID = p.ID and a.CITY like ?) n from Person p"
						+ " where p.ID in (select PERSON_ID from Address where CITY = ?)", 2,
				"select p.NAME from Person p join Address a on a.PERSON_ID = p.ID and a.CITY = ? group by p.NAME"
						+ " having count(*) > ? order by p.NAME limit ?, ?", 4,
				"select NAME from Person where AGE > ? union select CITY from Address where ID = ?", 2,
				"update Person set NAME = ?, AGE = 3 where ID = ? order by ID limit 1", 2,
				"delete from `Person` where NAME = 'a' and ID = ?", 1,
				"insert into Person values (?, ?, 5), (?, 'b', 6)", 3);
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			// The SQL text is the failure message, so a wrong count names its statement.
			assertEquals(entry.getValue(), meta.createSqlObject(entry.getKey()).paramsInfo().userParamsCount(), entry.getKey());
		}
	}

	@Test
	void sqlObjectsNameTheirKindTablesAndColumns() throws Exception {
		SelectSql select = (SelectSql) meta.createSqlObject(
				"select p.ID, NAME as N, count(*) from `Person` p left join Address a on p.ID = a.PERSON_ID group by p.ID, NAME");
		assertEquals(SqlObject.TYPE.SELECT, select.type());
		// Tables are listed in the order they appear, with backquotes removed.
		assertEquals(List.of("Person", "Address"), select.tableNames());
		// A column is found by its bare or qualified name or by its alias, so ID and p.ID both
		// give 1, and count(*) is found by its own text.
		assertEquals(List.of(1, 1, 2, 3), List.of(select.getColumnIndex("ID"), select.getColumnIndex("p.ID"),
				select.getColumnIndex("N"), select.getColumnIndex("count(*)")));
		// NAME is not found, because it is known only by its alias N.
		assertThrows(NoSuchColumnException.class, () -> select.getColumnIndex("NAME"));
		SelectSql star = (SelectSql) meta.createSqlObject("select * from Person p, Address a");
		// The star over two tables expands to Person's three columns and then Address's three, so
		// a.ID is 4 and CITY is 6. Bare ID names two columns and fails.
		assertEquals(List.of(4, 6), List.of(star.getColumnIndex("a.ID"), star.getColumnIndex("CITY")));
		assertThrows(NoSuchColumnException.class, () -> star.getColumnIndex("ID"));
		// Selecting ID and a.ID together is refused, and so is a subquery in the select list.
		assertThrows(UnsupportedOperationException.class, () -> meta.createSqlObject("select ID, a.ID from Person p, Address a"));
		assertThrows(NMetaException.class, () -> meta.createSqlObject("select (select 1 from Address) from Person"));

		InsertSqlObject insert = (InsertSqlObject) meta.createSqlObject("insert into Person values (1, ?, 'x'), (2, ?, 'y')");
		assertEquals(List.of("Person"), insert.tableNames());
		// Each VALUES row is kept as its text tokens, with quotes dropped and ? left in place.
		assertArrayEquals(new String[] {"2", "?", "y"}, insert.rowValuesList().get(1));

		UpdateSqlObject update = (UpdateSqlObject) meta.createSqlObject("update Person set NAME = ?, AGE = 3 where ID = ? order by ID limit 1");
		assertEquals(List.of("NAME", "?", "AGE", "3"), List.of(update.setClause().setItems().get(0).columnName(),
				update.setClause().setItems().get(0).columnVal(), update.setClause().setItems().get(1).columnName(),
				update.setClause().setItems().get(1).columnVal()));
		// The derived select keeps the update's WHERE, ORDER BY and LIMIT, so it reads the rows
		// the update would touch.
		assertEquals("Select * from Person WHERE ID = ? ORDER BY ID LIMIT 1", update.affectedRowsQuery().sqlString());
		DeleteSqlObject delete = (DeleteSqlObject) meta.createSqlObject(
				"delete from Person where NAME = 'a' and ID in (?, ?) limit 2");
		assertEquals("Select * from Person WHERE NAME = 'a' AND ID in ( ? , ? ) LIMIT 2", delete.affectedRowsQuery().sqlString());
		// The derived select keeps both placeholders of the IN list.
		assertEquals(2, delete.affectedRowsQuery().paramsInfo().userParamsCount());
		DeleteSqlObject subQuery = (DeleteSqlObject) meta.createSqlObject(
				"delete from Person where ID in (select PERSON_ID from Address where CITY = ?)");
		// A delete with a subquery in its WHERE cannot derive such a query, and neither can the
		// update over a join below.
		assertThrows(UnsupportedOperationException.class, subQuery::affectedRowsQuery);

		UpdateSqlObject joined = (UpdateSqlObject) meta.createSqlObject(
				"update Person p join Address a on p.ID = a.PERSON_ID set p.NAME = ? where a.CITY = ?");
		assertEquals(List.of("Person", "Address"), joined.tableNames());
		assertThrows(UnsupportedOperationException.class, joined::affectedRowsQuery);
		// Non-DML text, a misspelled keyword and an unknown table all fail when the object is
		// built.
		for (String sql : List.of("create table X (A int)", "selec * from Person", "select * from Unknown")) {
			assertThrows(NMetaException.class, () -> meta.createSqlObject(sql), sql);
		}
	}

	@Test
	void scopingGuardsTheLeadingTableWithFourParameters() throws Exception {
		SelectQueryStatement sqs = (SelectQueryStatement) new SwisSQLAPI("select * from Person p where NAME = ? or AGE = ?").parse();
		SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(meta.tableStore());
		SqlProcessor.processSelectQueryStmt(sqs, visitor, true, true);
		// With both flags on, the user WHERE is bracketed and ANDed with two key ranges on the
		// alias p. These ranges add four parameters, giving six in all, two of which come from the
		// user.
		assertEquals("(NAME = ? OR AGE = ?) AND ((p.ID >= ? AND p.ID <= ?) OR (p.ID >= ? AND p.ID <= ?))",
				sqs.getWhereExpression().toString());
		assertEquals(List.of(6, 2, List.of(3)), List.of(visitor.paramsInfo().paramsCount(),
				visitor.paramsInfo().userParamsCount(), visitor.paramsInfo().systemIndices()));

		SelectQueryStatement pairs = (SelectQueryStatement) new SwisSQLAPI("select * from Pair where A = ?").parse();
		SqlProcessor.processSelectQueryStmt(pairs, new SqlProcessor.Visitor(meta.tableStore()), true, true);
		// Pair's key has two columns, and its WHERE is left exactly as written.
		assertEquals("A = ?", pairs.getWhereExpression().toString());
		SelectQueryStatement rightJoin = (SelectQueryStatement) new SwisSQLAPI(
				"select * from Person p right join Address a on p.ID = a.PERSON_ID").parse();
		// A right join is refused even with the first flag off.
		assertThrows(UnsupportedOperationException.class,
				() -> SqlProcessor.processSelectQueryStmt(rightJoin, new SqlProcessor.Visitor(meta.tableStore()), false, true));
	}
}
