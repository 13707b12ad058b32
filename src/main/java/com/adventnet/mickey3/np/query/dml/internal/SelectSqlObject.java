/*
 * Wraps a parsed SELECT statement. Construction runs SqlProcessor with a visitor over the table
 * store, keeping parameter info, table names and result columns, and maps each column's name and
 * alias to its 1-based position for getColumnIndex. metaDigest lazily sums the digests of the
 * referenced tables. toString prints the SQL, column names, table names and parameter info,
 * indented by a tab count.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * wrapper around SwisSQLAPI SelectQueryStatement
 *
 */
public class SelectSqlObject implements SelectSql {

  private String inputSql;
  private SelectQueryStatement sqs;
  private NTableStore tableStore;

  private ParamsInfo paramsInfo;
  private List<String> tableNames;

  /**
   * Keys are column names and aliases; values are 1-based positions.
   */
  private Map<String, Integer> columnIndexMap;
  private List<String> columnNames;

  /**
   * Zero marks a digest not yet computed.
   */
  private long metaDigest;


  /**
   * creates a SelectSqlObject based on the given NTableStore, 'SelectSql'.
   *
   * @param inputSql
   * @param sqs
   *  the SwissQLAPI SelectQueryStatement corresponding to the inputSql.
   * @param tableStore
   * @throws NMetaException
   */
  public SelectSqlObject(String inputSql, SelectQueryStatement sqs, NTableStore tableStore) throws NMetaException {
    // Keeps table names as written rather than fully scoped.
    this(inputSql, sqs, tableStore, false);
  }

  /**
   * creates a SelectSqlObject based on the given NTableStore, 'SelectSql'.
   *
   * @param inputSql
   * @param sqs
   *  the SwissQLAPI SelectQueryStatement corresponding to the inputSql.
   * @param tableStore
   * @param setFullyScopedTableNames
   *  if true, then the sql's table names will be fully-scoped.
   * @throws NMetaException
   */
  protected SelectSqlObject(String inputSql, SelectQueryStatement sqs, NTableStore tableStore, boolean setFullyScopedTableNames) throws NMetaException {
    this.inputSql = inputSql;
    this.sqs = sqs;
    this.tableStore = tableStore;

    initialize(setFullyScopedTableNames);
  }

  private void initialize(boolean setFullyScopedTableNames) throws NMetaException {
    final SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(tableStore);
    try {
      SqlProcessor.processSelectQueryStmt(this.sqs, visitor, true, setFullyScopedTableNames);
    }
    catch (Exception exp) {
      // Any exception from processing is rethrown as NMetaException carrying the input SQL.
      throw new NMetaException("Problem while processing the Select query {" + this.inputSql + "}", exp);
    }

    this.paramsInfo = visitor.paramsInfo();
    this.tableNames = Collections.unmodifiableList(visitor.tableNames());
    // Runs after processing so the visitor's column list is complete.
    initColumnNamesAndColIndexMap(visitor.columns());
  }


  private void initColumnNamesAndColIndexMap(List<SqlProcessor.Column> columns) {
    this.columnIndexMap = new HashMap<String, Integer>();
    this.columnNames = new ArrayList<String>(columns.size());

    // put replaces earlier entries, so on a duplicate key the later column wins, e.g. name "a" at
    // position 1 and alias "a" at position 3 make getColumnIndex("a") return 3.
    for (int i=0; i < columns.size(); i++) {
      final SqlProcessor.Column column = columns.get(i);

      // Holds each column's toString, not its bare name; list position i matches index i+1.
      columnNames.add(column.toString());

      columnIndexMap.put(column.name(), i+1);
      if (column.alias() != null) {
        columnIndexMap.put(column.alias(), i+1);
      }
    }
    columnNames = Collections.unmodifiableList(columnNames);
  }

  public String inputSql() {
    return this.inputSql;
  }

  public SqlObject.TYPE type() {
    return SqlObject.TYPE.SELECT;
  }

  public ParamsInfo paramsInfo() {
    return this.paramsInfo;
  }

  public List<String> columnNames() {
    return columnNames;
  }

  /**
   * Looks up the exact string key; an unknown name or alias throws NoSuchColumnException naming
   * the SQL.
   */
  public int getColumnIndex(String columnName) throws NoSuchColumnException {
    final Integer index = this.columnIndexMap.get(columnName);
    if (index == null) {
      throw new NoSuchColumnException("The column [" + columnName + "] is not available in this " +
              "Sql {" + inputSql + "}");
    }
    return index.intValue();
  }

  public List<String> tableNames() {
    return this.tableNames;
  }

  public String firstTableName() {
    return this.tableNames.get(0);
  }

  public String sqlString() {
    return this.inputSql;
  }

  public SelectQueryStatement sqs() {
    return sqs;
  }

  public long metaDigest() {
    if (this.metaDigest == 0L) {
      this.metaDigest = computeMetaDigest(tableStore, tableNames);
    }
    return this.metaDigest;
  }

  /**
   * A plain long sum of per-table digests, so table order does not matter and overflow wraps;
   * tables with digests 5 and 7 give 12.
   */
  static private long computeMetaDigest(NTableStore tableStore, List<String> tableNames) {
    long digest = 0;
    for (String tableName : tableNames) {
      digest += tableStore.$(tableName).metaDigest();
    }

    return digest;
  }

  @Override
  public String toString() {
    return toString(0);
  }

  public String toString(int noOfTabs) {
    final String tabs = Utils.tabs(noOfTabs);

    final StringBuilder buff = new StringBuilder();

    buff.append("\n"+tabs).append("sql: ").append(this.sqlString());
    buff.append("\n"+tabs).append("column-names: ").append(this.columnNames());
    buff.append("\n"+tabs).append("actual-table-names: ").append(this.tableNames());
    // Parameter info is nested one tab deeper inside braces.
    buff.append("\n"+tabs+"params-info: {").append(this.paramsInfo().toString(noOfTabs+1)).append("\n"+tabs+'}');

    return buff.toString();
  }

}
