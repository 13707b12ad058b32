/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.Vector;

/** The SELECT keyword, its qualifier (DISTINCT, ...) and the select list. */
public class SelectStatement {
	private final String qualifier;
	private final Vector<SelectColumn> selectItemList;

	public SelectStatement(String qualifier, Vector<SelectColumn> selectItemList) {
		this.qualifier = qualifier;
		this.selectItemList = selectItemList;
	}

	public Vector<SelectColumn> getSelectItemList() {
		return selectItemList;
	}

	@Override
	public String toString() {
		return "SELECT " + (qualifier != null ? qualifier + " " : "") + SwisSQLAPI.join(selectItemList, ", ");
	}
}
