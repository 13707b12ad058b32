/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

import java.util.Vector;

/** The table named by an insert, update or delete, as a list of TableClauses. */
public class TableExpression {
	private final Vector<Object> tableClauseList = new Vector<Object>();

	public TableExpression(TableClause tableClause) {
		tableClauseList.add(tableClause);
	}

	public Vector<Object> getTableClauseList() {
		return tableClauseList;
	}
}
