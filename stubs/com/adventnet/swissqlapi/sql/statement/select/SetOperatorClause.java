/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/** A set operator (UNION, UNION ALL, ...) and the select that follows it. */
public class SetOperatorClause {
	private final String setClause;
	private final SelectQueryStatement selectQueryStatement;

	public SetOperatorClause(String setClause, SelectQueryStatement selectQueryStatement) {
		this.setClause = setClause;
		this.selectQueryStatement = selectQueryStatement;
	}

	public SelectQueryStatement getSelectQueryStatement() {
		return selectQueryStatement;
	}

	@Override
	public String toString() {
		return setClause + " " + selectQueryStatement;
	}
}
