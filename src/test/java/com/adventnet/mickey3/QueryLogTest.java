/*
 * Captures what the library writes to two java.util.logging loggers, formatted by MyFormatter, and
 * checks the lines. A statement gives one line as catalog|sql|params, and a failed statement gives
 * a line with a number before the SQL. The handler is attached after the fixture and the entity
 * definition are set up, so only the test's own statements reach the list. It is detached in
 * finally, so the loggers do not keep it for later tests.
 */
package com.adventnet.mickey3;

import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.util.MyFormatter;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 9: each statement goes to the query log as db|sql|params, failures to the error log. */
class QueryLogTest {

	@Test
	void statementsGoToTheQueryLog() throws Exception {
		List<String> lines = new ArrayList<String>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				lines.add(getFormatter().format(record));
			}

			public void flush() {
			}

			public void close() {
			}
		};
		handler.setFormatter(new MyFormatter());
		Logger all = Logger.getLogger("com.adventnet.mickey3.querylog.all");
		Logger err = Logger.getLogger("com.adventnet.mickey3.querylog.err");
		Fixture f = new Fixture();
		f.meta.loadEntityDefnObject("pa", EntityTest.PERSON_ADDRESSES);
		all.addHandler(handler);
		err.addHandler(handler);
		String db;
		try (Connection conn = f.dataSource.getConnection()) {
			// The expected lines begin with the connection's catalog, which is read here rather
			// than fixed, so the test holds for whatever database the data source points at.
			db = conn.getCatalog();
		}
		try {
			f.np.insertRow("Person", null, "Alice", 34);
			// the error log follows its own level, not the query log's
			all.setLevel(Level.WARNING);
			// With the query log raised to WARNING, only the error line of this insert is
			// expected. The insert fails because it puts a null into Pair's two-column key.
			assertThrows(NPersistenceException.class, () -> f.dp.executeUpdate("insert into Pair values (?, ?, ?)", 1, null, "x"));
			// A null level makes the logger take its parent's level again, so the statements that
			// follow are logged once more.
			all.setLevel(null);
			assertEquals(List.of(db + "|INSERT INTO Person (ID, NAME, AGE) VALUES (?, ?, ?)|[1, Alice, 34]\n",
					db + "|1048|insert into Pair values (?, ?, ?)|[1, null, x]\n"), lines);
			EntityDO alice = f.np.fetchEntityDO("pa", 1L);
			alice.addRow("Address", null, 1L, "Pune");
			lines.clear();
			f.np.saveEntityDO(alice);
		} finally {
			all.setLevel(null);
			all.removeHandler(handler);
			err.removeHandler(handler);
		}
		// The save is framed by two marker lines around its insert. The entity fetch ran before
		// lines.clear(), so its select is not expected.
		assertEquals(List.of("=============>\n", db + "|INSERT INTO Address (ID, PERSON_ID, CITY) VALUES (?, ?, ?)|[1, 1, Pune]\n",
				"<=============\n"), lines);
	}
}
