package com.adventnet.mickey3.np.sqlgen;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes the MySQL-dialect SQL of the row and entity calls. Every value is a '?' parameter: the set
 * values first, in the order their columns are written, then the key or filter values.
 */
public class NSqlGenerator {

	public String generateFetchRowSql(NTable table) {
		return generateFetchRowsSql(table, QueryStringUtil.PKFilter(table));
	}

	/**
	 * Selects the table's columns in NTable order; a null filter selects every row.
	 */
	public String generateFetchRowsSql(NTable table, String filter) {
		// For Person and filter "AGE > ?" this gives "SELECT ID, NAME, AGE FROM Person WHERE AGE >
		// ?".
		return "SELECT " + String.join(", ", columnNames(table)) + " FROM " + table.name() + where(filter);
	}

	public String generateInsertRowSql(NTable table) {
		// Every column is a parameter, including a generated key. The bound values must cover all
		// columnCount columns in column order. For Person: "INSERT INTO Person (ID, NAME, AGE)
		// VALUES (?, ?, ?)".
		return "INSERT INTO " + table.name() + " (" + String.join(", ", columnNames(table)) + ") VALUES ("
				+ String.join(", ", Collections.nCopies(table.columnCount(), "?")) + ")";
	}

	/**
	 * Sets the map's columns, in the map's iteration order, on the row with the given key.
	 */
	public String generateUpdateRowSql(NTable table, Map<String, Object> dirtyEntries) {
		return generateUpdateRowsSql(table, dirtyEntries, QueryStringUtil.PKFilter(table));
	}

	/**
	 * Sets the columns named by updatedColumnNames(row) on the row found by the table's key.
	 */
	public String generateUpdateRowSql(DBRow row) {
		return update(row.nTable(), updatedColumnNames(row), QueryStringUtil.PKFilter(row.nTable()));
	}

	public String generateUpdateRowsSql(NTable table, Map<String, Object> dirtyEntries, String filter) {
		// The SET parameters follow the map's keySet order, so the values must be bound in that
		// same order.
		return update(table, dirtyEntries.keySet(), filter);
	}

	public String generateDeleteRowSql(NTable table) {
		return generateDeleteRowsSql(table, QueryStringUtil.PKFilter(table));
	}

	public String generateDeleteRowsSql(NTable table, String filter) {
		// A null filter writes no WHERE, so the statement deletes every row of the table.
		return "DELETE FROM " + table.name() + where(filter);
	}

	/**
	 * The entity's SQL restricted by the filter and then by the main table's key, so its parameters
	 * are the filter values followed by the key values.
	 */
	public String getEntityDOSql(EntityDefn entityDefn, String filter) {
		String mainTableName = entityDefn.mainTableName();
		return new SqlParts(entityDefn.sqlObj().inputSql()).insertWherePart(filter,
				QueryStringUtil.PKFilter(mainTableName, entityDefn.nTable(mainTableName)));
	}

	public String getEntityDOListSql(EntityDefn entityDefn, String filter, OrderBy[] orderByArr, Limit limit) {
		StringBuilder sql = new StringBuilder(new SqlParts(entityDefn.sqlObj().inputSql()).insertWherePart(filter));
		if (orderByArr != null && orderByArr.length > 0) {
			List<String> orderBys = new ArrayList<String>();
			for (OrderBy orderBy : orderByArr) {
				// Each OrderBy is written by its toString, as it stands.
				orderBys.add(orderBy.toString());
			}
			sql.append(" ORDER BY ").append(String.join(", ", orderBys));
		}
		if (limit != null) {
			// The limit is appended after ORDER BY, which is where MySQL expects it.
			sql.append(' ').append(limit.toMySqlString());
		}
		return sql.toString();
	}

	/**
	 * The columns an update of the row sets: its dirty columns, or every column of a row that was
	 * replaced whole (as EntityDO.addOrUpdateRow does) and so has none.
	 */
	public static List<String> updatedColumnNames(DBRow row) {
		// A row with dirty AGE gives [AGE]. A replaced row of Person gives [ID, NAME, AGE].
		return row.isDirty() ? Arrays.asList(row.dirtyColumnNames()) : columnNames(row.nTable());
	}

	private static List<String> columnNames(NTable table) {
		List<String> columnNames = new ArrayList<String>();
		for (NColumn column : table.columns()) {
			columnNames.add(column.name());
		}
		return columnNames;
	}

	private static String update(NTable table, Collection<String> columnNames, String filter) {
		List<String> setItems = new ArrayList<String>();
		for (String columnName : columnNames) {
			setItems.add(columnName + "=?");
		}
		// For example, "UPDATE Person SET AGE=? WHERE " followed by the key filter.
		return "UPDATE " + table.name() + " SET " + String.join(", ", setItems) + where(filter);
	}

	private static String where(String filter) {
		// Both the row and the rows calls rely on null meaning no WHERE clause.
		return filter != null ? " WHERE " + filter : "";
	}
}
