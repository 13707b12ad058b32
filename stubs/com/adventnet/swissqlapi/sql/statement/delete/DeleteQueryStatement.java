/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.delete;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

/** A delete; getFromClause() is null unless tables are joined to the one deleted from. */
public class DeleteQueryStatement {
	private final TableExpression tableExpression;
	private final FromClause fromClause;
	private WhereExpression whereExpression;
	private final OrderByStatement orderByStatement;
	private final LimitClause limitClause;

	public DeleteQueryStatement(TableExpression tableExpression, FromClause fromClause, WhereExpression whereExpression,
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

	public LimitClause getLimitClause() {
		return limitClause;
	}

	/** Collapses every run of white space into one space. */
	public String removeIndent(String sql) {
		return sql.replaceAll("\\s+", " ").trim();
	}
}
