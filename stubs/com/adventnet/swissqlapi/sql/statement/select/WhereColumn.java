/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.Vector;

/** One side of a condition: TableColumns, literal text, FunctionCalls, sub-queries and operator text. */
public class WhereColumn {
	private Vector columnExpression = new Vector();

	public Vector getColumnExpression() {
		return columnExpression;
	}

	public void setColumnExpression(Vector columnExpression) {
		this.columnExpression = columnExpression;
	}

	@Override
	public String toString() {
		return SwisSQLAPI.join(columnExpression, " ");
	}
}
