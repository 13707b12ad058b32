/*
 * Turns a user-written filter condition into a parameterized SQL WHERE fragment plus an ordered
 * parameter array. SwisSQLAPI parses the condition after it is appended to a dummy SELECT.
 * processWhereExp then walks the parsed tree, checks each column through an NColumnProvider,
 * writes "column op ?" and converts the right-hand literal with that column's toObject. Nested
 * expressions keep their parentheses, and the parser's connecting operators are copied between
 * parts. Only plain column-against-literal comparisons are accepted: functions, sub-queries and
 * multi-part expressions throw during construction.
 */
package com.adventnet.mickey3.np.dao;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class DataSourceFilter {
  
  /**
   * Shared result for a null filter: its filterStr() is null and its params are the empty array.
   */
  private static final DataSourceFilter EMPTY = new DataSourceFilter();
  
  private String in_filterStr;
  private NColumnProvider nColumnProv;
  private String out_filterStr;
  private Object[] params;
  
  /**
   * Prefix that makes the filter parseable as a full SELECT; the table T is never looked at, and
   * only the WHERE part is read back.
   */
  private static final String DUMMY_SQL = "Select * from T Where ";



  /**
   * A null filter returns the shared EMPTY instance, so callers must read a null filterStr() as
   * "no condition". Any other filter is parsed here at once and can throw IllegalArgumentException
   * or UnsupportedOperationException.
   */
  public static DataSourceFilter $(String filter, NColumnProvider nColumnProv) {
    return filter == null ? EMPTY : new DataSourceFilter(filter, nColumnProv);
  }
  
  private DataSourceFilter() {
    out_filterStr = null;
    params = Utils.EMPTY_ARR;
  }
  
  
  private DataSourceFilter(String in_filterStr, NColumnProvider nColumnProv) {
    
    this.in_filterStr = in_filterStr;
    this.nColumnProv = nColumnProv;
    
    StringBuilder buff = new StringBuilder();
    List<Object> paramsList = new ArrayList<>();
    
    SelectQueryStatement sqs = null;
    try {
      // Example: "a = 5 AND (b > 2 OR c < 3)" ends up as a fragment of the form "a = ? AND (b > ?
      // OR c < ?)" with three params in that order. The exact operator text comes from the parser.
      sqs = (SelectQueryStatement) new SwisSQLAPI(DUMMY_SQL + in_filterStr).parse();
    }
    catch (Exception exp) {
      // The cast is inside the try, so a filter that does not parse as a SELECT's WHERE clause is
      // also reported as IllegalArgumentException.
      throw new IllegalArgumentException("Incorrect Filter String [" + in_filterStr  + "]", exp);
    }
    
    // buff and paramsList are filled in the same pass, which keeps the n-th '?' matched to the
    // n-th param.
    processWhereExp(sqs.getWhereExpression(), buff, paramsList);
    
    out_filterStr = buff.toString();
    params = paramsList.toArray();

  }
  
  
  public String filterStr() {
    return out_filterStr;
  }
  
  public Object[] params() {
    return params;
  }
  
  
  public String toString() {
    StringBuilder buff = new StringBuilder();
    buff.append("filter : ").append(out_filterStr);
    buff.append(", params : ").append(Arrays.toString(params));
    return buff.toString();
  }
  
  
  private void processWhereExp(WhereExpression whereExp, StringBuilder buff, List<Object> paramsList) {
    
    
    // The operators list holds the connectors between consecutive parts, so operator i-1 is
    // written just before part i.
    List whereParts = whereExp.getWhereItems();
    List operators = whereExp.getOperator();
    
    for (int i = 0; i < whereParts.size(); i++) {

      if(i > 0) {
        buff.append(" " + operators.get(i-1) + " ");
      }
      
      Object object = whereParts.get(i);
      if(object instanceof WhereExpression) {
        buff.append('(');
        processWhereExp((WhereExpression) object, buff, paramsList);
        buff.append(')');
        
      }
      else if(object instanceof WhereItem) {
        WhereItem whereItem = (WhereItem) object;
        String columnName = extractColumnNameFromWhereItem(whereItem);
        // Providers return null for names they cannot resolve, which turns into the exception
        // below.
        NColumn nColumn = nColumnProv.getNColumn(columnName);
        
        if (nColumn == null) {
          throw new IllegalArgumentException(
              "Incorrect filter-string [" + in_filterStr + "]." +
              "The column [" + columnName + "]" +
              "is either not available or is ambiguous.");
        }
        
        // The column is written as it appeared in the filter, including any table prefix; only the
        // value becomes a bind parameter.
        buff.append(columnName);
        buff.append(" " + whereItem.getOperator() + " ");
        buff.append('?');
        
        String valueStr = getValueStrFromWhereItem(whereItem);
        // Converting through the column gives the parameter the column's type rather than the raw
        // parsed text.
        paramsList.add(nColumn.toObject(valueStr));
        
      }
      
    }
  }
  
  
  
  /**
   * Returns "table.column" when the parser saw a qualified name, otherwise the bare column. The
   * left side must be exactly one plain column.
   */
  private String extractColumnNameFromWhereItem(WhereItem whereItem) {
    
    List colExp = whereItem.getLeftWhereExp().getColumnExpression();
    
    if(colExp.size() > 1) {
      throw new UnsupportedOperationException(
          "whereItem.getLeftWhereExp().getColumnExpression().size() > 1." +
          "Problem while parsing filter-string [" + in_filterStr + "]. ");
    }

    String columnName = null;
    
    // An empty expression list would fail here with IndexOutOfBoundsException from List.get.
    Object object = colExp.get(0);
    
    if(object instanceof TableColumn) {
      TableColumn tc = (TableColumn) colExp.get(0);
      String tableName = tc.getTableName();
      columnName = tableName != null ? tableName + "." + tc.getColumnName() : tc.getColumnName();
      
    }
    else if(object instanceof FunctionCalls) {
      throw new UnsupportedOperationException(
           "Functions and Expressions not supported. Incorrect filter-string [" + in_filterStr + "]");
    }
    else {
      throw new IllegalArgumentException("Incorrect filter-string [" + in_filterStr + "]");
    }
    
    return columnName;
    
  }

  
  
  /**
   * The right side must be a single literal that the parser gives as a String. The sub-query check
   * is reached only when that element is neither a String nor a FunctionCalls.
   */
  private String getValueStrFromWhereItem(WhereItem whereItem) {
    
    List colExp = whereItem.getRightWhereExp().getColumnExpression();
    
    if(colExp.size() > 1) {
      throw new UnsupportedOperationException(
          "whereItem.getRightWhereExp().getColumnExpression().size() > 1." +
          "Problem while parsing filter-string [" + in_filterStr + "]. ");
    }
    
    Object object = colExp.get(0);
    String valueStr = null;
      
    if(object instanceof String) {
      valueStr = (String) object;
    }
    else if(object instanceof FunctionCalls) {
      throw new UnsupportedOperationException(
          "Functions/Expressions NOT supported. Incorrect filter-string [" + in_filterStr + "]");     
    }
    else if(whereItem.getRightWhereSubQuery()!=null) {
      throw new UnsupportedOperationException(
          "Sub-queries NOT supported. Incorrect filter-string [" + in_filterStr + "]");
    }
    else {
      throw new IllegalArgumentException("Incorrect filter-string [" + in_filterStr + "]");
    }
    
    return valueStr;
    
  }

  

  
  /**
   * Maps a column name from a filter to its NColumn metadata, or returns null when the name cannot
   * be resolved.
   */
  public static interface NColumnProvider {
    public NColumn getNColumn(String columnName);
  }
  

  
  /**
   * Resolves names across all the tables of one entity definition.
   */
  public static class EntityDefnColumnProvider implements NColumnProvider {
    
    private EntityDefn ed;
    public EntityDefnColumnProvider(EntityDefn ed) {
      this.ed = ed;
    }
    
    
    private static final Pattern P_DOT = Pattern.compile("\\.", Pattern.CASE_INSENSITIVE);
    
    public NColumn getNColumn(String columnName) {
      
      // The entity's SqlObject must first accept the name; names it rejects return null before any
      // table lookup.
      if (!isValidColumn(columnName)) {
        return null;
      }
      
      // The name is split at its first dot only. "emp.name" is looked up directly as column name
      // in table emp. A bare "name" is searched in sortedTableNames order, and the first table
      // that has it wins.
      String[] parts = P_DOT.split(columnName, 2);
      if(parts.length == 2) {
        return ed.nTable(parts[0]).column(parts[1]);
      }
      else {
        
        for (String tableName : ed.sortedTableNames()) {
          NTable nTable = ed.nTable(tableName);
          if(nTable.hasColumn(columnName)) {
            return nTable.column(columnName);
          }
        }
        
      }
      
      return null;

    }

    
    private boolean isValidColumn(String columnName) {
      try {
        ed.sqlObj().getColumnIndex(columnName);
      }
      catch (NoSuchColumnException exp) {
        return false;
      }
      return true;
    }

  }
  
  
  /**
   * Single-table provider that turns NoSuchColumnException into null, so the filter constructor
   * reports the unknown column.
   */
  public static class NTableColumnProvider implements NColumnProvider {
    private NTable nTable;
    public NTableColumnProvider(NTable nTable) {
      this.nTable = nTable;
    }

    public NColumn getNColumn(String columnName) {
      try {
        return nTable.column(columnName);
      }
      catch (NoSuchColumnException exp) {
        return null;
      }
    }
    
  }



  
}
