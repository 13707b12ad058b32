package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.NMetaException;

import java.util.Collection;

/**
 * String-based variant of the persistence API, looked up by entity name or raw SQL, which may also
 * fail with NMetaException while resolving metadata.
 */
public interface DynamicPersistence {
  
  public EntityDO fetchEntityDO (String entityName, Object primaryKeyValue)throws NMetaException, NPersistenceException;
  public EntityDO fetchEntityDO (String entityName, String criteria, Object[] params)throws NMetaException, NPersistenceException;
  /**
   * Fetches a list ordered by a single column and bounded by limit.
   */
  public EntityDOList fetchEntityDOList (String entityName, OrderBy orderBy, Limit limit)throws NMetaException, NPersistenceException;
  public EntityDOList fetchEntityDOList (String entityName, String criteria)throws NMetaException, NPersistenceException;
  public EntityDOList fetchEntityDOList (String entityName, String criteria, OrderBy[] orderBy, Limit limit)throws NMetaException, NPersistenceException;

  /**
   * Raw SQL with positional '?' parameters bound in the order given.
   */
  public NDataSet fetchDataSet (String sql, Object ... params)throws NMetaException, NPersistenceException;
  
  public <T extends ResultSetHandler> T executeQuery (String sql, T handler, Object ... params) throws NMetaException, NPersistenceException;
  public int executeUpdate(String sql, Object ... params) throws NMetaException, NPersistenceException;
  public int[] executeBatch(String sql, Collection<Object[]> paramsList) throws NMetaException, NPersistenceException;

}
