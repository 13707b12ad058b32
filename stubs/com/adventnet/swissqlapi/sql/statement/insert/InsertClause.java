/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.insert;

import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

public class InsertClause {
	private final TableExpression tableExpression;

	public InsertClause(TableExpression tableExpression) {
		this.tableExpression = tableExpression;
	}

	public TableExpression getTableExpression() {
		return tableExpression;
	}
}
