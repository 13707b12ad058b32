/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;

/** An update; getFromClause() is null unless tables are joined to the updated one. */
public class UpdateQueryStatement {
	private final TableExpression tableExpression;
	private final FromClause fromClause;
	private final SetClause setClause;
	private WhereExpression whereExpression;
	private final OrderByStatement orderByStatement;
	private final LimitClause updateLimitClause;

	public UpdateQueryStatement(TableExpression tableExpression, FromClause fromClause, SetClause setClause,
			WhereExpression whereExpression, OrderByStatement orderByStatement, LimitClause updateLimitClause) {
		this.tableExpression = tableExpression;
		this.fromClause = fromClause;
		this.setClause = setClause;
		this.whereExpression = whereExpression;
		this.orderByStatement = orderByStatement;
		this.updateLimitClause = updateLimitClause;
	}

	public TableExpression getTableExpression() {
		return tableExpression;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	public SetClause getSetClause() {
		return setClause;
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

	public LimitClause getUpdateLimitClause() {
		return updateLimitClause;
	}

	/** Collapses every run of white space into one space. */
	public String removeIndent(String sql) {
		return sql.replaceAll("\\s+", " ").trim();
	}
}
