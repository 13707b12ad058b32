/*
 * Defines an entity data object: rows from several tables of one entity definition, built around a
 * main row. Rows are found by primary key, or added, added or updated, attached, deleted and
 * detached by table name. Those changes are read through a DOChangeLog. toEntityDOData turns the
 * object into its serializable EntityDOData form.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

public interface EntityDO {
    public EntityDefn entityDefn();

    public boolean isMutable();

    public EntityRow mainRow();

    public boolean hasRowsFrom(@LogicalName String tableName);

    public EntityRow findRow(String tableName, Object... pkValues);

    public EntityRow findRow(PKValue pk);

    public EntityRow firstRow(@LogicalName String tableName);

    public EntityRow addRow(String tableName, Object... columnValues);

    public EntityRow addRow(NRow nRow);

    public EntityRow addOrUpdateRow(String tableName, Object... columnValues);

    public EntityRow addOrUpdateRow(NRow nRow);

    public EntityRow attachRow(EntityRow row);

    public EntityRow deleteRow(String tableName, Object... pkValues);

    public EntityRow deleteRow(PKValue pk);

    public EntityRow deleteFirstRow(String tableName);

    public boolean detachRow(EntityRow row);

    public EntityRowList rows(String tableName);

    public DOChangeLog changeLog();
    
    public EntityDOData toEntityDOData(String entityDefnId);
}
