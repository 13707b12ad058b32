package com.adventnet.mickey3;

import com.adventnet.mickey3.example.Example;
import com.adventnet.mickey3.np.AbstractDataChangeListener;
import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.DataChangePublisher;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DynamicPersistence;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.internal.CPNotificationSupport;
import com.adventnet.mickey3.np.dao.internal.CorePersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.DynaPersistenceImpl;
import com.adventnet.mickey3.np.dao.internal.NPersistenceImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.meta.db.internal.FKDefnImpl;
import com.adventnet.mickey3.np.meta.db.internal.NColumnImpl;
import com.adventnet.mickey3.np.meta.db.internal.NTableImpl;
import com.adventnet.mickey3.np.query.SqlObjStore;
import com.adventnet.mickey3.np.query.internal.SqlObjectFactoryImpl;
import com.adventnet.mickey3.np.seqgen.SeqGenStore;
import com.adventnet.mickey3.np.sqlgen.NSqlGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * The library joined as a caller joins it, over three tables made anew: the example's Person
 * (generated BIGINT key) and Address (generated key, foreign key to Person), and Pair (two-column
 * key; a child of Address in the metadata alone). A listener of Person and Address writes the kind
 * of each row it hears into events, with the row (old->new values for an update) or, for a delete,
 * its key.
 */
public class Fixture {
	public final Meta meta = meta();
	public final DataChangePublisher publisher = new DataChangePublisher();
	public final List<String> events = new ArrayList<String>();
	public final DataSource dataSource;
	public final CorePersistence cp;
	public final NPersistence np;
	public final DynamicPersistence dp;

	public Fixture() throws SQLException {
		dataSource = Example.dataSource();
		// Example.createTables makes Person and Address anew. Pair is dropped first so that it too
		// starts empty in every Fixture.
		Example.createTables(dataSource);
		sql("DROP TABLE IF EXISTS Pair", "CREATE TABLE Pair (A INT, B INT, LABEL VARCHAR(20), PRIMARY KEY (A, B))");
		// This recorder hears only Person and Address, so changes to Pair never reach events.
		publisher.register(new Recorder(events, "Person", "Address"));
		// np and dp are both built on this one cp, so a change made through either reaches the
		// publisher and lands in the same events list.
		cp = new CPNotificationSupport(new CorePersistenceImpl(new JDBCUtil(dataSource), meta), publisher);
		np = new NPersistenceImpl(cp);
		dp = new DynaPersistenceImpl(cp);
	}

	/** A listener that writes the kind of each row it hears, with the row or, for a delete, its key. */
	public static class Recorder extends AbstractDataChangeListener {
		/**
		 * This is the caller's list, written in place, so the test can read and clear it.
		 */
		private final List<String> events;

		public Recorder(List<String> events, String... tableNames) {
			super(tableNames);
			this.events = events;
		}

		public void rowAdded(NRow row) {
			events.add("added " + row);
		}

		public void rowDeleted(NRow row) {
			events.add("deleted " + row.PKValue());
		}

		public void rowUpdated(DBRow row) {
			events.add("updated " + row);
		}
	}

	/** The metadata of the three tables, in a Meta that needs no database. */
	public static Meta meta() {
		NTableStore tables = Example.tables();
		// The Address foreign key exists only here. The CREATE TABLE for Pair declares none, so
		// the database never checks it.
		tables.add(new NTableImpl("Pair", List.of(
				new NColumnImpl("A", Types.INTEGER, "INTEGER", null, false, true, null),
				new NColumnImpl("B", Types.INTEGER, "INTEGER", null, false, true, null),
				new NColumnImpl("LABEL", Types.VARCHAR, "VARCHAR", null, true, false, null)),
				List.of(new FKDefnImpl("Address", List.of("ID"), "Pair", List.of("A")))));
		return new Meta(new SqlObjectFactoryImpl(), new NSqlGenerator(), null, tables, new SqlObjStore(),
				new EntityDefnStore(), new SeqGenStore());
	}

	/**
	 * All statements run in order on one connection and statement. The first failure stops the
	 * rest.
	 */
	public void sql(String... statements) throws SQLException {
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement()) {
			for (String statement : statements) {
				stmt.execute(statement);
			}
		}
	}

	/** The rows of a query, read with plain JDBC, each as the string of its values. */
	public List<String> rows(String query) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = dataSource.getConnection(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query)) {
			while (rs.next()) {
				List<Object> values = new ArrayList<Object>();
				// JDBC columns are numbered from 1.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					values.add(rs.getObject(i));
				}
				rows.add(values.toString());
			}
		}
		return rows;
	}

	/** Inserts rows of the given number of columns with plain JDBC, the values of one row after another. */
	public void insert(String table, int columns, Object... values) throws SQLException {
		// With columns 3 this gives "?, ?, ?". With columns 0 the repeat count is -1, and
		// String.repeat throws IllegalArgumentException.
		String sql = "INSERT INTO " + table + " VALUES (" + "?, ".repeat(columns - 1) + "?)";
		try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// Value i fills parameter i % columns + 1, and the row runs once its last column
				// is set. With columns 3 and seven values, two rows are written and the seventh
				// value never runs.
				stmt.setObject(i % columns + 1, values[i]);
				if (i % columns == columns - 1) {
					stmt.executeUpdate();
				}
			}
		}
	}
}
