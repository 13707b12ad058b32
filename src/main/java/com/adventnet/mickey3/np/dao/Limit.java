/*
 * Holds a row count and an optional offset for paged fetches, and renders them as a MySQL LIMIT
 * clause.
 */
package com.adventnet.mickey3.np.dao;

public class Limit {
  
  public static Limit $ (int noOfRecords) {
    return new Limit(noOfRecords);
  }
  
  public static Limit $ (int offset, int noOfRecords) {
    return new Limit(offset, noOfRecords);
  }
  
  
  private int noOfRecords;
  private int offset;

  
  /**
   * The offset keeps its default of 0 here.
   */
  private Limit(int noOfRecords) {
    this.noOfRecords = noOfRecords;
  }
  private Limit(int offset, int noOfRecords) {
    this.noOfRecords = noOfRecords;
    this.offset = offset;
  }
  
  public int noOfRecords() {
    return noOfRecords;
  }
  public int offset() {
    return offset;
  }
  
  public String toMySqlString() {
    // A zero or negative offset is left out: $(10) gives "limit 10", while $(20, 10) gives "limit
    // 20,10".
    return "limit " + ( offset > 0 ? offset + "," : "" ) + noOfRecords;
  }
}
