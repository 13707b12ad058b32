/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Collections;
import java.util.List;

public class HavingStatement {
	private final WhereExpression havingItem;

	public HavingStatement(WhereExpression havingItem) {
		this.havingItem = havingItem;
	}

	public List<WhereExpression> getHavingItems() {
		return Collections.singletonList(havingItem);
	}

	@Override
	public String toString() {
		return "HAVING " + havingItem;
	}
}
