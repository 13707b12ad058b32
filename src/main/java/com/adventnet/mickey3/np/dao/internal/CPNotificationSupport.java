/*
 * Wraps another CorePersistence and forwards every call to it, adding row-change events sent
 * through a DataChangePublisher for writes on tables the publisher accepts. Reads and metadata
 * pass straight through. Inserted rows are built from the statement's literals and parameters,
 * while updated and deleted rows are fetched first, since afterwards they would be changed or
 * gone. Events go out only after the delegated write returns without an exception, so a write that
 * throws publishes nothing.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.DataChangePublisher;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.dataset.NDataSetRow;
import com.adventnet.mickey3.np.internal.DBRowImpl;
import com.adventnet.mickey3.np.internal.NRowImpl;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.internal.DeleteSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.UpdateSqlObject;
import com.adventnet.mickey3.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CPNotificationSupport implements CorePersistence
{
    /**
     * The wrapped persistence that performs every read and write; this class only builds event
     * rows from what it returns.
     */
    private CorePersistence cp;
    /**
     * Decides which tables are published and receives the added, updated and deleted row events.
     */
    private DataChangePublisher publisher;
    /**
     * Both collaborators are stored as given; neither is checked for null here.
     */
    public CPNotificationSupport(CorePersistence cp, DataChangePublisher publisher)
    {
        this.cp = cp;
        this.publisher = publisher;
    }

    /**
     * Metadata and plain reads change nothing, so they are forwarded with no event.
     */
    @Override
    public Meta meta()
    {
        return cp.meta();
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(SqlObject sqlObj, T resultSetHandler, Object ... params) throws NPersistenceException
    {
        return cp.executeQuery(sqlObj, resultSetHandler, params);
    }

    @Override
    public int executeUpdate(SqlObject sqlObj, Object ... params) throws NPersistenceException
    {
        // Statements touching no publishable table skip all the extra row building and queries, so
        // they cost nothing beyond the delegated call.
        if(! publisher.isPublishable(sqlObj.tableNames())) {
            return cp.executeUpdate(sqlObj, params);
        }

        // The statement type picks how event rows are built; each cast relies on sqlObj being the
        // SqlObject subclass matching its type.
        switch (sqlObj.type()) {
            case INSERT: {
                return executeInsertAndPublish((InsertSqlObject)sqlObj, params);
            }
            case UPDATE: {
                return executeUpdateAndPublish((UpdateSqlObject)sqlObj, params);
            }
            case DELETE: {
                return executeDeleteAndPublish((DeleteSqlObject)sqlObj, params);
            }
            // Any non-DML type, such as a query, is rejected before anything is run.
            default: {
                throw new IllegalArgumentException("Specified SQL{" +sqlObj.sqlString()+ "} is not a DML");
            }
        }
    }

    private int executeInsertAndPublish(InsertSqlObject insertSqlObj, Object[] params) throws NPersistenceException
    {
        // Insert rows can be built after the write because they come only from the statement text
        // and params, not from the database.
        int result = cp.executeUpdate(insertSqlObj, params);

        publisher.publishRowAddedEvent(insertSqlObj.firstTableName(), createInsertRows(insertSqlObj, params));

        return result;
    }

    /**
     * Builds one NRow per VALUES tuple. Each "?" takes the next entry of params, and the index
     * keeps counting across tuples, while a literal is converted by the column at the same
     * position. Example: tuples ("?", "5") and ("?", "?") with params [a, b, c] give rows [a,
     * converted 5] and [b, c].
     */
    private List<NRow> createInsertRows(InsertSqlObject insertSqlObj, Object[] params) throws NMetaException
    {
        List<NRow> toRet = new ArrayList<>();

        NTable table = cp.meta().tableStore().$(insertSqlObj.firstTableName());

        int paramIndex = 0;
        for (String[] rowValue : insertSqlObj.rowValuesList()) {
            Object[] values = new Object[rowValue.length];
            for (int i = 0; i < rowValue.length; i++) {
                if ("?".equals(rowValue[i])) {
                    values[i] = params[paramIndex++];
                } else {
                    // Column numbers start at 1, so value index i maps to column i+1; the tuple's
                    // values must therefore follow the table's column order.
                    values[i] = table.column(i+1).toObject(rowValue[i]);
                }
            }
            toRet.add(new NRowImpl(table.name(), table, values));
        }
        return toRet;
    }

    private int executeDeleteAndPublish(DeleteSqlObject delSqlObj, Object[] params) throws NPersistenceException
    {
        // The rows must be read before the delete runs, since afterwards they can no longer be
        // fetched.
        Collection<NRow> rows = createDeleteRows(delSqlObj, params);
        int result = cp.executeUpdate(delSqlObj, params);
        publisher.publishRowDeletedEvent(delSqlObj.firstTableName(), rows);
        return result;
    }

    private List<NRow> createDeleteRows(DeleteSqlObject delSqlObj, Object[] params) throws NPersistenceException
    {
        List<NRow> toRet = new ArrayList<>();

        NTable table = cp.meta().tableStore().$(delSqlObj.firstTableName());
        // The affected-rows query is run with the delete's own params, and each result row becomes
        // an NRow of the target table.
        NDataSet ds = cp.fetchDataSet(delSqlObj.affectedRowsQuery(), params);
        for(NDataSetRow dsRow : ds.rows()) {
            toRet.add(new NRowImpl(table.name(), table, dsRow.values()));
        }
        return toRet;
    }

    private int executeUpdateAndPublish(UpdateSqlObject updateSqlObj, Object[] params) throws NPersistenceException
    {
        // Old values are read before the update; afterwards the database would hold only the new
        // ones.
        List<DBRow> rows = createUpdatedRows(updateSqlObj, params);
        int result = cp.executeUpdate(updateSqlObj, params);
        this.publisher.publishRowUpdatedEvent(updateSqlObj.firstTableName(), rows);
        return result;
    }

    /**
     * Reads each row the update will touch and turns it into a DBRow holding the old values with
     * the SET values applied on top.
     */
    private List<DBRow> createUpdatedRows(UpdateSqlObject updateSqlObj, Object[] params) throws NPersistenceException
    {
        List<DBRow> toRet = new ArrayList<>();

        NTable table = cp.meta().tableStore().$(updateSqlObj.firstTableName());
        // The affected-rows query gets only the params that follow the SET clause, so the SET
        // parameters are stripped off first.
        NDataSet ds = cp.fetchDataSet(updateSqlObj.affectedRowsQuery(), paramsAfterSetClause(updateSqlObj, params));
        for(NDataSetRow dsRow : ds.rows()) {
            toRet.add(createDBRow(table, updateSqlObj.setClause(), dsRow.values(), params));
        }

        return toRet;
    }

    /**
     * Starts from the old column values, then sets each SET item in clause order. A "?" consumes
     * the next entry of params from the front, so SET parameters are expected first; a literal is
     * converted by the column. Example: SET a = ?, b = 3 with params [x, 7] sets a to x and b to
     * converted 3, leaving 7 unused here. Freezing the row keeps listeners from changing it.
     */
    private DBRow createDBRow(NTable table, UpdateSqlObject.SetClause setClause, Object[] oldValues, Object[] params)
    {
        DBRow row = new DBRowImpl(table, oldValues);
        int paramsIndex = 0;
        for(UpdateSqlObject.SetItem setItem : setClause.setItems()) {
            NColumn column = row.nTable().column(setItem.columnName());
            String colValueStr = setItem.columnVal();
            Object newValue = null;
            if("?".equals(colValueStr)) {
                newValue = params[paramsIndex++];
            } else {
                newValue = column.toObject(colValueStr);
            }
            row.set(column.name(), newValue);
        }

        row.makeImmutable();

        return row;
    }

    /**
     * Returns the params that follow the SET clause's own. Example: a SET clause with 2 params and
     * params [x, y, 7] yields [7]; exactly 2 params yields the shared empty array, and an empty
     * params array is returned unchanged.
     */
    private Object[] paramsAfterSetClause(UpdateSqlObject updateSqlObj, Object[] params) throws NMetaException
    {
        if(params.length == 0) {
            return params;
        }

        int setClauseParamsLength = updateSqlObj.setClause().noOfParams();
        if(setClauseParamsLength == params.length) {
            return Utils.EMPTY_ARR;
        }
        Object[] toRet = new Object[params.length - setClauseParamsLength];
        System.arraycopy(params, setClauseParamsLength, toRet, 0, toRet.length);
        return toRet;
    }

    @Override
    public int[] executeBatch(SqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException
    {
        // Same shortcut as the single-statement path: unpublishable tables go straight to the
        // delegate.
        if(! publisher.isPublishable(sqlObj.tableNames())) {
            return cp.executeBatch(sqlObj, paramsList);
        }

        switch (sqlObj.type()) {
            case INSERT: {
                return executeBatchInsertAndPublish((InsertSqlObject)sqlObj, paramsList);
            }
            case UPDATE: {
                return executeBatchUpdateAndPublish((UpdateSqlObject)sqlObj, paramsList);
            }
            case DELETE: {
                return executeBatchDeleteAndPublish((DeleteSqlObject)sqlObj, paramsList);
            }
            default: {
                throw new IllegalArgumentException("Specified Batch SQL{" +sqlObj.sqlString()+ "} is not a DML");
            }
        }
    }

    /**
     * Rows are built for every parameter set before the batch runs, and one added event covers the
     * whole batch.
     */
    private int[] executeBatchInsertAndPublish(InsertSqlObject insertSqlObj, Collection<Object[]> paramsList) throws NPersistenceException
    {
        Collection<NRow> rows = new ArrayList<>();
        for(Object[] params : paramsList) {
            rows.addAll(createInsertRows(insertSqlObj, params));
        }

        int[] result = cp.executeBatch(insertSqlObj, paramsList);

        this.publisher.publishRowAddedEvent(insertSqlObj.firstTableName(), rows);

        return result;
    }

    /**
     * Each parameter set runs its own affected-rows query before the batch, so a batch of n
     * updates costs n extra reads.
     */
    private int[] executeBatchUpdateAndPublish(UpdateSqlObject updateSqlObj, Collection<Object[]> paramsList) throws NPersistenceException
    {
        Collection<DBRow> rows = new ArrayList<>();
        for(Object[] params : paramsList) {
            rows.addAll(createUpdatedRows(updateSqlObj, params));
        }

        int[] result = cp.executeBatch(updateSqlObj, paramsList);

        this.publisher.publishRowUpdatedEvent(updateSqlObj.firstTableName(), rows);

        return result;
    }

    /**
     * As with a single delete, the rows are read first because the batch removes them.
     */
    private int[] executeBatchDeleteAndPublish(DeleteSqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException
    {
        Collection<NRow> rows = new ArrayList<>();
        for(Object[] params : paramsList) {
            rows.addAll(createDeleteRows(sqlObj, params));
        }

        int[] result = cp.executeBatch(sqlObj, paramsList);

        publisher.publishRowDeletedEvent(sqlObj.firstTableName(), rows);

        return result;
    }

    /**
     * Row fetches are forwarded unchanged; the write methods below also use the delegate's
     * versions to capture rows before changing them.
     */
    @Override
    public DBRow fetchRow(String tableName, Object ... pkValues) throws NPersistenceException
    {
        return cp.fetchRow(tableName, pkValues);
    }

    @Override
    public List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException
    {
        return cp.fetchRows(tableName, filter);
    }

    /**
     * Unlike the other write methods, no publishability check is made here; after a successful
     * insert the delegate's returned row is handed to the publisher.
     */
    public DBRow insertRow(String tableName, Object ... columnValues) throws NPersistenceException
    {
        DBRow row = cp.insertRow(tableName, columnValues);

        publisher.publishRowAddedEvent(tableName, Collections.singleton(row));

        return row;
    }

    public List<DBRow> insertRows(String tableName, Collection<Object[]> columnValuesList) throws NPersistenceException
    {
        // The rows returned by the delegate are published and returned as the same list object.
        List rows = cp.insertRows(tableName, columnValuesList);

        publisher.publishRowAddedEvent(tableName, rows);

        return rows;
    }

    public boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object ... pkValues) throws NPersistenceException
    {
        if (!this.publisher.isPublishable(tableName)) {
            return cp.updateRow(tableName, dirtyEntries, pkValues);
        }

        // The row is read before the update so its prior state is available; the event is sent
        // only when the update reported a change, with the new values set on top of the old ones.
        DBRow rowToBeUpdated = cp.fetchRow(tableName, pkValues);

        boolean result = cp.updateRow(tableName, dirtyEntries, pkValues);
        if (result) {
            this.publisher.publishRowUpdatedEvent(tableName, Collections.singleton(applyValues(rowToBeUpdated, dirtyEntries)));
        }

        return result;
    }

    public int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws NPersistenceException
    {
        if (!this.publisher.isPublishable(tableName)) {
            return cp.updateRows(tableName, dirtyEntries, filter);
        }

        // All rows the filter matches are read before the update, so their old values survive in
        // the published rows.
        List<DBRow> rowsToBeUpdated = cp.fetchRows(tableName, filter);

        int updateCount = cp.updateRows(tableName, dirtyEntries, filter);
        // A zero count publishes nothing; otherwise each fetched row gets the dirty entries
        // applied in place and is frozen before one event carries them all.
        if (updateCount > 0) {
            rowsToBeUpdated.forEach(row -> applyValues(row, dirtyEntries));
            this.publisher.publishRowUpdatedEvent(tableName, rowsToBeUpdated);
        }

        return updateCount;
    }

    /**
     * Like createDBRow: the update's values are set on the row read before it, which is then
     * frozen, so listeners get the old values as actual values and the new ones as values.
     */
    private static DBRow applyValues(DBRow row, Map<String, Object> values)
    {
        // Each entry sets one column by name, so the map keys must be column names of the row's
        // table.
        values.forEach(row::set);
        row.makeImmutable();
        return row;
    }

    public boolean deleteRow(String tableName, Object ... pkValues) throws NPersistenceException
    {
        if (!this.publisher.isPublishable(tableName)) {
            return cp.deleteRow(tableName, pkValues);
        }
        // Fetched first because the row can't be read once it is deleted.
        DBRow rowToBeDeleted = cp.fetchRow(tableName, pkValues);

        boolean result = cp.deleteRow(tableName, pkValues);
        // No event is sent when the delete reported nothing removed or the row was not found
        // beforehand.
        if(result && rowToBeDeleted != null) {
            publisher.publishRowDeletedEvent(tableName, Collections.singleton(rowToBeDeleted));
        }

        return result;
    }

    public int deleteRows(String tableName, String filter) throws NPersistenceException
    {
        if (!this.publisher.isPublishable(tableName)) {
            return cp.deleteRows(tableName, filter);
        }

        // Rows the filter matches are captured before deletion; one event carries them all when
        // the count shows anything was deleted.
        List rowsToBeDeleted = cp.fetchRows(tableName, filter);

        int updateCount = cp.deleteRows(tableName, filter);

        if (updateCount > 0 && rowsToBeDeleted != null) {
            publisher.publishRowDeletedEvent(tableName, rowsToBeDeleted);
        }

        return updateCount;
    }

    @Override
    public NDataSet fetchDataSet(SqlObject sqlObj, Object ... params) throws NPersistenceException
    {
        return cp.fetchDataSet(sqlObj, params);
    }

    @Override
    public EntityDO fetchEntityDO(EntityDefn entityDefn, String filter, Object[] pkValues) throws NPersistenceException
    {
        return cp.fetchEntityDO(entityDefn, filter, pkValues);
    }

    @Override
    public EntityDOList fetchEntityDOList(EntityDefn entityDefn, String filter, OrderBy[] orderByArr, Limit limit) throws NPersistenceException
    {
        return cp.fetchEntityDOList(entityDefn, filter, orderByArr, limit);
    }

    public void saveEntityDO(EntityDO entityDO) throws NPersistenceException
    {
        // The save clears the change log, so the rows to announce are taken from it first; they
        // are announced only after the save returns without an exception.
        List<Runnable> events = changeEvents(entityDO.entityDefn(), entityDO.changeLog());
        cp.saveEntityDO(entityDO);
        events.forEach(Runnable::run);
    }

    /**
     * Same deferred publishing as saveEntityDO, with the events taken from the list's change log.
     */
    public void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException
    {
        List<Runnable> events = changeEvents(entityDOList.entityDefn(), entityDOList.changeLog());
        cp.saveEntityDOList(entityDOList);
        events.forEach(Runnable::run);
    }

    /**
     * Builds one deferred task per table of the entity, in the definition's sorted table order,
     * each publishing added, then updated, then deleted rows. The change-log collections are
     * copied now, so the tasks keep these rows whatever the log holds later. If no table is
     * publishable, an empty list is returned and nothing is published.
     */
    private List<Runnable> changeEvents(EntityDefn entityDefn, DOChangeLog changeLog)
    {
        List<Runnable> events = new ArrayList<>();
        if (!this.publisher.isPublishable(entityDefn.sortedTableNames())) {
            return events;
        }
        for (String tableName : entityDefn.sortedTableNames()) {
            // Events carry the name from the table's NTable rather than the key the entity
            // definition uses.
            String actualName = entityDefn.nTable(tableName).name();
            Collection addedRows = new ArrayList<>(changeLog.addedRows(tableName));
            Collection updatedRows = new ArrayList<>(changeLog.updatedRows(tableName));
            Collection deletedRows = new ArrayList<>(changeLog.deletedRows(tableName));
            events.add(() -> {
                this.publisher.publishRowAddedEvent(actualName, addedRows);
                this.publisher.publishRowUpdatedEvent(actualName, updatedRows);
                this.publisher.publishRowDeletedEvent(actualName, deletedRows);
            });
        }
        return events;
    }
}
