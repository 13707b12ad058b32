/*
 * Splits a joined result set into one EntityDOImpl per distinct main-row key, in first-seen order.
 * Every object receives the same EntityDOListChangeLog, so changes made anywhere in the list land
 * in one log. Objects can be looked up by main-row key, read as a read-only collection, or mapped
 * through a Transformer into a list.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityDOListImpl implements EntityDOList
{
    /**
     * Keyed by main-row key. The LinkedHashMap keeps the order in which keys first appeared in the
     * result set.
     */
    private Map<PKValue, EntityDO> entityDOMap = new LinkedHashMap<PKValue, EntityDO>();
    private EntityDefn entityDefn;

    private boolean isMutable = true;
    private DOChangeLog changeLog;

    public EntityDOListImpl(EntityDefn entityDefn, List<Object[]> rowValuesList)
    {
        this.entityDefn = entityDefn;
        this.changeLog = new EntityDOListChangeLog(this.entityDefn);

        Map<PKValue, List<Object[]>> datasetMap = groupByMainRow(entityDefn, rowValuesList);
        for (Map.Entry<PKValue, List<Object[]>> entry : datasetMap.entrySet())
        {
            this.entityDOMap.put(entry.getKey(), new EntityDOImpl(this.entityDefn, changeLog, entry.getValue()));
        }
    }

    /**
     * Arrays whose main keys are 1, 1 and 2, in that order, give {1: [first, second], 2: [third]}.
     * Arrays with the same key keep their input order inside a group.
     */
    public static Map<PKValue, List<Object[]>> groupByMainRow(EntityDefn entityDefn, List<Object[]> rowValuesList)
    {
        // separate the joined result-set
        List<Object[]> rowValuesList_subset;
        String mainTableName = entityDefn.mainTableName();
        NTable mainTable = entityDefn.nTable(mainTableName);
        Map<PKValue, List<Object[]>> datasetMap = new LinkedHashMap<PKValue, List<Object[]>>();
        for (Object[] rowValues : rowValuesList)
        {
            PKValue pk = formPKValue(mainTableName, mainTable, rowValues); // main row PK
            rowValuesList_subset = datasetMap.get(pk);
            if (rowValuesList_subset == null)
            {
                rowValuesList_subset = new ArrayList<Object[]>();
                datasetMap.put(pk, rowValuesList_subset);
            }
            rowValuesList_subset.add(rowValues);
        }
        return datasetMap;
    }

    private static PKValue formPKValue(String tableName, NTable actualTable, Object[] rsRow)
    {
        List<NColumn> pkCols = actualTable.PKColumns();
        Object[] pkValues = new Object[pkCols.size()];
        for (int i = 0; i < pkCols.size(); i++)
        {
            // The main table's columns sit at the start of each array, so a column's one-based
            // index() minus one is its array position.
            pkValues[i] = rsRow[pkCols.get(i).index() - 1];
        }
        return new PKValue(tableName, actualTable, pkValues);
    }

    public EntityDefn entityDefn()
    {
        return this.entityDefn;
    }

    public boolean isMutable()
    {
        return this.isMutable;
    }

    public int size()
    {
        return this.entityDOMap.size();
    }

    public Collection<EntityDO> entityDOs()
    {
        // A read-only view of the map's values, in map order; it reflects the map rather than
        // copying it.
        return Collections.unmodifiableCollection(this.entityDOMap.values());
    }

    public EntityDO entityDO(Object... pkValues)
    {
        String mainTableName = this.entityDefn.mainTableName();
        // The values must be given in the main table's key-column order.
        return entityDOMap.get(new PKValue(mainTableName, entityDefn.nTable(mainTableName), pkValues));
    }

    public <T> List<T> Map(Transformer<EntityDO, T> transformer)
    {
        if (this.entityDOMap.isEmpty())
        {
            // An empty list gives an immutable empty result; otherwise a new list is built in map
            // order, with one transformed value per object.
            return Collections.emptyList();
        }
        else
        {
            List<T> list = new ArrayList<T>();
            for (EntityDO entityDO : entityDOMap.values())
            {
                list.add(transformer.transform(entityDO));
            }
            return list;
        }
    }

    public void addEntityDO(EntityDO entityDO)
    {
        throw new UnsupportedOperationException("Not Yet Supported");
    }

    public boolean deleteEntityDO(EntityDO entityDO)
    {
        throw new UnsupportedOperationException("Not Yet Supported");
    }

    public DOChangeLog changeLog()
    {
        return this.changeLog;
    }

    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        for (Map.Entry<PKValue, EntityDO> entry : this.entityDOMap.entrySet())
        {
            buff.append("\n").append(entry.getValue());
        }
        return buff.toString();
    }
}
