/*
 * Wraps a parsed DELETE statement for the meta layer. Construction runs the statement through
 * SqlProcessor with a visitor over the Meta's table store, keeping the parameter info and table
 * names it finds, and rethrows any failure as NMetaException. On first request, affectedRowsQuery
 * rebuilds the delete as a SELECT on the same table with its WHERE, ORDER BY and LIMIT, turns that
 * into a SelectSqlObject through the Meta, caches it and drops the parsed statement.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;

import java.util.Collections;
import java.util.List;

/**
 * wrapper around SwisSQLAPI DeleteQueryStatement
 *
 */
public class DeleteSqlObject implements SqlObject {
  
  private String inputSql;
  /**
   * Read only by generateAffectedRowsSql; set to null once the affected-rows query is cached, so
   * the cache check must run before any later use.
   */
  private DeleteQueryStatement dqs = null;
  private Meta meta = null;

  private ParamsInfo paramsInfo;
  private List<String> tableNames = null;
  /**
   * Null until affectedRowsQuery first succeeds.
   */
  private SelectSqlObject affectedRowsQuery = null;

   /**
   * creates a DeleteSqlObject based on the given Meta, 'DeleteSql'
   *
   * @param inputSql
   * @param dqs
   *  the SwissQLAPI DeleteQueryStatement corresponding to the inputSql.
   * @param meta
   * @throws NMetaException
   */
  public DeleteSqlObject(String inputSql, DeleteQueryStatement dqs, Meta meta) throws NMetaException {
    // Keeps table names as written rather than fully scoped.
    this(inputSql, dqs, meta, false);
  }

  /**
   * creates a DeleteSqlObject based on the given Meta, 'DeleteSql'
   *
   * @param inputSql
   * @param dqs
   *  the SwissQLAPI DeleteQueryStatement corresponding to the inputSql.
   * @param meta
   * @param setFullyScopedTableNames
   * @throws NMetaException
   */
  public DeleteSqlObject(String inputSql, DeleteQueryStatement dqs, Meta meta, boolean setFullyScopedTableNames) throws NMetaException {
    this.inputSql = inputSql;
    this.dqs = dqs;
    this.meta = meta;
    // initialize reads meta and dqs, so both must be assigned first.
    initialize(setFullyScopedTableNames);
  }
  
  private void initialize(boolean setFullyScopedTableNames) throws NMetaException  {
    final SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(meta.tableStore());
    try {
      // Any exception from processing, checked or unchecked, becomes an NMetaException carrying
      // the input SQL.
      SqlProcessor.processDeleteQueryStmt(dqs, visitor, setFullyScopedTableNames);
    }
    catch (Exception exp) {
      throw new NMetaException("Problem while processing the Delete query {" + inputSql + "}", exp);
    }

    this.paramsInfo = visitor.paramsInfo();
    this.tableNames = Collections.unmodifiableList(visitor.tableNames());
  }

  public String inputSql() {
    return this.inputSql;
  }
  
  public SqlObject.TYPE type() {
    return SqlObject.TYPE.DELETE;
  }
  
  public ParamsInfo paramsInfo() {
    return this.paramsInfo;
  }
  
  public String sqlString() {
    return this.inputSql;
  }

  public List<String> tableNames() {
    return this.tableNames;
  }

  /**
   * Throws IndexOutOfBoundsException if the visitor found no table names.
   */
  public String firstTableName() {
    return this.tableNames.get(0);
  }

  public SelectSqlObject affectedRowsQuery() throws NMetaException {
    if (affectedRowsQuery != null) {
      return affectedRowsQuery;
    }
    // The cast requires the Meta to build a SelectSqlObject from a SELECT string; any other result
    // fails with ClassCastException.
    affectedRowsQuery = (SelectSqlObject)meta.createSqlObject(generateAffectedRowsSql());
    // Reached only after createSqlObject returns; if it throws, dqs is kept and a later call can
    // rebuild the query.
    dqs = null;
    return affectedRowsQuery;
  }

  private String generateAffectedRowsSql() {
    // Only single-table deletes are rewritten; two or more table names throw before any string is
    // built.
    if (tableNames.size() > 1) {
      throw new UnsupportedOperationException("Multiple-table delete not yet supported");
    }
    
    final StringBuilder b = new StringBuilder("Select * from ");

    // Takes the first table clause's name, e.g. "DELETE FROM T WHERE a = ?" yields "Select * from
    // T WHERE a = ?".
    b.append(
            ((TableClause)dqs.getTableExpression().getTableClauseList().get(0)).
                    getTableObject().getTableName());

    if (dqs.getWhereExpression() != null) {
      b.append(' ').append("WHERE ").append(dqs.getWhereExpression());
    }
    // ORDER BY and LIMIT are carried over so the SELECT matches the same rows the delete would
    // remove.
    appendToBuff(b, dqs.getOrderByStatement());
    appendToBuff(b, dqs.getLimitClause());
    
    return dqs.removeIndent(b.toString());
  }

  /**
   * Null parts are skipped; others are appended after one space using their toString.
   */
  private static void appendToBuff(StringBuilder buff, Object obj) {
    if (obj == null) return;
    
    buff.append(' ').append(obj.toString());
  }
  
  @Override
  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }    
  
}
