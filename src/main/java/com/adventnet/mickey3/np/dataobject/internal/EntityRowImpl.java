/*
 * A database row that belongs to an entity data object, keeping that object's primary-key index
 * and change log in step with edits and finding related rows through foreign-key links. Writes go
 * through set(int), which stores the value in the base row. Only if that leaves the column dirty
 * does it refresh the key index for key columns and then record the row in the change log.
 * childRows and parentRow ask the owning object's definition for the FKLink between two tables,
 * check its direction, and scan the owning object's rows of the other table with
 * FKLink.doMatching.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.meta.FKLink;
import com.adventnet.mickey3.np.internal.DBRowImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation class for EntityRow representing a single DBRow that could be a part of
 * an EntityDO.
 *
 */
public class EntityRowImpl extends DBRowImpl implements EntityRow {

    /**
     * Owning object; it supplies the table metadata, the key index, the change log and the rows
     * searched for relatives.
     */
    private EntityDO entityDO;

    /**
     * entityDO must not be null: its definition is read for the table metadata before the field is
     * even assigned.
     */
    public EntityRowImpl(EntityDO entityDO, String tableName, Object[] values) {
        super(tableName, entityDO.entityDefn().nTable(tableName), values);
        this.entityDO = entityDO;
    }

    public EntityDO entityDO() {
        return this.entityDO;
    }


    @Override
    public void set(String columnName, Object newValue) {
        set(ntable.column(columnName).index(), newValue);
    }

    @Override
    public void set(int columnIndex, Object newValue) {
        super.set(columnIndex, newValue);
        // Only writes that leave the column marked dirty are indexed and logged; otherwise nothing
        // below runs.
        if(isDirty(columnIndex)) {
            // The cast below requires the owning object to be an EntityDOImpl.
            if(ntable.column(columnIndex).isKey()) {
                // Keep the PK index up-to-date when a key column changes.
                ((EntityDOImpl) entityDO).updatePKIndex(this);
            }

            entityDO.changeLog().rowUpdated(this);
        }
    }

    public EntityRowList childRows(String childTableName) {
        // This table is passed as the parent side; a link whose parent is the other table is
        // rejected by the check below.
        FKLink fkLink = entityDO.entityDefn().fkLink(tableName(), childTableName);
        if (fkLink == null) {
            throw new IllegalArgumentException("NO direct join between [" + childTableName + "] and [" +
                    tableName() + "]");
        }
        if (!fkLink.hasParentTable(tableName())) {
            throw new IllegalArgumentException("The table [" + childTableName + "] is not child table to [" +
                    tableName() + "]");
        }

        List<EntityRow> rowslist = new ArrayList<EntityRow>();
        // Linear scan of every child-table row held by the owning object; matches keep that order.
        for (EntityRow childRow : entityDO.rows(childTableName)) {
            if (fkLink.doMatching(this, childRow)) {
                rowslist.add(childRow);
            }
        }
        // isSameRef is false because this is a fresh list that deleteRow does not shrink.
        return new EntityRowListImpl(entityDO, childTableName, rowslist, false);
    }

    public EntityRow parentRow(String parentTableName) {
        // Same lookup order as childRows; the direction is settled by the hasParentTable check
        // below.
        FKLink fkLink = entityDO.entityDefn().fkLink(tableName(), parentTableName);
        if (fkLink == null) {
            throw new IllegalArgumentException("NO direct join between [" + parentTableName + "] and [" +
                    tableName() + "]");
        }
        if (!fkLink.hasParentTable(parentTableName)) {
            throw new IllegalArgumentException("The table [" + parentTableName + "] is not parent table to [" +
                    tableName() + "]");
        }

        // Returns the first parent row whose linked columns equal this row's; if there is none,
        // control falls through to the exception.
        for (EntityRow parentRow : entityDO.rows(parentTableName)) {
            if (fkLink.doMatching(parentRow, this)) {
                return parentRow;
            }
        }

        // ideally we shouldn't reach here (may be some wrong design)
        throw new IllegalArgumentException(
                "This Row {" + this + "} doesn't have a matching row in " +
                        "parent table [" + parentTableName + "] satisfying the criteria [" + fkLink.joinCriteriaStr() + "]"
        );
    }


}
