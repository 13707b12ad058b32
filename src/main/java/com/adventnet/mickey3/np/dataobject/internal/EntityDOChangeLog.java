/*
 * Records the row changes made to one entity data object as separate insert, update and delete
 * sets, and merges successive changes to the same key so that each key keeps at most one net
 * change. Each callback consults eventsIndex, which maps a row key to its latest ChangeEvent, to
 * decide which of the three EventsMap sets gains or loses the row. The EventsMaps group rows by
 * table name and then by key, which serves the per-table queries and the printout. All state lives
 * in plain HashMaps with no locking.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.util.Utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EntityDOChangeLog implements DOChangeLog
{
    private static enum TYPE
    {
        INSERT, DELETE, UPDATE
    }

    /**
     * Pairs the net change type with the most recent row for a key; these objects are held only in
     * eventsIndex.
     */
    protected static class ChangeEvent
    {
        TYPE type; // type of change

        EntityRow row; // EntityRow: which row has changed

        ChangeEvent(TYPE type, EntityRow doRow)
        {
            this.type = type;
            this.row = doRow;
        }

        @Override
        public String toString()
        {
            return this.type + "->" + this.row.actualPK();
        }
    }

    /**
     * Two-level map from table name to (actual key to row). Adding a row whose key is already
     * present replaces the earlier row, so the last row written wins.
     */
    private class EventsMap
    {
        // NOT thread-safe
        Map<String, Map<PKValue, EntityRow>> dataMap = new HashMap<String, Map<PKValue, EntityRow>>(); // <tablename, {rows}>

        void addEntry(EntityRow row)
        {
            Map<PKValue, EntityRow> rowsMap = dataMap.get(row.tableName());
            if (rowsMap == null)
            {
                rowsMap = new HashMap<PKValue, EntityRow>();
                dataMap.put(row.tableName(), rowsMap);
            }
            rowsMap.put(row.actualPK(), row);
        }

        /**
         * Looks the row up by table name and actualPK, so any row with the same table and key
         * removes the entry. An emptied table map is dropped so that isEmpty stays true only while
         * no rows remain.
         */
        void removeEntry(EntityRow row)
        {
            String tableName = row.tableName();
            Map<PKValue, EntityRow> rowsMap = dataMap.get(tableName);
            if (rowsMap == null)
            {
                return; // no rows to delete
            }
            rowsMap.remove(row.actualPK());
            if (rowsMap.isEmpty())
            {
                dataMap.remove(tableName); // doesn't have entry on this table
            }
        }

        /**
         * Returns the live values view of the inner map, so callers see later changes; a table
         * with no entries gives an empty set.
         */
        private Collection<EntityRow> rows(String tableName)
        {
            Map<PKValue, EntityRow> rowsMap = dataMap.get(tableName);
            return rowsMap != null ? rowsMap.values() : Collections.EMPTY_SET;
        }

        private void clear()
        {
            dataMap.clear();
        }

        private boolean isEmpty()
        {
            return dataMap.isEmpty();
        }

        @Override
        public String toString()
        {
            return toString(0);
        }

        /**
         * Tables are printed in the order of entityDefn.sortedTableNames, so rows of a table not
         * named there do not appear in the text.
         */
        public String toString(int noOfTabs)
        {
            String tabs = Utils.tabs(noOfTabs);
            StringBuilder buff = new StringBuilder();
            Collection<EntityRow> rows;
            for(String tableName : entityDefn.sortedTableNames())
            {
                rows = rows(tableName);
                for (EntityRow row : rows)
                {
                    buff.append("\n").append(tabs).append(row);
                }
            }
            return buff.toString();
        }
    }

    private EntityDefn entityDefn = null;
    private EventsMap addEvents = new EventsMap();
    private EventsMap deleteEvents = new EventsMap();
    private EventsMap updateEvents = new EventsMap();
    /**
     * One entry per changed key, holding the net change. isEmpty of the whole log reads only this
     * map.
     */
    private Map<PKValue, ChangeEvent> eventsIndex = new HashMap<PKValue, ChangeEvent>();

    public EntityDOChangeLog(EntityDefn entityDefn)
    {
        this.entityDefn = entityDefn;
    }

    /***************************************************************************
     * Call-backs from EntityRow when something changes....
     **************************************************************************/
    public void rowAdded(EntityRow row)
    {
        // A delete followed by an add on the same key becomes an update of the new row; for
        // example, deleting key K and then adding K again leaves K only in the update set. An add
        // after an insert or an update goes to handleDuplicateEvents. This callback reads and
        // stores the key through PKValue(), whereas the other callbacks use actualPK().
        TYPE type = TYPE.INSERT;
        // The previous event is removed before the merge, and the merged event is put back at the
        // end, so the index holds exactly one event per key.
        ChangeEvent prevEvent = this.eventsIndex.remove(row.PKValue());

        if (prevEvent != null)
        {
            if (prevEvent.type == TYPE.DELETE)
            {
                deleteEvents.removeEntry(prevEvent.row);
                updateEvents.addEntry(row);
                type = TYPE.UPDATE;
            }
            else
            {
                handleDuplicateEvents(new ChangeEvent(type, row), prevEvent);
            }
        }
        else
        {
            addEvents.addEntry(row);
        }
        ChangeEvent event = new ChangeEvent(type, row);
        this.eventsIndex.put(row.PKValue(), event);
    }

    public void rowUpdated(EntityRow row)
    {
        TYPE type = TYPE.UPDATE;
        // An update after an insert stays an insert, and the new row replaces the old one in the
        // insert set. An update after an update replaces the row in the update set. An update
        // after a delete goes to handleDuplicateEvents.
        ChangeEvent prevEvent = this.eventsIndex.remove(row.actualPK());

        if (prevEvent != null)
        {
            if (prevEvent.type == TYPE.INSERT)
            {
                addEvents.addEntry(row);
                type = TYPE.INSERT;
            }
            else if (prevEvent.type == TYPE.UPDATE)
            {
                updateEvents.addEntry(row);
            }
            else
            {
                handleDuplicateEvents(new ChangeEvent(type, row), prevEvent);
            }
        }
        else
        {
            this.updateEvents.addEntry(row);
        }
        ChangeEvent event = new ChangeEvent(type, row);
        this.eventsIndex.put(row.actualPK(), event);
    }

    public void rowDeleted(EntityRow row)
    {
        TYPE type = TYPE.DELETE;
        // A delete after an update moves the row from the update set to the delete set. A delete
        // after a delete goes to handleDuplicateEvents.
        ChangeEvent prevEvent = this.eventsIndex.remove(row.actualPK());

        if (prevEvent != null)
        {
            if (prevEvent.type == TYPE.INSERT)
            {
                // An insert followed by a delete cancel each other out. The early return skips
                // re-indexing, so the key disappears from the log entirely.
                addEvents.removeEntry(prevEvent.row);
                return;
            }
            else if (prevEvent.type == TYPE.UPDATE)
            {
                updateEvents.removeEntry(prevEvent.row);
                deleteEvents.addEntry(row);
            }
            else
            {
                handleDuplicateEvents(new ChangeEvent(type, row), prevEvent);
            }
        }
        else
        {
            deleteEvents.addEntry(row);
        }

        ChangeEvent event = new ChangeEvent(type, row);
        this.eventsIndex.put(row.actualPK(), event);
    }

    /**
     * In this class the method always throws. It runs after the previous event has been taken out
     * of eventsIndex and before any new event is stored.
     */
    protected void handleDuplicateEvents(ChangeEvent current, ChangeEvent prev)
    {
        throw new IllegalStateException("This change {" + current + "} cannot be performed, "
                + "because of this previous change {" + prev + "} performed on this EntityDO");
    }

    public EntityDefn entityDefn()
    {
        return this.entityDefn;
    }

    public boolean isEmpty()
    {
        return this.eventsIndex.isEmpty();
    }

    public Collection<EntityRow> addedRows(@LogicalName String tableName)
    {
        return this.addEvents.rows(tableName);
    }

    public Collection<EntityRow> deletedRows(@LogicalName String tableName)
    {
        return this.deleteEvents.rows(tableName);
    }

    public Collection<EntityRow> updatedRows(@LogicalName String tableName)
    {
        return this.updateEvents.rows(tableName);
    }

    /**
     * Removes the row from all three sets and from the index, with no merging. EntityDOImpl uses
     * it during cascading deletes so that removed child rows leave no trace in the log.
     */
    public void removeLogEntry(EntityRow row)
    {
        this.addEvents.removeEntry(row);
        this.updateEvents.removeEntry(row);
        this.deleteEvents.removeEntry(row);
        this.eventsIndex.remove(row.actualPK());
    }

    public void clear()
    {
        this.addEvents.clear();
        this.updateEvents.clear();
        this.deleteEvents.clear();
        this.eventsIndex.clear();
    }

    @Override
    public String toString()
    {
        return toString(0);
    }

    /**
     * Sections are printed in the order insert, update, delete, and empty sets are omitted, so an
     * empty log prints an empty string.
     */
    public String toString(int noOfTabs)
    {
        String tabs = Utils.tabs(noOfTabs);
        StringBuilder buff = new StringBuilder();
        if (!this.addEvents.isEmpty())
        {
            buff.append("\n" + tabs + "insert-list: {").append(this.addEvents.toString(noOfTabs + 1)).append("\n" + tabs + "}");
        }
        if (!this.updateEvents.isEmpty())
        {
            buff.append("\n" + tabs + "update-list: {").append(this.updateEvents.toString(noOfTabs + 1)).append("\n" + tabs + "}");
        }
        if (!this.deleteEvents.isEmpty())
        {
            buff.append("\n" + tabs + "delete-list: {").append(this.deleteEvents.toString(noOfTabs + 1)).append("\n" + tabs + "}");
        }
        return buff.toString();
    }
}
