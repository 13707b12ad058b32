/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.functions;

/** A function call, held as its SQL text. */
public class FunctionCalls {
	private final String sql;

	public FunctionCalls(String sql) {
		this.sql = sql;
	}

	@Override
	public String toString() {
		return sql;
	}
}
