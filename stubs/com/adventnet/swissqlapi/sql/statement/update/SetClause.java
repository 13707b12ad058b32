/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

import java.util.Vector;

/** The SET list as flat triples: TableColumn, "=", SelectColumn. */
public class SetClause {
	private final Vector<Object> expression;

	public SetClause(Vector<Object> expression) {
		this.expression = expression;
	}

	public Vector<Object> getExpression() {
		return expression;
	}
}
