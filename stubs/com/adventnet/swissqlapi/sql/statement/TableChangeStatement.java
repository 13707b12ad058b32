/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

/**
 * What an update and a delete share: the table they change, the tables joined to it (getFromClause()
 * is null when there are none), WHERE, ORDER BY and LIMIT.
 */
public abstract class TableChangeStatement {
	private final TableExpression tableExpression;
	private final FromClause fromClause;
	private WhereExpression whereExpression;
	private final OrderByStatement orderByStatement;
	protected final LimitClause limitClause;

	protected TableChangeStatement(TableExpression tableExpression, FromClause fromClause, WhereExpression whereExpression,
			OrderByStatement orderByStatement, LimitClause limitClause) {
		this.tableExpression = tableExpression;
		this.fromClause = fromClause;
		this.whereExpression = whereExpression;
		this.orderByStatement = orderByStatement;
		this.limitClause = limitClause;
	}

	public TableExpression getTableExpression() {
		return tableExpression;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	public WhereExpression getWhereExpression() {
		return whereExpression;
	}

	public void setWhereClause(WhereExpression whereExpression) {
		this.whereExpression = whereExpression;
	}

	public OrderByStatement getOrderByStatement() {
		return orderByStatement;
	}

	/** Collapses every run of white space into one space. */
	public String removeIndent(String sql) {
		return sql.replaceAll("\\s+", " ").trim();
	}
}
