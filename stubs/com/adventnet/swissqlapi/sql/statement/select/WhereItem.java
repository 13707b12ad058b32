/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * One condition: left side, operator and right side, which may hold a sub-query (also given alone);
 * an EXISTS condition has no left side.
 */
public class WhereItem {
	private WhereColumn leftWhereExp;
	private String operator;
	private WhereColumn rightWhereExp;
	private SelectQueryStatement rightWhereSubQuery;
	private String openBrace;
	private String closeBrace;

	public WhereColumn getLeftWhereExp() {
		return leftWhereExp;
	}

	public void setLeftWhereExp(WhereColumn leftWhereExp) {
		this.leftWhereExp = leftWhereExp;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public WhereColumn getRightWhereExp() {
		return rightWhereExp;
	}

	public void setRightWhereExp(WhereColumn rightWhereExp) {
		this.rightWhereExp = rightWhereExp;
	}

	public SelectQueryStatement getRightWhereSubQuery() {
		return rightWhereSubQuery;
	}

	public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
		this.rightWhereSubQuery = rightWhereSubQuery;
	}

	public void setOpenBrace(String openBrace) {
		this.openBrace = openBrace;
	}

	public void setCloseBrace(String closeBrace) {
		this.closeBrace = closeBrace;
	}

	@Override
	public String toString() {
		return (openBrace != null ? openBrace : "") + (leftWhereExp != null ? leftWhereExp + " " : "") + operator
				+ (rightWhereExp != null ? " " + rightWhereExp : "")
				+ (closeBrace != null ? closeBrace : "");
	}
}
