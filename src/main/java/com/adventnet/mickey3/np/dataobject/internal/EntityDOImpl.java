/*
 * Holds the rows of one entity in memory: one main row plus element-table rows. The rows are
 * indexed both by table name (case-insensitive, each table's list in insertion order) and by
 * primary key. An instance is built either from fresh main-row values, which are logged as an
 * insert, or from joined result-set arrays, which are not logged. In those arrays the main table's
 * columns come first, followed by each element table's columns in elementTableNames order.
 * Mutators check mutability and table membership, keep both indexes in step through addRowInternal
 * and deleteRowInternal, and then report to the DOChangeLog; attachRow and detachRow skip the log.
 * EntityDOListImpl hands one change log to several instances.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOData;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityDOImpl implements EntityDO
{
    private EntityDefn entityDefn;
    /**
     * The same object is also stored in dataMap and pkIndex, through addRowInternal.
     */
    private EntityRow mainRow; // mainRow copy from pkIndex

    /**
     * Basically key is <em color="red">tableName</em> and value is list of
     * <em color="red">EntityRowImpl</em>. Actually contains all the
     * {@link EntityRowImpl}s of a {@link EntityDOImpl}.
     */
    private Map<String, List<EntityRow>> dataMap = new CaseInsensitiveMap<String, List<EntityRow>>();

    /**
     * key is <em color="red">PKValue</em> and value is is <em
     * color="red">EntityRowImpl</em>.
     */
    private Map<PKValue, EntityRow> pkIndex = new HashMap<PKValue, EntityRow>();

    private boolean isMutable = true;
    /**
     * This field is null when the three-argument constructor receives null; changeLog() then
     * creates the log on first use.
     */
    private DOChangeLog changeLog;

    public EntityDOImpl(EntityDefn entityDefn, Object[] mainRowValues)
    {
        this.entityDefn = entityDefn;
        this.changeLog = new EntityDOChangeLog(this.entityDefn);
        String mainTableName = this.entityDefn.mainTableName();
        // The return value of fillColumnValues is ignored, so any filling it does happens on the
        // passed array before the row wraps it.
        entityDefn.meta().fillColumnValues(entityDefn().nTable(mainTableName), mainRowValues);
        this.mainRow = new EntityRowImpl(this, mainTableName, mainRowValues);
        addRowInternal(this.mainRow);

        // Unlike rows loaded by initData, the new main row is logged as an insert.
        this.changeLog.rowAdded(this.mainRow);
    }

    public EntityDOImpl(EntityDefn entityDefn, List<Object[]> rowValuesList)
    {
        this(entityDefn, null, rowValuesList);
    }

    public EntityDOImpl(EntityDefn entityDefn, DOChangeLog changeLog, List<Object[]> rowValuesList)
    {
        this.entityDefn = entityDefn;
        this.changeLog = changeLog;
        initData(rowValuesList);
    }

    /**
     * The main row is taken only from the first array. Every array is then sliced once per element
     * table. For example, with a 3-column main table and element tables A (2 columns) and B (4
     * columns), A reads indices 3–4 and B reads indices 5–8. A row repeated across arrays by the
     * join is added only once, thanks to the key check. A slice with a null key column produces no
     * row.
     */
    private void initData(List<Object[]> rowValuesList)
    {
        if (rowValuesList == null || rowValuesList.size() == 0)
        {
            throw new IllegalArgumentException("Problem while creating EntityDO object. Data is Empty");
        }
        // For both main row and also other rows of *any* table
        EntityRow erow;
        String mainTableName = this.entityDefn.mainTableName();
        NTable mainTable = this.entityDefn.nTable(mainTableName);
        this.mainRow = createEntityRow(mainTableName, mainTable, rowValuesList.get(0), 0);
        addRowInternal(this.mainRow);
        List<String> elementTableNames = this.entityDefn.elementTableNames();
        for (Object[] rowValues : rowValuesList)
        {
            // The offset restarts after the main columns for every array.
            int offset = mainTable.columnCount();
            for (String elementTableName : elementTableNames)
            {
                NTable elementTable = entityDefn.nTable(elementTableName);
                erow = createEntityRow(elementTableName, elementTable, rowValues, offset);

                if (erow != null && findRow(erow.PKValue()) == null)
                {
                    addRowInternal(erow);
                }
                offset = offset + elementTable.columnCount();
            }
        }
    }

    private EntityRow createEntityRow(String tableName, NTable table, Object[] dsRowValues, int offset)
    {
        int columnCount = table.columnCount();
        Object[] values = new Object[columnCount];
        // Copying stops at whichever ends first, the table's columns or the array, so a short
        // array leaves trailing values null. Returning null signals that no row exists for this
        // slice; column(i + 1) takes a one-based position.
        for (int i = 0, j = offset; i < columnCount && j < dsRowValues.length; i++, j++)
        {
            values[i] = dsRowValues[j];
            if (values[i] == null && table.column(i + 1).isKey())
            {
                return null;
            }
        }
        return new EntityRowImpl(this, tableName, values);
    }

    private void assertMutability()
    {
        if (!isMutable)
        {
            throw new UnsupportedOperationException("This EntityDO is NOT modifyable !!");
        }
    }

    private void assertTableName(String tableName)
    {
        if (!this.entityDefn.hasTable(tableName))
        {
            throw new IllegalArgumentException("Table [" + tableName + "] is not part of this EntityDO");
        }
    }

    private void assertElementTableName(String tableName)
    {
        if (!this.entityDefn.hasElementTable(tableName))
        {
            throw new IllegalArgumentException("Table [" + tableName + "] is not a ElementTable in this EntityDO");
        }
    }

    // ----------------------------------------------------------------
    // ------------ GET recent values only ----------------------------
    // ----------------------------------------------------------------
    public EntityDefn entityDefn()
    {
        return this.entityDefn;
    }

    public EntityRow mainRow()
    {
        return this.mainRow;
    }

    public boolean isMutable()
    {
        return this.isMutable;
    }

    /**
     * Checks the table name first. A table with no rows, or with an emptied list, gives false.
     */
    public boolean hasRowsFrom(String tableName)
    {
        assertTableName(tableName);
        List<EntityRow> rows = this.dataMap.get(tableName);
        return rows != null ? !rows.isEmpty() : false;
    }

    /**
     * Only element tables are accepted here, so looking up a main-table row needs the PKValue
     * overload.
     */
    public EntityRow findRow(String tableName, Object... pkValues)
    {
        assertElementTableName(tableName);
        return this.pkIndex.get(new PKValue(tableName, entityDefn.nTable(tableName), pkValues));
    }

    public EntityRow findRow(PKValue pkValue)
    {
        return this.pkIndex.get(pkValue);
    }

    /**
     * On a table with no rows, get(0) on the empty list throws IndexOutOfBoundsException.
     * deleteFirstRow calls hasRowsFrom first to avoid this.
     */
    public EntityRow firstRow(String tableName)
    {
        return rowsInternal(tableName).get(0);
    }

    public EntityRowList rows(String tableName)
    {
        // Wraps the live internal list, not a copy.
        return new EntityRowListImpl(this, tableName, rowsInternal(tableName), true);
    }

    List<EntityRow> rowsInternal(String tableName)
    {
        assertTableName(tableName);
        List<EntityRow> rows = this.dataMap.get(tableName);
        return rows != null ? rows : Collections.emptyList();
    }

    /**
     * Each parentRow result is discarded, so any failure for a missing parent has to come from
     * parentRow itself.
     */
    private void assertParentRowsArePresent(EntityRow entityRow)
    {
        for (String pTableName : this.entityDefn.getParentTablesOf(entityRow.tableName()))
        {
            entityRow.parentRow(pTableName);
        }
    }

    public EntityRow addRow(NRow nRow)
    {
        return addRow(nRow.tableName(), nRow.values());
    }

    public EntityRow addRow(String tableName, Object... values)
    {
        // The order of steps is: fill values, reject a duplicate key, check parents, index the
        // row, then log the insert. A failure before addRowInternal leaves both the rows and the
        // log unchanged.
        assertMutability();
        assertElementTableName(tableName);
        this.entityDefn.meta().fillColumnValues(entityDefn().nTable(tableName), values);
        EntityRow entityRow = new EntityRowImpl(this, tableName, values);
        if (findRow(entityRow.PKValue()) != null)
        {
            throw new IllegalArgumentException("Row {" + entityRow + "} is already present");
        }
        assertParentRowsArePresent(entityRow);
        addRowInternal(entityRow);
        changeLog().rowAdded(entityRow);
        return entityRow;
    }

    public EntityRow addOrUpdateRow(NRow nRow)
    {
        return addOrUpdateRow(nRow.tableName(), nRow.values());
    }

    public EntityRow addOrUpdateRow(String tableName, Object... values)
    {
        assertMutability();
        assertElementTableName(tableName);
        this.entityDefn.meta().fillColumnValues(this.entityDefn.nTable(tableName), values);
        // The new row is built first so that its key can be computed for the lookup.
        EntityRow newRow = new EntityRowImpl(this, tableName, values);
        EntityRow entityRow = findRow(newRow.PKValue());
        if (entityRow != null)
        {
            // An existing row is replaced through a delete followed by an add, which the change
            // log merges into a single update. Only the row itself is taken out: its child rows
            // stay, with their logged changes, and match the new row on the same key.
            rowsInternal(entityRow.tableName()).remove(entityRow);
            this.pkIndex.remove(entityRow.PKValue());
            changeLog().rowDeleted(entityRow);
        }
        assertParentRowsArePresent(newRow);
        addRowInternal(newRow);
        changeLog().rowAdded(newRow);
        return newRow;
    }

    public EntityRow attachRow(EntityRow entityRow)
    {
        // The given row object is indexed as is, with no fillColumnValues call. Because nothing is
        // logged, the change log never sees this row.
        assertMutability();
        assertElementTableName(entityRow.tableName());
        if (findRow(entityRow.PKValue()) != null)
        {
            throw new IllegalArgumentException("Row {" + entityRow + "} is already present");
        }

        assertParentRowsArePresent(entityRow);
        addRowInternal(entityRow);
        // NO CHANGELOG ENTRY, THIS CALL CAN BE IGNORED BY CHANGELOG

        return entityRow;
    }

    /**
     * New rows are appended, so each table's list keeps insertion order. pkIndex.put overwrites
     * any row already stored under the same key.
     */
    private void addRowInternal(EntityRow entityRow)
    {
        List<EntityRow> entityRows = this.dataMap.get(entityRow.tableName());
        if (entityRows == null)
        {
            entityRows = new ArrayList<EntityRow>();
            this.dataMap.put(entityRow.tableName(), entityRows);
        }
        entityRows.add(entityRow);
        this.pkIndex.put(entityRow.PKValue(), entityRow);
    }

    public EntityRow deleteRow(String tableName, Object... pkValues)
    {
        // The key is built directly from the table name and values. The single-argument overload
        // then checks only assertTableName, so main-table keys also pass through.
        return deleteRow(new PKValue(tableName, entityDefn.nTable(tableName), pkValues));
    }

    public EntityRow deleteRow(PKValue pkValue)
    {
        assertMutability();
        assertTableName(pkValue.tableName());
        EntityRow entityRow = findRow(pkValue);
        // A missing key returns null and logs nothing.
        if (entityRow == null)
        {
            return null;
        }
        deleteRowInternal(entityRow);
        changeLog().rowDeleted(entityRow);
        return entityRow;
    }

    public EntityRow deleteFirstRow(String tableName)
    {
        assertMutability();
        assertTableName(tableName);
        // Deletes the earliest-added row still present in that table.
        EntityRow entityRow = hasRowsFrom(tableName) ? firstRow(tableName) : null;
        if (entityRow == null)
        {
            return null;
        }
        deleteRowInternal(entityRow);
        changeLog().rowDeleted(entityRow);
        return entityRow;
    }

    public boolean detachRow(EntityRow entityRow)
    {
        assertMutability();
        assertElementTableName(entityRow.tableName());
        // Presence is checked by key, but it is the given object that is removed. No delete is
        // logged; child rows are still cascaded and their log entries erased.
        if (findRow(entityRow.PKValue()) != null)
        {
            deleteRowInternal(entityRow);
            // NO CHANGELOG ENTRY, THIS CALL CAN BE IGNORED BY CHANGELOG
            return true;
        }
        return false;
    }

    /**
     * Works depth-first: child rows are removed before their parent, and each child's log entries
     * are erased through removeLogEntry. As a result, when a parent with two child rows is
     * deleted, only the parent's delete is logged by the caller.
     */
    private void deleteRowInternal(EntityRow entityRow)
    {
        for (String childTable : this.entityDefn.getChildTablesOf(entityRow.tableName()))
        {
            EntityRowList childRows = entityRow.childRows(childTable);
            for (EntityRow childRow : childRows)
            {
                deleteRowInternal(childRow);
                changeLog().removeLogEntry(childRow);
            }
        }
        // List removal matches the row through equals.
        rowsInternal(entityRow.tableName()).remove(entityRow);
        this.pkIndex.remove(entityRow.PKValue());
    }

    public DOChangeLog changeLog()
    {
        if (this.changeLog == null)
        {
            this.changeLog = new EntityDOChangeLog(this.entityDefn);
        }
        return this.changeLog;
    }

    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        buff.append("\n").append("main-row: ").append(this.mainRow);
        buff.append("\n").append("other-rows: {");
        for (String elementTableName : this.entityDefn.elementTableNames())
        {
            buff.append(rows(elementTableName).toString(1));
        }
        buff.append("\n}");
        if (this.changeLog != null && !this.changeLog.isEmpty())
        {
            buff.append("\n").append("change-log: {").append(this.changeLog.toString(1)).append("\n}");
        }
        return buff.toString();
    }

    void updatePKIndex(EntityRow entityRow)
    {
        // re-key the row: drop the entry under actualPK, index it under PKValue
        this.pkIndex.remove(entityRow.actualPK());
        this.pkIndex.put(entityRow.PKValue(), entityRow);
    }

    /**
     * Copies every table's rows to NRowData, including the main row, which sits in dataMap as well
     * as being passed separately. A table whose rows were all deleted keeps its key, mapped to an
     * empty immutable list.
     */
    public EntityDOData toEntityDOData(String entityDefnId)
    {
        Map<String, List<NRowData>> newDataMap = new CaseInsensitiveMap<String, List<NRowData>>();
        for (String tableName : this.dataMap.keySet())
        {
            List<EntityRow> rows = dataMap.get(tableName);
            if (rows.isEmpty())
            {
                newDataMap.put(tableName, Collections.<NRowData> emptyList());
            }
            else
            {
                List<NRowData> newRows = new ArrayList<NRowData>(rows.size());
                for (EntityRow row : rows)
                {
                    newRows.add(row.toNRowData());
                }
                newDataMap.put(tableName, newRows);
            }
        }
        return new EntityDOData(entityDefnId, this.mainRow.toNRowData(), newDataMap);
    }
}
