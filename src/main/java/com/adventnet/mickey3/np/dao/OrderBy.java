/*
 * Pairs a column name with ASC or DESC for sorting; toString renders it as, for example, "name
 * ASC".
 */
package com.adventnet.mickey3.np.dao;

public class OrderBy {

  public static OrderBy $ (String columnName) {
    return new OrderBy(columnName);
  }
  
  /**
   * sortOrder is matched ignoring case, so "desc" gives DESC. Unknown text is rethrown with that
   * value in the message, and a null sortOrder fails with NullPointerException from toUpperCase.
   */
  public static OrderBy $ (String columnName, String sortOrder) {
    try {
      return new OrderBy(columnName, Order.valueOf(sortOrder.toUpperCase()));
    }
    catch (IllegalArgumentException exp) {
      throw new IllegalArgumentException("InCorrect sortOrder value [" + sortOrder + "]");
    }
  }
  
  
  
  public static enum Order { ASC, DESC };
  
  
  private String columnName;
  /**
   * ASC is the default that the single-argument factory keeps.
   */
  private Order order = Order.ASC;
  
  private OrderBy(String columnName) {
    this.columnName = columnName;
  }
  
  private OrderBy(String columnName, Order order) {
    this.columnName = columnName;
    this.order = order;
  }
  
  public String columnName() {
    return columnName;
  }
  
  public Order order() {
    return order;
  }
  
  public String toString() {
    return columnName + " " + order;
  }
}
