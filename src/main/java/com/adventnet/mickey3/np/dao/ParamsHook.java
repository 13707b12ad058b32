/*
 * Lets callers rewrite or extend bound parameter values, with SqlObject parameter info available
 * to processParams.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;

public interface ParamsHook {
  
  public Object[] processParams(SqlObject.ParamsInfo paramsInfo, Object[] paramsVal) throws NMetaException;
  public Object[] appendParams(Object[] paramsVal) throws NMetaException;

}
