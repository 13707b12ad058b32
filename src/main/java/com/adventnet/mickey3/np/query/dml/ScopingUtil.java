/*
 * Builds swissqlapi WHERE-expression trees rather than strings, where each leaf compares a column
 * with a '?' placeholder. createPKFilter is the tree form of QueryStringUtil.PKFilter, and
 * createSasScopingCriteria produces a range test on one column twice, joined by OR.
 * createWhereItem is the shared leaf builder, fed by getTableColumn and singletonVector, and BRACE
 * wraps leaves in parentheses.
 */
package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.List;
import java.util.Vector;

public class ScopingUtil {

	/**
	 * Result reads ((tc >= ? AND tc <= ?) OR (tc >= ? AND tc <= ?)), so callers bind four values
	 * in order: lower and upper bound of the first range, then of the second. The same tc object
	 * sits in all four items.
	 */
	public static WhereExpression createSasScopingCriteria(TableColumn tc) {
		WhereExpression whereExp = new WhereExpression();
		whereExp.setOpenBrace("(");
		whereExp.addWhereExpression(createSasWherePart(tc));
		whereExp.addOperator("OR");
		whereExp.addWhereExpression(createSasWherePart(tc));
		whereExp.setCloseBrace(")");
		return whereExp;
	}

	private static WhereExpression createSasWherePart(TableColumn tc) {
		WhereExpression whereExp = new WhereExpression();
		whereExp.setOpenBrace("(");
		whereExp.addWhereItem(createWhereItem(tc, ">=", "?"));
		whereExp.addOperator("AND");
		whereExp.addWhereItem(createWhereItem(tc, "<=", "?"));
		whereExp.setCloseBrace(")");
		return whereExp;
	}

	/**
	 * Both sides go in as one-element vectors, and the right side holds the placeholder as a plain
	 * String, not a column.
	 */
	private static WhereItem createWhereItem(TableColumn tc, String operator, String value) {
		WhereColumn lhs = new WhereColumn();
		lhs.setColumnExpression(singletonVector(tc));
		WhereColumn rhs = new WhereColumn();
		rhs.setColumnExpression(singletonVector(value));
		WhereItem whereItem = new WhereItem();
		whereItem.setLeftWhereExp(lhs);
		whereItem.setOperator(operator);
		whereItem.setRightWhereExp(rhs);
		return whereItem;
	}

	/**
	 * A single key column gives one unbraced item; several give braced items joined by AND, like
	 * (T.A = ?) AND (T.B = ?). Key order sets bind order, and a table without key columns fails at
	 * get(0).
	 */
	public static WhereExpression createPKFilter(String tableName, NTable table) {
		WhereExpression toRet = new WhereExpression();
		List<NColumn> pkCols = table.PKColumns();
		if (pkCols.size() == 1) {
			toRet.addWhereItem(createWhereItem(getTableColumn(tableName, pkCols.get(0).name()), "=", "?"));
			return toRet;
		} 
		toRet.addWhereItem(BRACE(createWhereItem(getTableColumn(tableName, pkCols.get(0).name()), "=", "?")));
		for (int i = 1; i < pkCols.size(); i++) {
			toRet.addOperator("AND");
			toRet.addWhereItem(BRACE(createWhereItem(getTableColumn(tableName, pkCols.get(i).name()), "=", "?")));
		}
		return toRet;
	}

	/**
	 * The original table name is set to the same value, so both names agree.
	 */
	public static TableColumn getTableColumn(String tableName, String columnName) {
		TableColumn toRet = new TableColumn();
		toRet.setTableName(tableName);
		toRet.setOrigTableName(tableName);
		toRet.setColumnName(columnName);
		return toRet;
	}

	private static <T> Vector<T> singletonVector(T obj) {
		Vector<T> toRet = new Vector<T>(1);
		toRet.add(obj);
		return toRet;
	}
	
	/**
	 * Mutates and returns the same item, not a copy.
	 */
	private static WhereItem BRACE(WhereItem whereItem) {
		whereItem.setOpenBrace("(");
		whereItem.setCloseBrace(")");
		return whereItem;
	}
}
