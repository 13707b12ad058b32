/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

public class TableObject {
	private final String tableName;

	public TableObject(String tableName) {
		this.tableName = tableName;
	}

	/** The table name as written, backticks kept. */
	public String getTableName() {
		return tableName;
	}
}
