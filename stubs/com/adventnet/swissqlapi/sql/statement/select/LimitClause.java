/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/** MySQL "LIMIT [offset,] count"; each part is its text, "?" for a parameter, the offset null when absent. */
public class LimitClause {
	private final String limitValue;
	private final String offSetStart;

	public LimitClause(String limitValue, String offSetStart) {
		this.limitValue = limitValue;
		this.offSetStart = offSetStart;
	}

	public String getLimitValue() {
		return limitValue;
	}

	public String getOffSetStart() {
		return offSetStart;
	}

	@Override
	public String toString() {
		return "LIMIT " + (offSetStart != null ? offSetStart + "," : "") + limitValue;
	}
}
