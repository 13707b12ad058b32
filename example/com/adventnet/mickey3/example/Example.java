/*
 * Runs the library end to end against a live database. It routes the query log to standard output,
 * recreates the Person and Address tables over JDBC and describes the same tables as metadata. It
 * then builds a Meta and a layered persistence object with a change listener, and runs row calls,
 * a stored select and an entity fetch and save. The steps must run in this order. The tables must
 * exist before any persistence call. A stored select or entity definition must be loaded into Meta
 * before it is fetched by name.
 */
package com.adventnet.mickey3.example;

import com.adventnet.mickey3.np.AbstractDataChangeListener;
import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.DataChangePublisher;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.internal.CPNotificationSupport;
import com.adventnet.mickey3.np.dao.internal.CorePersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.NPersistenceImpl;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.meta.db.internal.FKDefnImpl;
import com.adventnet.mickey3.np.meta.db.internal.NColumnImpl;
import com.adventnet.mickey3.np.meta.db.internal.NTableImpl;
import com.adventnet.mickey3.np.meta.db.internal.NTableStoreImpl;
import com.adventnet.mickey3.np.query.SqlObjStore;
import com.adventnet.mickey3.np.query.internal.SqlObjectFactoryImpl;
import com.adventnet.mickey3.np.seqgen.SeqGenStore;
import com.adventnet.mickey3.np.sqlgen.NSqlGenerator;
import com.adventnet.mickey3.util.MyFormatter;
import org.mariadb.jdbc.MariaDbDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.sql.DataSource;

/**
 * The library's start: joins the parts as a caller does, then shows the common calls on two small
 * tables of the local MariaDB (a person and the addresses that refer to it).
 */
public class Example {

	/**
	 * The database from the settings mickey3.jdbc.url, .user and .password (system properties), or
	 * MICKEY3_JDBC_URL, _USER and _PASSWORD (environment), which default to the local database that
	 * scripts/mariadb.sh creates.
	 */
	public static DataSource dataSource() throws SQLException {
		// setting() picks the value: a system property wins over the environment variable, and the
		// default applies only when neither is set.
		MariaDbDataSource dataSource = new MariaDbDataSource(setting("url", "jdbc:mariadb://localhost:3306/mickey3"));
		dataSource.setUser(setting("user", "mickey3"));
		dataSource.setPassword(setting("password", "mickey3"));
		return dataSource;
	}

	/** (Re)creates the two tables: Person, whose BIGINT key is generated, and Address, which refers to it. */
	public static void createTables(DataSource dataSource) throws SQLException {
		// try-with-resources closes the statement, then the connection, even when a DDL statement
		// throws.
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			// Address is dropped first because its foreign key refers to Person; dropping Person
			// while Address still exists would be refused.
			stmt.execute("DROP TABLE IF EXISTS Address");
			stmt.execute("DROP TABLE IF EXISTS Person");
			// ID has no AUTO_INCREMENT, so every insert must supply the key; tables() names a
			// generator for it.
			stmt.execute("CREATE TABLE Person (ID BIGINT PRIMARY KEY, NAME VARCHAR(50) NOT NULL, AGE INT)");
			// ON DELETE CASCADE makes the database itself remove a person's addresses when the
			// person row is deleted.
			stmt.execute("CREATE TABLE Address (ID BIGINT PRIMARY KEY, PERSON_ID BIGINT NOT NULL, CITY VARCHAR(50),"
					+ " FOREIGN KEY (PERSON_ID) REFERENCES Person (ID) ON DELETE CASCADE)");
		}
	}

	/** The metadata of the two tables, as the caller describes them. */
	public static NTableStore tables() {
		// The arguments are name, java.sql.Types code, type string, default, nullable, key and
		// generator name. The list order fixes each column's 1-based index and the column order of
		// generated SQL, so insertRow values go ID, NAME, AGE.
		NTableStore tables = new NTableStoreImpl();
		tables.add(new NTableImpl("Person", List.of(
				new NColumnImpl("ID", Types.BIGINT, "BIGINT", null, false, true, "Person.ID"),
				new NColumnImpl("NAME", Types.VARCHAR, "VARCHAR", null, false, false, null),
				new NColumnImpl("AGE", Types.INTEGER, "INTEGER", null, true, false, null)), List.of()));
		// FKDefnImpl takes the parent side first: Person.ID is referred to by Address.PERSON_ID,
		// which makes PERSON_ID a child column.
		tables.add(new NTableImpl("Address", List.of(
				new NColumnImpl("ID", Types.BIGINT, "BIGINT", null, false, true, "Address.ID"),
				new NColumnImpl("PERSON_ID", Types.BIGINT, "BIGINT", null, false, false, null),
				new NColumnImpl("CITY", Types.VARCHAR, "VARCHAR", "none", true, false, null)),
				List.of(new FKDefnImpl("Person", List.of("ID"), "Address", List.of("PERSON_ID")))));
		return tables;
	}

	/**
	 * For example, name "url" reads property mickey3.jdbc.url, then environment variable
	 * MICKEY3_JDBC_URL, then the default.
	 */
	private static String setting(String name, String defaultValue) {
		String env = System.getenv("MICKEY3_JDBC_" + name.toUpperCase());
		return System.getProperty("mickey3.jdbc." + name, env != null ? env : defaultValue);
	}

	public static void main(String[] args) throws Exception {
		// Without setUseParentHandlers(false), each query record would also reach the root
		// logger's handlers and print twice.
		Logger queryLog = Logger.getLogger("com.adventnet.mickey3.querylog.all");
		queryLog.setUseParentHandlers(false);
		queryLog.addHandler(new StreamHandler(System.out, new MyFormatter()) {
			@Override
			public synchronized void publish(LogRecord record) {
				// StreamHandler buffers its output; flushing after every record keeps the query
				// lines in step with the System.out lines printed between calls.
				super.publish(record);
				flush();
			}
		});

		DataSource dataSource = dataSource();
		createTables(dataSource);
		NTableStore tables = tables();
		// One table store serves the whole Meta; SqlObjectFactoryImpl reads it back through
		// meta.tableStore() when it builds statements.
		Meta meta = new Meta(new SqlObjectFactoryImpl(), new NSqlGenerator(), null, tables, new SqlObjStore(),
				new EntityDefnStore(), new SeqGenStore());

		DataChangePublisher publisher = new DataChangePublisher();
		// The listener subscribes to both tables and prints every added, deleted or updated row
		// the publisher passes on.
		publisher.register(new AbstractDataChangeListener("Person", "Address") {
			public void rowAdded(NRow row) {
				System.out.println("  listener: added " + row);
			}

			public void rowDeleted(NRow row) {
				System.out.println("  listener: deleted " + row);
			}

			public void rowUpdated(DBRow row) {
				System.out.println("  listener: updated " + row);
			}
		});
		// The layers nest, each wrapping the one inside it. Changes reach the listener above
		// through the publisher given to CPNotificationSupport.
		NPersistence np = new NPersistenceImpl(
				new CPNotificationSupport(new CorePersistenceImpl(new JDBCUtil(dataSource), meta), publisher));

		System.out.println("\n== Rows by table");
		// A null ID leaves the key to the generator. With a fresh generator counting from 1,
		// Alice, Bob and Carol get keys 1, 2 and 3, and the fetch and delete below rely on those
		// keys.
		np.insertRow("Person", null, "Alice", 34);
		np.insertRow("Person", null, "Bob", 28);
		np.insertRow("Person", null, "Carol", 41);
		DBRow bob = np.fetchRow("Person", 2L);
		System.out.println("fetched: " + bob);
		// set marks AGE as changed, so the update writes Bob's new age under key 2.
		bob.set("AGE", 29);
		np.updateRow(bob);
		np.deleteRow("Person", 3L);
		// After the edits, Bob is 29 and Carol is deleted, so only Alice (34) passes AGE > 30.
		System.out.println("persons older than 30: " + np.fetchRows("Person", "AGE > 30"));

		System.out.println("\n== Stored select");
		meta.loadSqlObject("personsFromAge", "select ID, NAME, AGE from Person where AGE >= ? order by ID");
		// The 18 binds to the stored select's single '?', which selects Alice and Bob ordered by
		// ID.
		NDataSet persons = np.fetchDataSet("personsFromAge", 18);
		System.out.println("data set:" + persons);
		// subset filters the fetched rows in memory; a VARCHAR value must be quoted in the filter.
		System.out.println("subset NAME = 'Bob':" + persons.subset("NAME = 'Bob'"));

		System.out.println("\n== Entity");
		meta.loadEntityDefnObject("personWithAddresses",
				"select * from Person left join Address on Person.ID = Address.PERSON_ID");
		// Person is the entity's main table, so 1L is Alice's key. The left join also brings her
		// address rows, which at this point are none.
		EntityDO alice = np.fetchEntityDO("personWithAddresses", 1L);
		// The null ID is generated, 1L is PERSON_ID linking the row to Alice, and saving inserts
		// it before the second fetch shows it.
		alice.addRow("Address", null, 1L, "Chennai");
		np.saveEntityDO(alice);
		System.out.println("saved and fetched again:" + np.fetchEntityDO("personWithAddresses", 1L));
	}
}
