/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

public class TableClause {
	private final TableObject tableObject;
	private final String alias;

	public TableClause(TableObject tableObject, String alias) {
		this.tableObject = tableObject;
		this.alias = alias;
	}

	public TableObject getTableObject() {
		return tableObject;
	}

	public String getAlias() {
		return alias;
	}
}
