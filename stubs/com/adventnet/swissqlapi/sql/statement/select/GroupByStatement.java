/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.Vector;

public class GroupByStatement {
	private final Vector<SelectColumn> groupByItemList;

	public GroupByStatement(Vector<SelectColumn> groupByItemList) {
		this.groupByItemList = groupByItemList;
	}

	public Vector<SelectColumn> getGroupByItemList() {
		return groupByItemList;
	}

	@Override
	public String toString() {
		return "GROUP BY " + SwisSQLAPI.join(groupByItemList, ", ");
	}
}
