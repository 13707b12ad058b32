/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/** A column reference, table-qualified or not; a "?" parameter is one whose column name is "?". */
public class TableColumn {
	private String tableName;
	private String origTableName;
	private String columnName;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setOrigTableName(String origTableName) {
		this.origTableName = origTableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	@Override
	public String toString() {
		return tableName != null ? tableName + "." + columnName : columnName;
	}
}
