/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** The FROM clause: the first table, then each joined table. */
public class FromClause {
	private final Vector<FromTable> fromItemList;

	public FromClause(Vector<FromTable> fromItemList) {
		this.fromItemList = fromItemList;
	}

	public Vector<FromTable> getFromItemList() {
		return fromItemList;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder("FROM ");
		for (int i = 0; i < fromItemList.size(); i++) {
			FromTable fromTable = fromItemList.get(i);
			if (i > 0) {
				buff.append(fromTable.getJoinClause() != null ? " " + fromTable.getJoinClause() + " " : ", ");
			}
			buff.append(fromTable);
		}
		return buff.toString();
	}
}
