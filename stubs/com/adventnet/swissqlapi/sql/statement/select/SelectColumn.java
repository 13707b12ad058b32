/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.Vector;

/**
 * An item of a select list, group by, order by or set clause: its first element is "*", a
 * TableColumn, FunctionCalls, a SelectQueryStatement or literal text.
 */
public class SelectColumn {
	private final Vector<Object> columnExpression;
	private final String aliasName;

	public SelectColumn(Vector<Object> columnExpression, String aliasName) {
		this.columnExpression = columnExpression;
		this.aliasName = aliasName;
	}

	public Vector<Object> getColumnExpression() {
		return columnExpression;
	}

	public String getAliasName() {
		return aliasName;
	}

	@Override
	public String toString() {
		return SwisSQLAPI.join(columnExpression, " ") + (aliasName != null ? " AS " + aliasName : "");
	}
}
