/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.SwisSQLAPI;

import java.util.Vector;

public class OrderByStatement {
	private final Vector<OrderItem> orderItemList;

	public OrderByStatement(Vector<OrderItem> orderItemList) {
		this.orderItemList = orderItemList;
	}

	public Vector<OrderItem> getOrderItemList() {
		return orderItemList;
	}

	@Override
	public String toString() {
		return "ORDER BY " + SwisSQLAPI.join(orderItemList, ", ");
	}
}
