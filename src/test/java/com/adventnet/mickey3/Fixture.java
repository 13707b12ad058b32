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
import com.adventnet.mickey3.np.meta.db.internal.NTableStoreImpl;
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
 * The library joined as a caller joins it, over three tables made anew: Person (generated BIGINT
 * key), Address (generated key, foreign key to Person) and Pair (two-column key). A listener of
 * Person and Address writes the kind and key of each row it hears into events.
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
		sql("DROP TABLE IF EXISTS Address", "DROP TABLE IF EXISTS Person", "DROP TABLE IF EXISTS Pair",
				"CREATE TABLE Person (ID BIGINT PRIMARY KEY, NAME VARCHAR(50) NOT NULL, AGE INT)",
				"CREATE TABLE Address (ID BIGINT PRIMARY KEY, PERSON_ID BIGINT NOT NULL, CITY VARCHAR(50),"
						+ " FOREIGN KEY (PERSON_ID) REFERENCES Person (ID) ON DELETE CASCADE)",
				"CREATE TABLE Pair (A INT, B INT, LABEL VARCHAR(20), PRIMARY KEY (A, B))");
		publisher.register(new AbstractDataChangeListener("Person", "Address") {
			public void rowAdded(NRow row) {
				events.add("added " + row.PKValue());
			}

			public void rowDeleted(NRow row) {
				events.add("deleted " + row.PKValue());
			}

			public void rowUpdated(DBRow row) {
				events.add("updated " + row.PKValue());
			}
		});
		cp = new CPNotificationSupport(new CorePersistenceImpl(new JDBCUtil(dataSource), meta), publisher);
		np = new NPersistenceImpl(cp);
		dp = new DynaPersistenceImpl(cp);
	}

	/** The metadata of the three tables, in a Meta that needs no database. */
	public static Meta meta() {
		NTableStore tables = new NTableStoreImpl();
		tables.add(new NTableImpl("Person", List.of(
				new NColumnImpl("ID", Types.BIGINT, "BIGINT", null, false, true, "Person.ID"),
				new NColumnImpl("NAME", Types.VARCHAR, "VARCHAR", null, false, false, null),
				new NColumnImpl("AGE", Types.INTEGER, "INTEGER", null, true, false, null)), List.of()));
		tables.add(new NTableImpl("Address", List.of(
				new NColumnImpl("ID", Types.BIGINT, "BIGINT", null, false, true, "Address.ID"),
				new NColumnImpl("PERSON_ID", Types.BIGINT, "BIGINT", null, false, false, null),
				new NColumnImpl("CITY", Types.VARCHAR, "VARCHAR", "none", true, false, null)),
				List.of(new FKDefnImpl("Person", List.of("ID"), "Address", List.of("PERSON_ID")))));
		tables.add(new NTableImpl("Pair", List.of(
				new NColumnImpl("A", Types.INTEGER, "INTEGER", null, false, true, null),
				new NColumnImpl("B", Types.INTEGER, "INTEGER", null, false, true, null),
				new NColumnImpl("LABEL", Types.VARCHAR, "VARCHAR", null, true, false, null)), List.of()));
		return new Meta(new SqlObjectFactoryImpl(), new NSqlGenerator(), null, tables, new SqlObjStore(),
				new EntityDefnStore(), new SeqGenStore());
	}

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
		String sql = "INSERT INTO " + table + " VALUES (" + "?, ".repeat(columns - 1) + "?)";
		try (Connection conn = dataSource.getConnection(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i % columns + 1, values[i]);
				if (i % columns == columns - 1) {
					stmt.executeUpdate();
				}
			}
		}
	}
}
