/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

/** One ORDER BY item and its ASC or DESC, which is null when not written. */
public class OrderItem {
	private final SelectColumn orderSpecifier;
	private final String order;

	public OrderItem(SelectColumn orderSpecifier, String order) {
		this.orderSpecifier = orderSpecifier;
		this.order = order;
	}

	public SelectColumn getOrderSpecifier() {
		return orderSpecifier;
	}

	@Override
	public String toString() {
		return orderSpecifier + (order != null ? " " + order : "");
	}
}
