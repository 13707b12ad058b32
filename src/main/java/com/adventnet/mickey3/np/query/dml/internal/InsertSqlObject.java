/*
 * Wraps a parsed INSERT statement. The constructor counts '?' characters in the raw SQL for the
 * parameter info and takes table names from the insert clause. rowValuesList walks the VALUES
 * clause tokens once, on demand, turning each parenthesized group into a String array as wide as
 * the first table's column count, with literals passed through removeQuote and parameters as "?".
 * table resolves a name through the table store given at construction.
 */
package com.adventnet.mickey3.np.query.dml.internal;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.SqlProcessor;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * wrapper around SwisSQLAPI InsertQueryStatement
 *
 */
public class InsertSqlObject implements SqlObject {

  /**
   * Parses args[0], casts the result to InsertQueryStatement (ClassCastException for any other
   * statement kind) and prints "OVER".
   */
  public static void main(String[] args) throws Exception {
    SwisSQLAPI sqlapi = new SwisSQLAPI(args[0]);
    InsertQueryStatement iqs = (InsertQueryStatement)sqlapi.parse();
    System.out.println("OVER");
  }

  private InsertQueryStatement iqs = null;
  private String inputSql;
  private ParamsInfo paramsInfo;
  private List<String> tableNames = null;
  private NTableStore tableStore;

  public InsertSqlObject(String sql, InsertQueryStatement iqs, NTableStore tableStore) {
    this.inputSql = sql;
    this.iqs = iqs;
    this.tableStore = tableStore;

    // Parameter count is the number of '?' characters in the raw SQL, e.g. "INSERT INTO T VALUES
    // (?, ?)" gives 2.
    this.paramsInfo = new ParamsInfo(QueryStringUtil.getCharCount(sql, '?'));
    tableNames = Collections.unmodifiableList(getTableNames(iqs.getInsertClause().getTableExpression()));
  }

  public static List<String> getTableNames(TableExpression tableExp) {
    List<String> list = new ArrayList<String>();

    List<Object> tableClauseList = tableExp.getTableClauseList();

    // Entries that are not TableClause are skipped; order of the remaining names is kept.
    for (Iterator iter = tableClauseList.iterator(); iter.hasNext(); ) {
      Object obj = iter.next();
      if (obj instanceof TableClause) {
        list.add(((TableClause)obj).getTableObject().getTableName());
      }
    }

    return list;
  }

  public String inputSql() {
    return this.inputSql;
  }
  
  public SqlObject.TYPE type() {
    return SqlObject.TYPE.INSERT;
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
    return tableStore.$(tableName);
  }


  /**
   * Cached row values; stays null if computeRowValuesList throws, so a later call retries.
   */
  private List<String[]> rowValuesList = null;

  /**
   * 
   * @return
   *          a list of string-array, one per row, holding the values to be inserted
   *          ("?" for parameters).
   * @throws NMetaException
   */
  public List<String[]> rowValuesList() throws NMetaException {
    if (this.rowValuesList != null) {
      return this.rowValuesList;
    }

    computeRowValuesList();
    return this.rowValuesList;
  }

  private void computeRowValuesList() throws NMetaException {
    // Built aside and kept only once the whole clause is read, so a malformed one leaves no list.
    List<String[]> rowValuesList = new ArrayList<String[]>();

    int level = 0;
    // Row width comes from the first table's column count: more values than columns throw
    // ArrayIndexOutOfBoundsException, fewer leave trailing nulls.
    int noOfCols = tableStore.$(firstTableName()).columnCount();
    String[] currRow = null;
    int currIndex = 0;
    // The values list is a flat token stream where "(" and ")" strings bracket rows and
    // SelectColumn tokens carry values; tokens "(", 'a', ?, ")", "(", 'b', ?, ")" give two rows,
    // each holding the removeQuote result of the literal then "?".
    for (Iterator iter = this.iqs.getValuesClause().getValuesList().iterator(); iter.hasNext(); ) {

      Object value = iter.next();

      if (value instanceof String) {
        // Each "(" starts a fresh row and resets the write index; a nested "(" raises level to 2,
        // and values there are rejected below.
        if ("(".equals(value)) {
          level++;
          currRow = new String[noOfCols];
          currIndex = 0;
        }
        else {
          // Strings other than the two parentheses are ignored.
          if (")".equals(value)) {
            level--;

            rowValuesList.add(currRow);
          }
        }
      }
      else {
        if (value instanceof SelectColumn) {
          // Values are accepted only directly inside one pair of parentheses.
          if (level != 1)
            throw new IllegalArgumentException("Wrong 'values clause' in insert query {" + inputSql() + "}");

          Object element = ((SelectColumn)value).getColumnExpression().firstElement();

          // A String element is a literal; a TableColumn element is recorded as a "?" parameter.
          if (element instanceof String) {
            currRow[currIndex++] = QueryStringUtil.removeQuote((String)element);
          }
          else if (element instanceof TableColumn) {
            currRow[currIndex++] = "?";
          }
          else {
            throw new UnsupportedOperationException("Unexpected value in ValueClause of Insert sql {" + sqlString() + "}");
          }
        }
      }
    }

    // Unbalanced parentheses are rejected only after the whole stream is read.
    if (level != 0)
      throw new IllegalArgumentException("Wrong 'values clause' in insert query {" + inputSql() + "}");
    this.rowValuesList = rowValuesList;
  }

  @Override
  public String toString() {
    return SqlProcessor.toString(0, this);
  }

  public String toString(int noOfTabs) {
    return SqlProcessor.toString(noOfTabs, this);
  }

}
