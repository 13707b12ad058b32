/*
 * Defines how changes to the rows of one entity definition are recorded as added, updated or
 * deleted rows. Each kind can be read back per logical table name. Single entries can be removed,
 * or the whole log cleared.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

import java.util.Collection;

public interface DOChangeLog {
    public EntityDefn entityDefn();

    public boolean isEmpty();

    public void rowAdded(EntityRow entityRow);

    public void rowDeleted(EntityRow entityRow);

    public void rowUpdated(EntityRow entityRow);

    public Collection<EntityRow> addedRows(@LogicalName String tableName);

    public Collection<EntityRow> updatedRows(@LogicalName String tableName);

    public Collection<EntityRow> deletedRows(@LogicalName String tableName);

    public void removeLogEntry(EntityRow row);

    public void clear();

    public String toString(int indent);
}
