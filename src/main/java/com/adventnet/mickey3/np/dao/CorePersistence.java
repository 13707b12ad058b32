/*
 * Declares the persistence operations that work from a prepared SqlObject or an EntityDefn instead
 * of raw SQL text and entity names. The operations are raw query, update and batch execution,
 * single-table row access by table name, and fetching or saving entity data objects. Every method
 * reports failure only through NPersistenceException.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.query.dml.SqlObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CorePersistence {
  
  public Meta meta();

  
  /**
   * The caller's own handler is handed back typed as T, so whatever it collected can be read
   * straight from the return value.
   */
  public <T extends ResultSetHandler> T executeQuery (SqlObject sqlObj, T handler, Object ... params) throws NPersistenceException;
  public int executeUpdate(SqlObject sqlObj, Object ... params) throws NPersistenceException;
  /**
   * Each Object[] in paramsList is one set of parameters for the same sqlObj statement.
   */
  public int[] executeBatch(SqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException;


  /**
   * The single-row forms locate one row by keyValues. The plural forms take a criteria string and
   * return the rows found or a count of rows touched.
   */
  public DBRow fetchRow(String tableName, Object ... keyValues)throws NPersistenceException;
  public List<DBRow> fetchRows(String tableName, String criteria) throws NPersistenceException;
  public DBRow insertRow(String tableName, Object ... values) throws NPersistenceException;
  public List<DBRow> insertRows(String tableName, Collection<Object[]> rowsValues) throws NPersistenceException;
  public boolean updateRow(String tableName, Map<String, Object> values, Object ... keyValues) throws NPersistenceException;
  public int updateRows(String tableName, Map<String, Object> values, String criteria) throws NPersistenceException;
  public boolean deleteRow(String tableName, Object ... keyValues) throws NPersistenceException;
  public int deleteRows(String tableName, String criteria) throws NPersistenceException;
  
  
  public NDataSet fetchDataSet(SqlObject sqlObj, Object ... params) throws NPersistenceException;
  
  public EntityDO fetchEntityDO (EntityDefn entityDefn, String criteria, Object[] params) throws NPersistenceException;
  /**
   * Unlike fetchEntityDO, which takes bound params, the list form takes criteria together with
   * ordering and an optional limit.
   */
  public EntityDOList fetchEntityDOList (EntityDefn ed, String criteria, OrderBy[] orderBys, Limit limit) throws NPersistenceException;

  /**
   * Saving works on whole data objects or lists of them, not on individual rows.
   */
  public void saveEntityDO(EntityDO eDo) throws NPersistenceException;
  public void saveEntityDOList(EntityDOList eDoList) throws NPersistenceException;
  
  
}
