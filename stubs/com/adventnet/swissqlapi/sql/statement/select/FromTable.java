/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * A table of the FROM clause: its name as written (or a SelectQueryStatement), its alias and, for a
 * joined table, the join words and the ON condition (or the USING column list).
 */
public class FromTable {
	private final Object tableName;
	private final String aliasName;
	private final String joinClause;
	private final String onOrUsingJoin;
	private final Vector<Object> joinExpression;

	public FromTable(Object tableName, String aliasName, String joinClause, String onOrUsingJoin, Vector<Object> joinExpression) {
		this.tableName = tableName;
		this.aliasName = aliasName;
		this.joinClause = joinClause;
		this.onOrUsingJoin = onOrUsingJoin;
		this.joinExpression = joinExpression;
	}

	public Object getTableName() {
		return tableName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public String getJoinClause() {
		return joinClause;
	}

	public String getOnOrUsingJoin() {
		return onOrUsingJoin;
	}

	public Vector<Object> getJoinExpression() {
		return joinExpression;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append(tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : tableName);
		if (aliasName != null) {
			buff.append(' ').append(aliasName);
		}
		if (onOrUsingJoin != null) {
			buff.append(' ').append(onOrUsingJoin).append(' ').append(joinExpression.firstElement());
		}
		return buff.toString();
	}
}
