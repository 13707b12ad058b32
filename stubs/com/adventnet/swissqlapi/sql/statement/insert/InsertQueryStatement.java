/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.insert;

/** An insert; getValuesClause() is null for an insert that takes its rows from a select. */
public class InsertQueryStatement {
	private final InsertClause insertClause;
	private final ValuesClause valuesClause;

	public InsertQueryStatement(InsertClause insertClause, ValuesClause valuesClause) {
		this.insertClause = insertClause;
		this.valuesClause = valuesClause;
	}

	public InsertClause getInsertClause() {
		return insertClause;
	}

	public ValuesClause getValuesClause() {
		return valuesClause;
	}
}
