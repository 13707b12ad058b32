/*
 * Implements NPersistence by passing each call on to one CorePersistence, adding only light
 * argument handling. Row calls go through with the table name unchanged. Entity-object calls first
 * turn an entity-definition id into its definition through the Meta taken from the core at
 * construction. SQL calls turn a sql id into its stored SQL object through meta.sqlObjStore(). No
 * state is kept beyond the core and its Meta, so calls need no set order.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.NPersistence;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.meta.Meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NPersistenceImpl implements NPersistence {

    /**
     * The core that does the real work; each public method ends in one call on it.
     */
    private CorePersistence cp = null;
    /**
     * Read once from the core and used to turn entity-definition ids and sql ids into the objects
     * the core expects.
     */
    private Meta meta = null;

    /**
     * The core must not be null, because cp.meta() is called here and a null core throws
     * NullPointerException.
     */
    public NPersistenceImpl(CorePersistence cp) {
        this.cp = cp;
        this.meta = cp.meta();
    }

    /**************************************************
     * Row-level APIs
     **************************************************/
    
    @Override
    public DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException {
        return cp.fetchRow(tableName, pkValues);
    }

    @Override
    public List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException {
        return cp.fetchRows(tableName, filter);
    }

    @Override
    public DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException {
        return cp.insertRow(tableName, columnValues);
    }

    @Override
    public DBRow insertRow(NRow nRow) throws NPersistenceException {
        // Splits the NRow into its table name and column values and uses the varargs insert path.
        return cp.insertRow(nRow.tableName(), nRow.values());
    }

    @Override
    public List<DBRow> insertRows(List<NRow> nRows) throws NPersistenceException {
        // A null or empty list fails with IllegalArgumentException before the core is reached.
        if (nRows == null || nRows.isEmpty()) {
            throw new IllegalArgumentException("rows list is empty");
        }
        // All rows must belong to one table: only the first row's table is used, so rows of tables
        // A and B would all go to A.
        String tableName = nRows.get(0).tableName();
        List<Object[]> columnValuesList = new ArrayList<Object[]>(nRows.size());
        for (NRow nRow : nRows) {
            columnValuesList.add(nRow.values());
        }
        return cp.insertRows(tableName, columnValuesList);
    }

    @Override
    public boolean updateRow(DBRow row) throws NPersistenceException {
        // A row with no changed columns is rejected with IllegalArgumentException, so no empty
        // update reaches the core.
        if (!row.isDirty()) {
            throw new IllegalArgumentException("Operation Not applicable. Row {"+row+"} is NOT dirty");
        }
        // Only changed columns go into the update; if a row has columns A, B and C and only B
        // changed, the map is {B: new value}.
        Map<String, Object> dirtyMap = new HashMap<String, Object>();
        for (String dirtyColName : row.dirtyColumnNames()) {
            dirtyMap.put(dirtyColName, row.$(dirtyColName));
        }
        // The row is matched by its primary key from actualPK(), and the table-name overload does
        // the rest.
        return updateRow(row.tableName(), dirtyMap, row.actualPK().values());
    }

    @Override
    public boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues)
            throws NPersistenceException {
        return cp.updateRow(tableName, dirtyEntries, pkValues);
    }

    @Override
    public int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter)
            throws NPersistenceException {
        return cp.updateRows(tableName, dirtyEntries, filter);
    }

    @Override
    public boolean deleteRow(DBRow dbRow) throws NPersistenceException {
        // The row is deleted by its primary key through the table-name overload.
        return deleteRow(dbRow.tableName(), dbRow.actualPK().values());
    }

    @Override
    public boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException {
        return cp.deleteRow(tableName, pkValues);
    }

    @Override
    public int deleteRows(String tableName, String filter) throws NPersistenceException {
        return cp.deleteRows(tableName, filter);
    }

    /**************************************************
     * DO APIs
     **************************************************/
    
    @Override
    public EntityDO fetchEntityDO(String entityDefnId, Object pkValue) throws NPersistenceException {
        // A single key becomes a one-element array with no filter; a null key is passed on as a
        // null array.
        return fetchEntityDO(entityDefnId, null, pkValue != null ? new Object[] {pkValue} : null);
    }

    @Override
    public EntityDO fetchEntityDO(String entityDefnId, String filter, Object[] pkValues) throws NPersistenceException {
        // The definition id is looked up in Meta before the core is called.
        return cp.fetchEntityDO(meta.entityDefn(entityDefnId), filter, pkValues);
    }
    
    @Override
    public EntityDOList fetchEntityDOList(String entityDefnId, OrderBy orderBy, Limit limit)
            throws NPersistenceException {
        // A single OrderBy becomes a one-element array; null means no ordering.
        return fetchEntityDOList(entityDefnId, null, orderBy != null ? new OrderBy[] { orderBy } : null, limit);
    }

    @Override
    public EntityDOList fetchEntityDOList(String entityDefnId, String filter) throws NPersistenceException {
        // A filter only, with no ordering and no limit.
        return fetchEntityDOList(entityDefnId, filter, null, null);
    }

    @Override
    public EntityDOList fetchEntityDOList(String entityDefnId, String filter, OrderBy[] orderByArr, Limit limit)
            throws NPersistenceException {
        return cp.fetchEntityDOList(meta.entityDefn(entityDefnId), filter, orderByArr, limit);
    }

    @Override
    public void saveEntityDO(EntityDO entityDO) throws NPersistenceException {
        cp.saveEntityDO(entityDO);
    }

    @Override
    public void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException {
        cp.saveEntityDOList(entityDOList);
    }

    @Override
    public NDataSet fetchDataSet(String sqlId, Object... params) throws NPersistenceException {
        // The sql id is looked up in the SQL object store, and the object found is run with the
        // given params.
        return cp.fetchDataSet(meta.sqlObjStore().$(sqlId), params);
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(String sqlId, T resultSetHandler, Object... params)
            throws NPersistenceException {
        return cp.executeQuery(meta.sqlObjStore().$(sqlId), resultSetHandler, params);
    }

    @Override
    public int executeUpdate(String sqlId, Object... params) throws NPersistenceException {
        return cp.executeUpdate(meta.sqlObjStore().$(sqlId), params);
    }

    @Override
    public int[] executeBatch(String sqlId, Collection<Object[]> paramsList) throws NPersistenceException {
        return cp.executeBatch(meta.sqlObjStore().$(sqlId), paramsList);
    }

}
