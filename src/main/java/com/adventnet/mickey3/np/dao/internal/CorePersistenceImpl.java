/*
 * Runs SQL through a JDBCUtil, both for caller-built SqlObject statements and for table-level row
 * operations, and turns each SQLException into an NPersistenceException that carries the error
 * code and the SQL with its parameters. Row operations look up an NTable by name in the Meta's
 * table store and have the Meta's SQL generator build the statement. Key or filter values are
 * bound through the optional ParamsHook before execution. Small handler classes consume result
 * sets into an NDataSet, raw value arrays or DBRow objects. Saving a change log walks the entity's
 * tables in sorted order on one connection and writes the collected log lines as one block at the
 * end.
 */
package com.adventnet.mickey3.np.dao.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NPersistenceException;
import com.adventnet.mickey3.np.dao.CorePersistence;
import com.adventnet.mickey3.np.dao.DataSourceFilter;
import com.adventnet.mickey3.np.dao.JDBCUtil;
import com.adventnet.mickey3.np.dao.Limit;
import com.adventnet.mickey3.np.dao.OrderBy;
import com.adventnet.mickey3.np.dao.ParamsHook;
import com.adventnet.mickey3.np.dao.ResultSetHandler;
import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityDOList;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOListImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataset.NDataSet;
import com.adventnet.mickey3.np.internal.DBRowImpl;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.sqlgen.NSqlGenerator;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.MyCollections;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class CorePersistenceImpl implements CorePersistence {
    private JDBCUtil jdbc;
    private Meta meta;
    /**
     * Read from meta once in the constructor; when it is null, every processParams and
     * appendParams call below hands back its input unchanged.
     */
    private ParamsHook paramsHook;

    public CorePersistenceImpl(JDBCUtil jdbc, Meta meta) {
        this.jdbc = jdbc;
        this.meta = meta;
        this.paramsHook = meta.paramsHook();

    }

    @Override
    public Meta meta() {
        return this.meta;
    }

    /**
     * Wraps the whole ResultSet in an NDataSet built against the select statement. dataSet()
     * throws IllegalStateException if it is read before jdbc has called handleResultSet.
     */
    private static class SelectResultSetHandler implements ResultSetHandler {
        private SelectSql sqlObj;
        private NDataSet dataSet;

        private SelectResultSetHandler(SelectSql sqlObj) {
            this.sqlObj = sqlObj;
        }

        @Override
        public void handleResultSet(ResultSet resultSet) throws SQLException {
            this.dataSet = new NDataSet(this.sqlObj, resultSet);
        }

        private NDataSet dataSet() {
            if (dataSet == null) {
                throw new IllegalStateException("Not yet initialized");
            }
            return this.dataSet;
        }
    }

    /**
     * Copies each row into its own Object[] sized to the column count, so callers get raw values
     * with no table mapping.
     */
    private static class RowValuesResultSetHandler implements ResultSetHandler {
        private List<Object[]> rowValuesList;

        private RowValuesResultSetHandler() {
            this.rowValuesList = new ArrayList<Object[]>();
        }

        @Override
        public void handleResultSet(ResultSet rs) throws SQLException {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] rowValues = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns are 1-based while the array is 0-based; with 3 columns,
                    // getObject(1..3) fills slots 0..2.
                    rowValues[i] = rs.getObject(i + 1);
                }
                this.rowValuesList.add(rowValues);
            }
        }

        private List<Object[]> rowValuesList() {
            return this.rowValuesList;
        }
    }

    /**
     * Same positional copy as RowValuesResultSetHandler, but each row is wrapped as a DBRowImpl of
     * the given table. Values therefore keep the column order of the generated SELECT.
     */
    private static class DBRowResultSetHandler implements ResultSetHandler {
        private NTable nTable;
        private List<DBRow> dbRows;

        private DBRowResultSetHandler(NTable nTable) {
            this.nTable = nTable;
            this.dbRows = new ArrayList<DBRow>();
        }

        @Override
        public void handleResultSet(ResultSet rs) throws SQLException {
            int columnCount = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] values = new Object[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                dbRows.add(new DBRowImpl(this.nTable, values));
            }
        }

        private List<DBRow> dbRows() {
            return this.dbRows;
        }
    }

    /**
     * Only SELECT is rejected; every other statement type passes.
     */
    private void assertWriteSql(SqlObject sqlObj) {
        if (sqlObj.type() == SqlObject.TYPE.SELECT) {
            throw new IllegalArgumentException(
                    "The specified query{" + sqlObj.sqlString() + "} is a Select "
                            + "Query. Select Query NOT allowed here.");
        }
    }

    /**
     * Counts only user-supplied parameters; the hook's processParams runs afterwards on the
     * checked array.
     */
    private void assertParamsLength(SqlObject sqlObj, Object[] params) {
        int expected = sqlObj.paramsInfo().userParamsCount();
        if (params.length != expected) {
            throw new IllegalArgumentException(
                    "Expecting [" + expected + "] params. But "
                            + "[" + params.length + "] params are passed.Problem while executing the query {" + sqlObj
                            .sqlString() + "}");
        }
    }

    /**
     * A row array must hold exactly one entry per table column; for a 4-column table, 3 or 5
     * values fail.
     */
    private void assertParamsLength(NTable ntable, Object[] params) {
        int expected = ntable.columnCount();
        if (params.length != expected) {
            throw new IllegalArgumentException("Expecting [" + expected + "] params(s). But, [" + params.length
                    + "] params are passed");
        }
    }

    /**
     * Compares only against the key columns of the entity's main table, and unlike validatePK it
     * does not reject null key values.
     */
    private void assertPKLength(EntityDefn entityDefn, int inputPKSize) {
        int expected = entityDefn.nTable(entityDefn.mainTableName()).PKColumns().size();
        if (inputPKSize != expected) {
            throw new IllegalArgumentException(
                    "Expecting [" + expected + "] Primary Key(s). But, [" + inputPKSize + "] Primary Keys are passed.");
        }
    }

    /**
     * Checks the count first, then nulls, and names the first null key column; for a two-column
     * key, {5, null} fails on the second column.
     */
    private void validatePK(NTable ntable, Object[] pkValues) {
        int expected = ntable.PKColumns().size();
        if (pkValues.length != expected) {
            throw new IllegalArgumentException(
                    "Expecting [" + expected + "] Primary Key(s). But, [" + pkValues.length + "] Primary Keys are passed.");
        } else {
            for (int i = 0; i < pkValues.length; ++i) {
                if (pkValues[i] == null) {
                    throw new IllegalArgumentException("Null value passed for PK column [" + ntable.PKColumns().get(i) + "]");
                }
            }
        }
    }

    @Override
    public <T extends ResultSetHandler> T executeQuery(SqlObject sqlObj, T resultSetHandler, Object... params) throws
            NPersistenceException {
        // A null varargs array becomes the empty default, so a statement without placeholders may
        // be called with null. No type check is made here, so write statements also pass.
        params = (params == null) ? Utils.EMPTY_ARR : params;
        assertParamsLength(sqlObj, params);
        return executeQueryInternal(sqlObj.sqlString(), resultSetHandler, processParams(sqlObj.paramsInfo(), params));
    }

    @Override
    public int executeUpdate(SqlObject sqlObj, Object... params) throws NPersistenceException {
        assertWriteSql(sqlObj);
        params = (params == null) ? Utils.EMPTY_ARR : params;
        assertParamsLength(sqlObj, params);
        // INSERT parameters skip the hook's processParams; every other write type goes through it.
        return executeUpdate(sqlObj.sqlString(),
                sqlObj.type() == SqlObject.TYPE.INSERT ? params : processParams(sqlObj.paramsInfo(), params));
    }

    @Override
    public int[] executeBatch(SqlObject sqlObj, Collection<Object[]> paramsList) throws NPersistenceException {
        assertWriteSql(sqlObj);
        if (paramsList == null || paramsList.isEmpty()) {
            throw new IllegalArgumentException("Params Collection<Object[]> is Empty..");
        }
        // Every entry is length-checked before anything runs, so one bad entry fails the whole
        // batch with nothing executed.
        for (Object[] params : paramsList) {
            params = (params == null) ? Utils.EMPTY_ARR : params;
            assertParamsLength(sqlObj, params);
        }
        return executeBatch(sqlObj.sqlString(),
                sqlObj.type() == SqlObject.TYPE.INSERT ? paramsList : processParams(sqlObj.paramsInfo(), paramsList));
    }

    @Override
    public DBRow fetchRow(String tableName, Object... pkValues) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
        validatePK(ntable, pkValues);

        // Generated SQL has no ParamsInfo, so key values go through appendParams rather than
        // processParams.
        String selectSql = meta.sqlGenerator().generateFetchRowSql(ntable);
        List<DBRow> dbRows = executeQueryInternal(selectSql, new DBRowResultSetHandler(ntable), appendParams(pkValues)).dbRows();
        // Returns null when no row matches; only the first row is used.
        return dbRows.isEmpty() ? null : dbRows.get(0);
    }

    @Override
    public List<DBRow> fetchRows(String tableName, String filter) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        // DataSourceFilter parses the filter against the table's columns, giving a SQL fragment
        // and the values it binds in order.
        DataSourceFilter filterObj = DataSourceFilter.$(
                filter, new DataSourceFilter.NTableColumnProvider(ntable)
        );
        String selectSql = meta.sqlGenerator().generateFetchRowsSql(ntable, filterObj.filterStr());
        return executeQueryInternal(selectSql, new DBRowResultSetHandler(ntable), appendParams(filterObj.params())).dbRows();
    }

    @Override
    public DBRow insertRow(String tableName, Object... columnValues) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        columnValues = columnValues == null ? Utils.EMPTY_ARR : columnValues;
        // Steps run in this order: length check, column filling by meta, validation, then the
        // insert. An invalid row therefore fails before the database is touched.
        assertParamsLength(ntable, columnValues);

        String insertSql = meta.sqlGenerator().generateInsertRowSql(ntable);
        meta.fillColumnValues(ntable, columnValues);
        DBRow dbRow = new DBRowImpl(ntable, columnValues);

        dbRow.validate();
        this.executeUpdate(insertSql, dbRow.values());
        return dbRow;
    }

    @Override
    public List<DBRow> insertRows(String tableName, Collection<Object[]> columnValuesList) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        String insertSql = meta.sqlGenerator().generateInsertRowSql(ntable);
        // A null collection throws NullPointerException here. Every row is validated before the
        // single batch runs, so one invalid row stops the whole insert.
        List<DBRow> toRet = new ArrayList<DBRow>(columnValuesList.size());
        for (Object[] columnValues : columnValuesList) {
            columnValues = (columnValues == null) ? Utils.EMPTY_ARR : columnValues;
            assertParamsLength(ntable, columnValues);

            meta.fillColumnValues(ntable, columnValues);
            DBRow dbRow = new DBRowImpl(ntable, columnValues);

            dbRow.validate();
            toRet.add(dbRow);
        }
        // The batch goes through the private executeBatch, so these values are not passed to the
        // ParamsHook.
        this.executeBatch(insertSql, columnValuesList);
        return toRet;
    }

    /**
     * Returns true when at least one row was updated; a key that matches nothing gives false.
     */
    public boolean updateRow(String tableName, Map<String, Object> dirtyEntries, Object... pkValues) throws
            NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
        validatePK(ntable, pkValues);

        String updateSql = meta.sqlGenerator().generateUpdateRowSql(ntable, dirtyEntries);
        // The generated SQL takes the dirty values as parameters, in the map's order, followed by
        // the key values.
        int result = executeUpdate(updateSql, appendParams(Utils.mergeArrays(dirtyEntries.values().toArray(), pkValues)));
        return result != 0;
    }

    @Override
    public int updateRows(String tableName, Map<String, Object> dirtyEntries, String filter) throws
            NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        DataSourceFilter filterObj = DataSourceFilter.$(
                filter, new DataSourceFilter.NTableColumnProvider(ntable)
        );
        String updateSql = meta.sqlGenerator().generateUpdateRowsSql(ntable, dirtyEntries, filterObj.filterStr());
        // Dirty values are bound first, then filter values; dirty {a=1, b=2} with filter params
        // [7] binds [1, 2, 7]. The result is the affected-row count.
        return executeUpdate(updateSql, appendParams(Utils.mergeArrays(dirtyEntries.values().toArray(), filterObj.params())));
    }

    @Override
    public boolean deleteRow(String tableName, Object... pkValues) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        pkValues = pkValues == null ? Utils.EMPTY_ARR : pkValues;
        validatePK(ntable, pkValues);

        String deleteSql = meta.sqlGenerator().generateDeleteRowSql(ntable);
        int result = this.executeUpdate(deleteSql, appendParams(pkValues));
        return result != 0;
    }

    @Override
    public int deleteRows(String tableName, String filter) throws NPersistenceException {
        NTable ntable = meta.tableStore().$(tableName);
        DataSourceFilter filterObj = DataSourceFilter.$(
                filter, new DataSourceFilter.NTableColumnProvider(ntable)
        );
        String deleteSql = meta.sqlGenerator().generateDeleteRowsSql(ntable, filterObj.filterStr());
        return this.executeUpdate(deleteSql, appendParams(filterObj.params()));
    }

    @Override
    public NDataSet fetchDataSet(SqlObject sqlObj, Object... params) throws NPersistenceException {
        params = (params == null) ? Utils.EMPTY_ARR : params;
        assertParamsLength(sqlObj, params);
        return executeQueryInternal(sqlObj.sqlString(), new SelectResultSetHandler((SelectSql) sqlObj),
                processParams(sqlObj.paramsInfo(), params)).dataSet();
    }

    @Override
    public EntityDO fetchEntityDO(EntityDefn entityDefn, String filter, Object[] pkValues) throws NPersistenceException {
        pkValues = (pkValues == null) ? Utils.EMPTY_ARR : pkValues;
        // The key count must match the main table's key columns before any SQL is built.
        assertPKLength(entityDefn, pkValues.length);
        DataSourceFilter filterObj = DataSourceFilter.$(filter,
                new DataSourceFilter.EntityDefnColumnProvider(entityDefn));
        String sql = meta.sqlGenerator().getEntityDOSql(entityDefn, filterObj.filterStr());

        // Filter values come before the key values; one filter param 'x' with key {10} binds ['x',
        // 10]. No rows returns null.
        List<Object[]> rowValuesList = executeQueryInternal(sql, new RowValuesResultSetHandler(),
                appendParams(Utils.mergeArrays(filterObj.params(), pkValues))).rowValuesList();
        if (rowValuesList.isEmpty()) {
            return null;
        }
        return new EntityDOImpl(entityDefn, rowValuesList);
    }

    @Override
    public EntityDOList fetchEntityDOList(EntityDefn entityDefn, String filter, OrderBy[] orderByArr, Limit limit) throws
            NPersistenceException {

        DataSourceFilter filterObj = DataSourceFilter.$(
                filter, new DataSourceFilter.EntityDefnColumnProvider(entityDefn)
        );
        String sql = meta.sqlGenerator().getEntityDOListSql(entityDefn, filterObj.filterStr(), orderByArr, limit);

        List<Object[]> rowValuesList = executeQueryInternal(sql, new RowValuesResultSetHandler(), appendParams(filterObj.params()))
                .rowValuesList();
        // An empty result gives null rather than an empty list.
        if (rowValuesList.isEmpty()) {
            return null;
        }
        return new EntityDOListImpl(entityDefn, rowValuesList);
    }

    @Override
    public void saveEntityDO(EntityDO entityDO) throws NPersistenceException {
        saveChangeLog(entityDO.changeLog());
    }

    @Override
    public void saveEntityDOList(EntityDOList entityDOList) throws NPersistenceException {
        saveChangeLog(entityDOList.changeLog());
    }

    /**
     * All statements share one connection from jdbc. changeLog.clear() runs only after every table
     * succeeds, so after any exception the log keeps its entries. The finally block closes the
     * connection and writes the collected lines even on failure.
     */
    private void saveChangeLog(DOChangeLog changeLog) throws NPersistenceException {
        Connection conn = null;
        List<String> logList = new ArrayList<String>();
        try {
            conn = jdbc.getConnection();
            Collection<String> tableNames = changeLog.entityDefn().sortedTableNames();
            for (String tableName : tableNames) {
                // Within each table, inserts run first, then updates, then deletes; tables follow
                // sortedTableNames order.
                insertRows(logList, conn, changeLog, tableName);
                updateRows(logList, conn, changeLog, tableName);
                deleteRows(logList, conn, changeLog, tableName);
            }
            changeLog.clear();
        } catch (SQLException exp) {
            throw new NPersistenceException("SQL Error:[" + exp.getErrorCode() + "]", exp);
        } finally {
            jdbc.Close(conn);
            doLogging(logList);
        }
    }

    /**
     * Writes start and end markers around the collected lines, even when the list is empty.
     */
    private void doLogging(List<String> logRecordList) {
        Logger dbLogger = jdbc.dbLogger();
        dbLogger.info("=============>");
        for (String logRecord : logRecordList) {
            dbLogger.info(logRecord);
        }
        dbLogger.info("<=============");
    }

    /**
     * The insert SQL is generated once per table and reused for every added row. Row values are
     * bound as they are, without the ParamsHook.
     */
    private void insertRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName) throws
            NPersistenceException {
        Collection<EntityRow> rows = changeLog.addedRows(tableName);
        if (rows.isEmpty()) {
            return;
        }
        String sql = meta.sqlGenerator().generateInsertRowSql(changeLog.entityDefn().nTable(tableName));
        for (EntityRow row : rows) {
            validateRow(row);
            executeUpdate(logList, conn, sql, row.values());
        }
    }

    /**
     * No early return is needed; an empty collection simply skips the loop.
     */
    private void updateRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName) throws
            NPersistenceException {
        Collection<EntityRow> rows = changeLog.updatedRows(tableName);
        for (EntityRow row : rows) {
            validateRow(row);
            // Update SQL is generated per row because each row can have different dirty columns.
            // Their values are bound first, then the row is located by actualPK.
            List<Object> setValues = new ArrayList<Object>();
            for (String columnName : NSqlGenerator.updatedColumnNames(row)) {
                setValues.add(row.$(columnName));
            }
            executeUpdate(logList, conn, meta.sqlGenerator().generateUpdateRowSql(row),
                    appendParams(Utils.mergeArrays(setValues.toArray(), row.actualPK().values())));
        }
    }

    /**
     * Rows are located by actualPK, whose values go through appendParams. The delete SQL is built
     * once per table.
     */
    private void deleteRows(List<String> logList, Connection conn, DOChangeLog changeLog, String tableName) throws
            NPersistenceException {
        Collection<EntityRow> rows = changeLog.deletedRows(tableName);
        if (rows.isEmpty()) {
            return;
        }
        String sql = meta.sqlGenerator().generateDeleteRowSql(changeLog.entityDefn().nTable(tableName));
        for (EntityRow row : rows) {
            validateRow(row);
            executeUpdate(logList, conn, sql, appendParams(row.actualPK().values()));
        }
    }

    /**
     * Only dirty rows are validated; unchanged rows pass as they are.
     */
    private void validateRow(DBRow row) {
        if (row.isDirty()) {
            row.validate();
        }
    }

    private Object[] processParams(SqlObject.ParamsInfo paramsInfo, Object[] params) throws NPersistenceException {
        return paramsHook != null ? paramsHook.processParams(paramsInfo, params) : params;
    }

    private Object[] appendParams(Object[] params) throws NPersistenceException {
        return paramsHook != null ? paramsHook.appendParams(params) : params;
    }

    /**
     * Returns the caller's collection itself when there is no hook, otherwise a new list with each
     * array processed.
     */
    private Collection<Object[]> processParams(SqlObject.ParamsInfo paramsInfo, Collection<Object[]> paramsArr) throws
            NPersistenceException {
        if (paramsHook == null) {
            return paramsArr;
        }
        List<Object[]> newArr = new ArrayList<Object[]>();
        for (Object[] params : paramsArr) {
            newArr.add(paramsHook.processParams(paramsInfo, params));
        }
        return newArr;
    }

    /**
     * The exception message appends the parameter values to the SQL text to help trace the failing
     * call.
     */
    private <T extends ResultSetHandler> T executeQueryInternal(String sql, T resultSetHandler, Object... params)
            throws NPersistenceException {
        try {
            return jdbc.executeQuery(sql,resultSetHandler,params);
        } catch (SQLException exp) {
            throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {" + sql + Arrays
                    .toString(params) + "}", exp);
        }
    }

    private int executeUpdate(String sql, Object... params) throws NPersistenceException {
        try {
            return jdbc.executeUpdate(sql,params);
        } catch (SQLException exp) {
            throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {" + sql + Arrays
                    .toString(params) + "}", exp);
        }
    }

    /**
     * Uses the caller's connection and leaves closing it to saveChangeLog. A log line is added
     * only after the statement succeeds, using the connection's catalog name.
     */
    private int executeUpdate(List<String> logList, Connection conn, String sql, Object... params) throws
            NPersistenceException {
        try {
            int result = jdbc.executeUpdate(conn,sql,params);
            jdbc.doLogging(logList, conn.getCatalog(), sql, Arrays.toString(params));
            return result;
        } catch (SQLException exp) {
            throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng SQL {" + sql + Arrays
                    .toString(params) + "}", exp);
        }
    }

    /**
     * Batch failures render the whole parameter collection via MyCollections.toString.
     */
    private int[] executeBatch(String sql, Collection<Object[]> paramsList) throws NPersistenceException {
        try {
            return jdbc.executeBatch(sql,paramsList);
        } catch (SQLException exp) {
            throw new NPersistenceException("SQL Error [" + exp.getErrorCode() + "] while executng BATCH SQL" +
                    " {" + sql + MyCollections.toString(paramsList) + "}", exp);
        }
    }
}
