/*
 * Accepts plain SQL or entity SQL strings, has the Meta parse them into a SqlObject or an
 * EntityDefn, and forwards the call to CorePersistence, which does all validation and execution.
 * Convenience overloads wrap a single key or OrderBy in an array, or pass null for an absent
 * filter, ordering or limit. All of them end in one of the core calls.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DynamicPersistence;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;

import java.util.Collection;

public class DynaPersistenceImpl implements DynamicPersistence {
    private CorePersistence cp = null;
    private Meta meta = null;

    public DynaPersistenceImpl(CorePersistence cp) {
        this.cp = cp;
        // The Meta is read once from the core instance, so parsing and execution share the same
        // metadata.
        this.meta = cp.meta();
    }

    @Override
    public NDataSet fetchDataSet(String sqlString, Object... params) throws NPersistenceException, NMetaException {
        return cp.fetchDataSet(meta.createSqlObject(sqlString), params);
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(String sqlString, T resultSetHandler, Object... params) throws
            NPersistenceException {
        return cp.executeQuery(meta.createSqlObject(sqlString), resultSetHandler, params);
    }

    @Override
    public int executeUpdate(String sqlString, Object... params) throws NMetaException, NPersistenceException {
        return cp.executeUpdate(meta.createSqlObject(sqlString), params);
    }

    @Override
    public int[] executeBatch(String sqlString, Collection<Object[]> paramsList) throws NMetaException,
            NPersistenceException {
        return cp.executeBatch(meta.createSqlObject(sqlString), paramsList);
    }

    @Override
    public EntityDO fetchEntityDO(String sqlString, Object pkValue) throws NMetaException, NPersistenceException {
        // A null key becomes a null array, which the core replaces with its empty default before
        // checking the key count.
        return fetchEntityDO(sqlString, null, (pkValue != null) ? new Object[]{pkValue} : null);
    }

    @Override
    public EntityDO fetchEntityDO(String entitySql, String filter, Object[] pkValues) throws NMetaException,
            NPersistenceException {
        return cp.fetchEntityDO(meta.createEntityDefn(entitySql), filter, pkValues);
    }

    @Override
    public EntityDOList fetchEntityDOList(String entitySql, OrderBy orderBy, Limit limit) throws NPersistenceException {
        // A null orderBy becomes a null array, and no filter is applied.
        return fetchEntityDOList(entitySql, null, (orderBy != null) ? new OrderBy[]{orderBy} : null, limit);
    }

    @Override
    public EntityDOList fetchEntityDOList(String entitySql, String filter) throws NMetaException, NPersistenceException {
        return fetchEntityDOList(entitySql, filter, null, null);
    }

    @Override
    public EntityDOList fetchEntityDOList(String entitySql, String filter, OrderBy[] orderByArr, Limit limit) throws
            NPersistenceException {
        // The entity SQL is parsed again on every call.
        return cp.fetchEntityDOList(meta.createEntityDefn(entitySql), filter, orderByArr, limit);
    }
}
