/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * A select; a clause that is absent is null. The ORDER BY and LIMIT of a UNION sit on its first
 * select and are written after the whole chain.
 */
public class SelectQueryStatement {
	private SelectStatement selectStatement;
	private FromClause fromClause;
	private WhereExpression whereExpression;
	private GroupByStatement groupByStatement;
	private HavingStatement havingStatement;
	private OrderByStatement orderByStatement;
	private SetOperatorClause setOperatorClause;
	private LimitClause limitClause;

	public SelectQueryStatement(SelectStatement selectStatement, FromClause fromClause, WhereExpression whereExpression,
			GroupByStatement groupByStatement, HavingStatement havingStatement) {
		this.selectStatement = selectStatement;
		this.fromClause = fromClause;
		this.whereExpression = whereExpression;
		this.groupByStatement = groupByStatement;
		this.havingStatement = havingStatement;
	}

	public SelectStatement getSelectStatement() {
		return selectStatement;
	}

	public FromClause getFromClause() {
		return fromClause;
	}

	public WhereExpression getWhereExpression() {
		return whereExpression;
	}

	public void setWhereExpression(WhereExpression whereExpression) {
		this.whereExpression = whereExpression;
	}

	public GroupByStatement getGroupByStatement() {
		return groupByStatement;
	}

	public HavingStatement getHavingStatement() {
		return havingStatement;
	}

	public OrderByStatement getOrderByStatement() {
		return orderByStatement;
	}

	public void setOrderByStatement(OrderByStatement orderByStatement) {
		this.orderByStatement = orderByStatement;
	}

	public SetOperatorClause getSetOperatorClause() {
		return setOperatorClause;
	}

	public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
		this.setOperatorClause = setOperatorClause;
	}

	public LimitClause getLimitClause() {
		return limitClause;
	}

	public void setLimitClause(LimitClause limitClause) {
		this.limitClause = limitClause;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder().append(selectStatement);
		for (Object clause : new Object[] {fromClause, whereExpression == null ? null : "WHERE " + whereExpression,
				groupByStatement, havingStatement, setOperatorClause, orderByStatement, limitClause}) {
			if (clause != null) {
				buff.append(' ').append(clause);
			}
		}
		return buff.toString();
	}
}
