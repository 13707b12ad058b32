/*
 * Wraps a parsed UPDATE statement. Construction runs SqlProcessor with a visitor over the Meta's
 * table store, keeping parameter info and table names. affectedRowsQuery and setClause share one
 * lazy step: the first call to either builds both the SELECT of rows the update matches and the
 * list of SET assignments, then drops the parsed statement. table resolves names through the
 * Meta's table store.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * wrapper around SwisSQLAPI UpdateQueryStatement
 *
 */
public class UpdateSqlObject implements SqlObject {

  /**
   * Ordered assignments of a SET clause plus the number of "?" values; filled only by
   * computeSetClause.
   */
  static public class SetClause {
    private List<SetItem> setItems;
    private int noOfParams;

    public SetClause() {
      setItems = new ArrayList<SetItem>();
    }

    public List<SetItem> setItems() {
      return this.setItems;
    }

    public int noOfParams() {
      return this.noOfParams;
    }

  }


  /**
   * One assignment; columnVal is a literal after removeQuote, "?" for a parameter, or null when
   * neither applies.
   */
  static public class SetItem {
    private String columnName;
    private String columnVal;

    public String columnName() {
      return this.columnName;
    }

    public String columnVal() {
      return this.columnVal;
    }
  }


  private String inputSql;
  private ParamsInfo paramsInfo;

  /**
   * Cleared once both lazy results exist, so neither getter reads it again.
   */
  private UpdateQueryStatement uqs = null;
  private Meta meta = null;
  private List<String> tableNames = null;

  private SetClause setClause;
  private SelectSqlObject affectedRowsQuery = null;

  public UpdateSqlObject(String inputSql, UpdateQueryStatement uqs, Meta meta) throws NMetaException {
    this(inputSql, uqs, meta, false);
  }

  /**
   * doScoping is handed to processing as the table-scoping flag.
   */
  protected UpdateSqlObject(String inputSql, UpdateQueryStatement uqs, Meta meta, boolean doScoping) throws NMetaException {
    this.inputSql = inputSql;
    this.uqs = uqs;
    this.meta = meta;

    initialize(doScoping);
  }

  private void initialize(boolean doScoping) throws NMetaException {
    final SqlProcessor.Visitor visitor = new SqlProcessor.Visitor(meta.tableStore());

    try {
      SqlProcessor.processUpdateQueryStmt(this.uqs, visitor, doScoping);
    }
    catch (Exception exp) {
      throw new NMetaException("Problem while processing the Update query {" + this.inputSql + "}", exp);
    }

    this.paramsInfo = visitor.paramsInfo();
    this.tableNames = Collections.unmodifiableList(visitor.tableNames());
  }

  public String inputSql() {
    return this.inputSql;
  }
  
  public SqlObject.TYPE type() {
    return SqlObject.TYPE.UPDATE;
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

  public String firstTableName() {
    return this.tableNames.get(0);
  }

  public NTable table(String tableName) {
    return meta.tableStore().$(tableName);
  }

  public SelectSqlObject affectedRowsQuery() throws NMetaException {
    if (affectedRowsQuery == null) {
      // Either getter builds both results, so after the first successful call both fields are set.
      initForNotificationSupport();
    }
    return affectedRowsQuery;
  }

  public SetClause setClause() throws NMetaException {
    if (setClause == null) {
      initForNotificationSupport();
    }
    return setClause;
  }

  private void initForNotificationSupport() throws NMetaException {
    // Both steps read uqs, so it is cleared only after both; if the first throws, uqs is kept and
    // a later call retries.
    computeAffectedRowsSql();
    computeSetClause();

    this.uqs = null;
  }


  private void computeAffectedRowsSql() throws NMetaException {
    // Only single-table updates are rewritten; two or more table names throw.
    if (tableNames.size() > 1) {
      throw new UnsupportedOperationException("Multiple-table Update not yet supported");
    }

    final StringBuilder buff = new StringBuilder("Select * from ");

    // The first table clause's name heads the SELECT, followed by the update's WHERE, ORDER BY and
    // LIMIT so it picks the same rows.
    buff.append(
            ((TableClause)this.uqs.getTableExpression().getTableClauseList().get(0)).
                    getTableObject().getTableName());

    if (this.uqs.getWhereExpression() != null) {
      buff.append(' ').append("WHERE ").append(this.uqs.getWhereExpression());
    }
    appendIfNeeded(buff, this.uqs.getOrderByStatement());
    appendIfNeeded(buff, this.uqs.getUpdateLimitClause());

    // The cast requires the Meta to return a SelectSqlObject for a SELECT string.
    affectedRowsQuery = (SelectSqlObject)meta.createSqlObject(this.uqs.removeIndent(buff.toString()));
  }

  private static void appendIfNeeded(StringBuilder buff, Object toAppend) {
    if (toAppend == null) return;

    buff.append(' ').append(toAppend.toString());
  }


  private void computeSetClause() {
    this.setClause = new SetClause();
    // TableColumn tokens name the pending item; a SelectColumn supplies its value and closes it,
    // e.g. "SET a = 'x', b = ?" gives (a, removeQuote of the literal) and (b, "?") with noOfParams
    // 1.
    SetItem curr = new SetItem();

    Object tokenVal;
    for (Object token : uqs.getSetClause().getExpression()) {
      if (token instanceof TableColumn) {
        curr.columnName = ((TableColumn)token).getColumnName();
      }
      else if (token instanceof SelectColumn) {
        tokenVal = ((SelectColumn)token).getColumnExpression().firstElement();
        // If the first element is neither String nor TableColumn, the item is still added with a
        // null value.
        if (tokenVal instanceof String) {
          curr.columnVal = QueryStringUtil.removeQuote((String)tokenVal);
        }
        else if (tokenVal instanceof TableColumn) {
          curr.columnVal = "?";
          this.setClause.noOfParams++;
        }

        this.setClause.setItems.add(curr);
        curr = new SetItem();
      }
    }

    // Items are frozen after filling since the SetClause is handed to callers.
    this.setClause.setItems = Collections.unmodifiableList(this.setClause.setItems);
  }

  @Override
  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }

}
