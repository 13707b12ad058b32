/*
 * Describes a query result's columns by pairing a select SQL object with the JDBC type codes read
 * from the result-set metadata when it is constructed. Column names and name-to-position lookups
 * come from the SQL object, and sqlType combines the two by turning a name into its 1-based
 * position and reading the cached type array.
 */
package com.adventnet.mickey3.np.dataset.internal;

import com.adventnet.mickey3.np.dataset.NDataSetMeta;
import com.adventnet.mickey3.np.query.dml.SelectSql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class NDataSetMetaImpl implements NDataSetMeta {
	private SelectSql sqlObj;
	private int columnCount;
	private int[] sqlTypes;
	
	public NDataSetMetaImpl(SelectSql sqlObj, ResultSetMetaData rsMeta) throws SQLException {
		this.sqlObj = sqlObj;
		
		columnCount = rsMeta.getColumnCount();
		sqlTypes = new int[columnCount];
		for (int i = 0; i < columnCount; i++)  {
			// JDBC column positions start at 1, so array slot i holds the type of column i+1.
			sqlTypes[i] = rsMeta.getColumnType(i+1);
		}
	}

	public int columnCount() {
		return columnCount;
	}

	public List<String> columnNames() {
		return sqlObj.columnNames();
	}
	
	public int sqlType(String columnName) {
		// columnIndex gives a 1-based position, so one is subtracted. For example, the second
		// column reads sqlTypes[1].
		return sqlTypes[columnIndex(columnName) - 1];
	}
	
	public int columnIndex(String columnName) {
		return sqlObj.getColumnIndex(columnName);
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		
		buff.append("\nsql-object : {").append(sqlObj.toString(1)).append("\n}");
		buff.append("\nsql-types : ").append(Arrays.toString(sqlTypes));
		
		return buff.toString();
	}
}
