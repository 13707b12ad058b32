/*
 * Runs parameterized SQL against a DataSource. Each call opens a new connection, except the
 * overload that takes a Connection, and the statement, result set and connection are closed in
 * finally blocks. Parameters are bound by position with setObject, starting at index 1. Statements
 * are logged to the querylog.all logger as catalog|sql|params. Each SQLException is logged to
 * querylog.err as catalog|errorCode|sql|params and then rethrown unchanged. Failures while closing
 * are printed and swallowed, so they never replace the main outcome.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.MyCollections;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class JDBCUtil {
  
  /**
   * Both loggers write only when INFO is enabled for them.
   */
  private static Logger dbLogger = Logger.getLogger("com.adventnet.mickey3.querylog.all");
  private static Logger errLogger = Logger.getLogger("com.adventnet.mickey3.querylog.err");
  
  private DataSource dataSource;
  
  public JDBCUtil(DataSource dataSource) {
    this.dataSource = dataSource;
  }
  
  public DataSource dataSource() {
    return dataSource;
  }
  
  public Connection getConnection() throws SQLException{
    return dataSource.getConnection();
  }

  /**
   * The handler must read everything inside handleResultSet, because the result set, statement and
   * connection are closed in finally as soon as it returns. A null params is treated as no
   * parameters.
   */
  public <T extends ResultSetHandler> T executeQuery(String sql, T resultSetHandler, Object ... params) throws SQLException {
    
    params = params == null ? Utils.EMPTY_ARR : params;
    
    Connection conn = null;
    PreparedStatement pStmt = null;
    ResultSet rs = null;
    
    try{
     conn = getConnection();
     pStmt = conn.prepareStatement(sql);
     
     for(int i=0; i<params.length; i++) {
       pStmt.setObject(i+1, params[i]);
     }
     
     // Logging happens before execution, so a query that then fails shows up in both logs.
     doLogging(conn.getCatalog() ,sql, Arrays.toString(params));
     
     rs = pStmt.executeQuery();
     resultSetHandler.handleResultSet(rs);
     
     return resultSetHandler;
     
    }
    catch(SQLException exp){
      // conn is still null when getConnection itself failed; the catalog is then logged as "null".
      doErrLogging(conn == null ? null : conn.getCatalog(), exp.getErrorCode(), sql, Arrays.toString(params));
      throw exp;
    }
    finally{
     
      // Resources are closed in the reverse order of opening.
      Close(rs);
      Close(pStmt);
      Close(conn);
    }
  }

  
  public int executeUpdate(String sql, Object ... params) throws SQLException {
    
    params = params == null ? Utils.EMPTY_ARR : params;
    
    Connection conn = null;
    PreparedStatement pStmt = null;
    
    try {
      conn = getConnection();
      pStmt = conn.prepareStatement(sql);
      
      for (int i = 0; i < params.length; i++) {
        pStmt.setObject(i + 1, params[i]);
      }
      
      doLogging(conn.getCatalog(), sql, Arrays.toString(params));
      
      return pStmt.executeUpdate();
    }
    catch (SQLException exp) {
      doErrLogging(conn == null ? null : conn.getCatalog(), exp.getErrorCode(), sql, Arrays.toString(params));
      throw exp;
    }
    finally {
      Close(pStmt);
      Close(conn);
    }
  }

  
  /**
   * The caller owns conn: only the statement is closed here, so several statements can run on one
   * connection the caller controls. This overload logs failures but not successful statements.
   */
  public int executeUpdate(Connection conn, String sql, Object ... params) throws SQLException {
    
    params = params == null ? Utils.EMPTY_ARR : params;
    
    PreparedStatement pStmt = null;
    
    try {
      pStmt = conn.prepareStatement(sql);
      
      for (int i = 0; i < params.length; i++) {
        pStmt.setObject(i + 1, params[i]);
      }
      
      return pStmt.executeUpdate();
    }
    catch (SQLException exp) {
      doErrLogging(conn.getCatalog(), exp.getErrorCode(), sql, Arrays.toString(params));
      throw exp;
    }
    finally {
      Close(pStmt);
    }
  }

  
  /**
   * Each Object[] is bound and then added as one batch entry. Unlike the other methods, a null
   * argument is not replaced by an empty array here.
   */
  public int[] executeBatch(String sql, Collection<Object[]> paramsList) throws SQLException {
    
    Connection conn = null;
    PreparedStatement pStmt = null;
    
    try {
      conn = dataSource.getConnection();
      pStmt = conn.prepareStatement(sql);
      
      for (Object[] params : paramsList) {
        for (int j = 0; j < params.length; j++) {
          pStmt.setObject(j + 1, params[j]);
        }
        pStmt.addBatch();
      }
      
      // The "/BATCH/" prefix marks batch statements in the log.
      doLogging(conn.getCatalog(), "/BATCH/" + sql, MyCollections.toString(paramsList));
      
      return pStmt.executeBatch();
    }
    catch (SQLException exp) {
      doErrLogging(conn == null ? null : conn.getCatalog(), exp.getErrorCode(), "/BATCH/" + sql, MyCollections.toString(paramsList));
      throw exp;
    }
    finally {
      Close(pStmt);
      Close(conn);
    }
  }
  
  
  public Logger dbLogger() {
    return dbLogger;
  }
  
  private void doLogging(String dbName, String sql, String paramsStr) {
    
    if(dbLogger.isLoggable(Level.INFO)){
      dbLogger.info(getLogContent(dbName, sql, paramsStr));
    }
  }
  
  private void doErrLogging(String dbName, int errCode, String sql, String paramsStr) {
    
    if(errLogger.isLoggable(Level.INFO)){
      errLogger.info(getErrLogContent(dbName, errCode, sql, paramsStr));
    }
  }
  
  /**
   * Adds the formatted log line to logList instead of writing it; it still checks dbLogger's INFO
   * level first.
   */
  public void doLogging(List<String> logList, String dbName, String sql, String paramsStr){
    
    if(dbLogger.isLoggable(Level.INFO)){
      logList.add(getLogContent(dbName, sql, paramsStr));
    }    
  }
  
  /**
   * Example: catalog "shop", sql "select 1" and params "[]" give "shop|select 1|[]".
   */
  protected String getLogContent(String dbName, String sql, String paramsStr){
    
    StringBuilder buff=new StringBuilder();
    buff.append(dbName).append('|').append(sql).append('|').append(paramsStr);
    return buff.toString();
  }
  
  protected String getErrLogContent(String dbName, int errCode, String sql, String paramsStr){
    StringBuilder b=new StringBuilder();
    
    b.append(dbName).append('|').append(errCode).append('|').append(sql).append('|').append(paramsStr);
    return b.toString();
  }
  
  
  /**
   * Each Close overload accepts null and prints, rather than throws, any failure while closing.
   */
  public void Close(Connection conn){
        
    try {
        if (conn!=null){
          conn.close();
        }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }
    
  public void Close(Statement stmt){
    
    try {
        if (stmt!=null){
          stmt.close();
        }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }
  
  public void Close(ResultSet rs){
     
    try {
        if (rs!=null){
          rs.close();
        }
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }
}
