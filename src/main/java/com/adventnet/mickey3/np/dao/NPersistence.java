/*
 * Declares the persistence facade that works from names: single-table row operations, entity
 * data-object fetch and save by entity name, and raw SQL given as a String. Unlike
 * CorePersistence, row operations can also take NRow or DBRow objects, and SQL is plain text
 * rather than a SqlObject. Failures surface only as NPersistenceException, with no separate
 * NMetaException as in DynamicPersistence.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface NPersistence { 
  // Simple Relational Persistence apis
  public DBRow fetchRow(String tableName, Object ... keyValues)throws NPersistenceException;
  public DBRow insertRow(String tableName, Object ... values) throws NPersistenceException;
  /**
   * Each single-row operation comes in two shapes: one taking a row object, the other taking a
   * table name with values or key values.
   */
  public DBRow insertRow(NRow row) throws NPersistenceException;
  public boolean updateRow(DBRow row) throws NPersistenceException;
  public boolean updateRow(String tableName, Map<String, Object> values, Object ... keyValues) throws NPersistenceException;
  public boolean deleteRow(DBRow dbRow) throws NPersistenceException;
  public boolean deleteRow(String tableName, Object ... keyValues) throws NPersistenceException;
  
  public List<DBRow> fetchRows(String tableName, String criteria) throws NPersistenceException;
  /**
   * Bulk insert takes a list of NRow objects, while CorePersistence.insertRows takes a table name
   * plus value arrays.
   */
  public List<DBRow> insertRows(List<NRow> rows) throws NPersistenceException;
  public int updateRows(String tableName, Map<String, Object> values, String criteria) throws NPersistenceException;
  public int deleteRows(String tableName, String criteria) throws NPersistenceException;
  
  
  
  // Dynamic EntityDO persistence apis
  public EntityDO fetchEntityDO (String entityName, Object primaryKeyValue)throws NPersistenceException;
  public EntityDO fetchEntityDO (String entityName, String criteria, Object[] params)throws NPersistenceException;
  /**
   * This overload takes one OrderBy and no criteria; the overload below takes criteria, several
   * OrderBy terms and a limit.
   */
  public EntityDOList fetchEntityDOList (String entityName, OrderBy orderBy, Limit limit)throws NPersistenceException;
  public EntityDOList fetchEntityDOList (String entityName, String criteria)throws NPersistenceException;
  public EntityDOList fetchEntityDOList (String entityName, String criteria, OrderBy[] orderBy, Limit limit) throws NPersistenceException;

  /**
   * Saving goes through whole data objects or lists of them, not through individual rows.
   */
  public void saveEntityDO(EntityDO eDo) throws NPersistenceException;
  public void saveEntityDOList(EntityDOList eDoList) throws NPersistenceException;
  
  
  
  // Simple JDBC api
  public NDataSet fetchDataSet (String sql, Object ... params)throws NPersistenceException;
  public <T extends ResultSetHandler> T executeQuery (String sql, T handler, Object ... params) throws NPersistenceException;
  public int executeUpdate(String sql, Object ... params) throws NPersistenceException;
  /**
   * Each Object[] in params is one set of bind values for the same sql.
   */
  public int[] executeBatch(String sql, Collection<Object[]> params) throws NPersistenceException;
  
  
  
}
