/*
 * Callback that receives an open ResultSet to read rows from while a query runs.
 */
package com.adventnet.mickey3.np.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {
  
  public void handleResultSet(ResultSet rs) throws SQLException;

}
