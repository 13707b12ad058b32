/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * A condition made of WhereItems and nested WhereExpressions; getOperator().get(i - 1) joins part
 * i - 1 to part i.
 */
public class WhereExpression {
	private Vector whereItems = new Vector();
	private Vector<String> operators = new Vector<String>();
	private String openBrace;
	private String closeBrace;

	public Vector getWhereItems() {
		return whereItems;
	}

	public Vector<String> getOperator() {
		return operators;
	}

	public void addWhereItem(WhereItem whereItem) {
		whereItems.add(whereItem);
	}

	public void addWhereExpression(WhereExpression whereExp) {
		whereItems.add(whereExp);
	}

	public void addOperator(String operator) {
		operators.add(operator);
	}

	public String getOpenBrace() {
		return openBrace;
	}

	public void setOpenBrace(String openBrace) {
		this.openBrace = openBrace;
	}

	public String getCloseBrace() {
		return closeBrace;
	}

	public void setCloseBrace(String closeBrace) {
		this.closeBrace = closeBrace;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder(openBrace != null ? openBrace : "");
		for (int i = 0; i < whereItems.size(); i++) {
			if (i > 0) {
				buff.append(' ').append(operators.get(i - 1)).append(' ');
			}
			buff.append(whereItems.get(i));
		}
		return buff.append(closeBrace != null ? closeBrace : "").toString();
	}
}
