/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.insert;

import java.util.Vector;

/** The VALUES rows as one flat list: "(", a SelectColumn for each value, ")" for every row. */
public class ValuesClause {
	private final Vector<Object> valuesList;

	public ValuesClause(Vector<Object> valuesList) {
		this.valuesList = valuesList;
	}

	public Vector<Object> getValuesList() {
		return valuesList;
	}
}
