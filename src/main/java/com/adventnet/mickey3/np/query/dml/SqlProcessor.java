/*
 * Walks parsed DML statements (select, update, delete) from the SwissSQL tree and records into a
 * Visitor the table names, the result columns and a count of '?' parameters, optionally ANDing a
 * scoping condition onto WHERE clauses. Each statement pushes its own Context on the visitor's
 * stack and pops it when done, and every nested sub-query recurses through processSelectQueryStmt
 * with a fresh context. The FROM clause or table list is processed before WHERE, so the scope
 * column it stores in the current context is ready when getScopedWhereExp combines the existing
 * WHERE with criteria from ScopingUtil. Collected columns are only resolved into final names on
 * the first call to Visitor.columns().
 */
package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.sql.statement.update.SetClause;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/*
 * WARNING:
 * This class works ONLY on DML queries (select, update, delete).
 */
public class SqlProcessor {

	/**
	 * Parameters in SET values are counted before those in WHERE, and the scoping criteria is
	 * added only after the original WHERE has been walked, so that walk covers only the user's
	 * conditions.
	 */
	public static void processUpdateQueryStmt(UpdateQueryStatement uqs, Visitor visitor, boolean doScoping) {
		visitor.enterContext();
		// When a FROM clause is present the table expression is not visited; column extraction is
		// off because an UPDATE has no result columns.
		if(uqs.getFromClause() != null) processFromClause(uqs.getFromClause(), visitor, false, doScoping);
		else processTableExpression(uqs.getTableExpression(), visitor, doScoping);
		processSetClause(uqs.getSetClause(), visitor, doScoping);
		processWhereExpression(uqs.getWhereExpression(), visitor, doScoping);
		// Set by the FROM or table-list step above; it stays null when scoping is off or the
		// chosen table has no qualifying primary-key column.
		TableColumn scopeColumn = visitor.currContext().scopeColumn;
		if(doScoping && scopeColumn != null) {
			WhereExpression scopedWhereExp = getScopedWhereExp(uqs.getWhereExpression(), scopeColumn, visitor);
			// The statement's WHERE is replaced only when a combined expression comes back;
			// otherwise the original is kept.
			if(scopedWhereExp != null) uqs.setWhereClause(scopedWhereExp);
		}
		processOrderBy(uqs.getOrderByStatement(), visitor, doScoping);
		visitor.exitContext();
	}
	
	private static void processSetClause(SetClause setClause, Visitor visitor, boolean doScoping) {
		List expList = setClause.getExpression();
		// Expressions come in triples (column, '=', value); only the value parts are inspected.
		for(int i = 2; i < expList.size(); i+=3) {
			Object object = expList.get(i);
			if(object instanceof SelectColumn) {
				// Only the first element of each value expression is examined.
				Object element = ((SelectColumn) object).getColumnExpression().firstElement();
				// A sub-query used as a value is walked for its parameters and scoping, but its
				// columns are not results, so extraction is off.
				if(element instanceof SelectQueryStatement) processSelectQueryStmt((SelectQueryStatement) element, visitor, false, doScoping);
				else if(isPreparedStmtParam(element)) visitor.paramsInfo().incrParamsCount();
			}
		}
	}

	/**
	 * Same flow as an UPDATE without the SET step.
	 */
	public static void processDeleteQueryStmt(DeleteQueryStatement dqs, Visitor visitor, boolean doScoping) {
		visitor.enterContext();
		if(dqs.getFromClause() != null) processFromClause(dqs.getFromClause(), visitor, false, doScoping);
		else processTableExpression(dqs.getTableExpression(), visitor, doScoping);
		processWhereExpression(dqs.getWhereExpression(), visitor, doScoping);
		TableColumn scopeColumn = visitor.currContext().scopeColumn;
		if(doScoping && scopeColumn != null) {
			WhereExpression scopedWhereExp = getScopedWhereExp(dqs.getWhereExpression(), scopeColumn, visitor);
			if(scopedWhereExp != null) dqs.setWhereClause(scopedWhereExp);
		}
		processOrderBy(dqs.getOrderByStatement(), visitor, doScoping);
		visitor.exitContext();
	}
	
	private static void processTableExpression(TableExpression tableExp, Visitor visitor, boolean doScoping) {
		if(tableExp == null) return;
		TableColumn tc = null;
		// Every table is recorded, but the scope column comes from the first table that yields
		// one, since tc is only formed while still null.
		for(Object object : tableExp.getTableClauseList()) {
			if(object instanceof TableClause) {
				TableClause tableClause = (TableClause) object;
				String tableName = QueryStringUtil.removeBacktick(tableClause.getTableObject().getTableName());
				visitor.addToTableNamesList(tableName);
				if(doScoping && tc == null) tc = formScopeColumn(visitor.tableStore().$(tableName), tableClause.getAlias());
			}
		}
		// Assigned even when null, so a DELETE or UPDATE with scoping off gets no scope column.
		visitor.currContext().scopeColumn = tc;
	}
	
	/**
	 * The select list is processed before FROM because it sets isStarColumn, which
	 * processFromClause reads to decide whether to take columns from table definitions.
	 */
	public static void processSelectQueryStmt(SelectQueryStatement sqs, Visitor visitor, boolean extractColumnInfo, boolean doScoping) {
		visitor.enterContext();
		processSelectClause(sqs.getSelectStatement(), visitor, extractColumnInfo, doScoping);
		processFromClause(sqs.getFromClause(), visitor, extractColumnInfo, doScoping);
		processWhereExpression(sqs.getWhereExpression(), visitor, doScoping);
		TableColumn scopeColumn = visitor.currContext().scopeColumn;
		if(doScoping && scopeColumn != null) {
			WhereExpression scopedWhereExp = getScopedWhereExp(sqs.getWhereExpression(), scopeColumn, visitor);
			if(scopedWhereExp != null) sqs.setWhereExpression(scopedWhereExp);
		}
		processGroupBy(sqs.getGroupByStatement(), visitor);
		processHaving(sqs.getHavingStatement(), visitor, doScoping);
		processOrderBy(sqs.getOrderByStatement(), visitor, doScoping);
		// A UNION-style branch is walked in its own nested context with extraction off, so its
		// columns do not add to the first branch's.
		processSetOperatorClause(sqs.getSetOperatorClause(), visitor, doScoping);
		processLimitClause(sqs.getLimitClause(), visitor);
		visitor.exitContext();
	}

	private static void processSelectClause(SelectStatement selectStatement, Visitor visitor, boolean extractColumnInfo, boolean doScoping) {
		List<SelectColumn> selectColumns = selectStatement.getSelectItemList();
		// Columns are recorded only when extractColumnInfo is true, but parameters and sub-queries
		// are handled either way.
		for(SelectColumn selectColumn : selectColumns) {
			Object element = selectColumn.getColumnExpression().firstElement();
			String columnAlias = selectColumn.getAliasName();
			// A '?' here is a parameter, and also a column of the result, listed below as such.
			if(isPreparedStmtParam(element)) visitor.paramsInfo().incrParamsCount();
			if("*".equals(element)) {
				//For select *, the columns are collected from the tables while processing the from clause.
				visitor.currContext().isStarColumn = true;
			}
			else if(element instanceof TableColumn && extractColumnInfo) {
				// An alias replaces the column name and leaves the table part null, so it is
				// resolved by name alone unless an aliased FROM sub-query supplies a table part.
				if(columnAlias != null) {
					visitor.addToColumnsList(columnAlias, null);
				}
				else {
					TableColumn tc = (TableColumn) element;
					visitor.addToColumnsList(tc.getColumnName(), tc.getTableName());
				}
			}
			else if(element instanceof FunctionCalls && extractColumnInfo) {
				// A function call without an alias is named by its own text.
				visitor.addToColumnsList(columnAlias != null ? columnAlias : element.toString(), null);
			}
			else if(element instanceof SelectQueryStatement) {
				if(extractColumnInfo) {
					// A scalar sub-query in the result list needs an alias to become a column;
					// without one the whole processing fails.
					if(columnAlias == null) throw new IllegalArgumentException("Sql Not supported. Column-alias Not specified for sub-query {" + element + "}");
					visitor.addToColumnsList(columnAlias, null);
				}
				// The sub-query is walked whether or not columns are extracted, so its parameters
				// are counted.
				processSelectQueryStmt((SelectQueryStatement) element, visitor, false, doScoping);
			}
	    }
	}
	
	private static void processFromClause(FromClause fromClause, Visitor visitor, boolean extractColumnInfo, boolean doScoping) {
		if(fromClause == null) return;
		// Columns come from table definitions only for 'select *'; for 'select * from A a, B'
		// every column of A is added with table part 'a' and every column of B with 'B'.
		extractColumnInfo = extractColumnInfo && visitor.currContext().isStarColumn;
		List<FromTable> fromTables = fromClause.getFromItemList();
		for(int i = 0; i < fromTables.size(); i++) {
			FromTable fromTable = fromTables.get(i);
			// With scoping on, a right join anywhere in FROM stops processing with an exception.
			if(doScoping && "right join".equalsIgnoreCase(fromTable.getJoinClause())) {
				throw new UnsupportedOperationException("Problem in join-clause [" + fromTable + "]. Right-Join not supported");
			}
			String tableAlias = QueryStringUtil.removeBacktick(fromTable.getAliasName());
			Object tableNameObj = fromTable.getTableName();
			if(tableNameObj instanceof String) {
				String tableName = QueryStringUtil.removeBacktick((String) tableNameObj);
				visitor.addToTableNamesList(tableName);
				// Only the first FROM item can give the scope column; if that item is a sub-query,
				// this level keeps a null scope column and the sub-query's own context is scoped
				// instead.
				if(doScoping && i == 0) visitor.currContext().scopeColumn = formScopeColumn(visitor.tableStore().$(tableName), tableAlias);
				if(extractColumnInfo)
					for(NColumn column : visitor.tableStore.$(tableName).columns()) visitor.addToColumnsList(column.name(), tableAlias != null ? tableAlias : tableName);
			}
			else if(tableNameObj instanceof SelectQueryStatement) {
				// Stored in this context so addToColumnsList, running one level deeper, labels the
				// sub-query's columns with this alias; it is cleared afterwards so later items are
				// not affected.
				visitor.currContext().fromTableName = tableAlias;
				//Only a sub-query that is the first from-table is scoped.
				if(doScoping && i == 0) processSelectQueryStmt((SelectQueryStatement) tableNameObj, visitor, extractColumnInfo, doScoping);
				else processSelectQueryStmt((SelectQueryStatement) tableNameObj, visitor, extractColumnInfo, false);
				visitor.currContext().fromTableName = null;
			}
			// ON conditions are walked like WHERE for parameters and sub-queries; USING joins are
			// skipped.
			if("on".equals(fromTable.getOnOrUsingJoin())) 
				processWhereExpression((WhereExpression) fromTable.getJoinExpression().firstElement(), visitor, doScoping);
			
		}
	}
	
	
	//Picks the first BIGINT primary-key column that has a UVG name or is a child column.
	private static TableColumn formScopeColumn(NTable table, String aliasName) {
		// With 'from Orders o' the returned column is named with table 'o', so the criteria refers
		// to the table as the query does; null when no primary-key column qualifies.
		for(NColumn nColumn : table.PKColumns()) {
			if(nColumn.sqlType() == Types.BIGINT && (nColumn.UVGName() != null || nColumn.isChild())) {
				TableColumn tc = new TableColumn();
				tc.setTableName(aliasName != null ? aliasName : table.name());
				tc.setColumnName(nColumn.name());
				return tc;
			}
		}
		return null;
	}

	private static void processWhereExpression(WhereExpression whereExp, Visitor visitor, boolean doScoping) {
		if(whereExp == null) return;
		// Nested expressions recurse; for plain items only the right-hand side is inspected,
		// either its sub-query or its column expression.
		Vector whereParts = whereExp.getWhereItems();
		for(Object wherePart : whereParts) {
			if(wherePart instanceof WhereExpression) processWhereExpression((WhereExpression) wherePart, visitor, doScoping);
			else if(wherePart instanceof WhereItem) {
				WhereItem whereItem = (WhereItem) wherePart;
				SelectQueryStatement subQuery = whereItem.getRightWhereSubQuery();
				if(subQuery != null) {
					processSelectQueryStmt(subQuery, visitor, false, doScoping);
				}
				else processWhereColumn(whereItem.getRightWhereExp(), visitor);
			}
		}
	}

	private static void processWhereColumn(WhereColumn whereCol, Visitor visitor) {
		if(whereCol == null) return;
		// Nested column expressions recurse, so a '?' at any depth is counted.
		for(Object object : whereCol.getColumnExpression()) {
			if(object instanceof WhereColumn) processWhereColumn((WhereColumn) object, visitor);
			else if(isPreparedStmtParam(object)) {
				visitor.paramsInfo().incrParamsCount();
			}
		}
	}
	
	private static WhereExpression getScopedWhereExp(WhereExpression actualWhereExp, TableColumn scopeColumn, Visitor visitor) {
		if(scopeColumn == null) return actualWhereExp;
		// Done only on the path where criteria is about to be added.
		visitor.paramsInfo().updateSystemIndicesList();
		WhereExpression sasWhereExp = ScopingUtil.createSasScopingCriteria(scopeColumn);
		if(actualWhereExp == null) return sasWhereExp;
		WhereExpression newWhereExp = new WhereExpression();
		// Braces keep an existing OR grouped: 'a=1 OR b=2' becomes '(a=1 OR b=2) AND <scope>',
		// where without them AND would bind only to 'b=2'. The original expression object is
		// modified in place.
		if(actualWhereExp.getOpenBrace() == null) actualWhereExp.setOpenBrace("(");
		if(actualWhereExp.getCloseBrace() == null) actualWhereExp.setCloseBrace(")");
		newWhereExp.addWhereExpression(actualWhereExp);
		newWhereExp.addOperator("AND");
		newWhereExp.addWhereExpression(sasWhereExp);
		return newWhereExp;
	}

	private static void processGroupBy(GroupByStatement groupByStmt, Visitor visitor) {
		if(groupByStmt == null) return;
		List<SelectColumn> columns = groupByStmt.getGroupByItemList();
		for(SelectColumn column : columns) {
			// Only the first element of each GROUP BY item is checked for a '?'.
			if(isPreparedStmtParam(column.getColumnExpression().firstElement())) visitor.paramsInfo().incrParamsCount();
		}
	}

	private static void processHaving(HavingStatement havingStmt, Visitor visitor, boolean doScoping) {
		if(havingStmt == null) return;
		List<WhereExpression> whereExpList = havingStmt.getHavingItems();
		for(WhereExpression whereExp : whereExpList) {
			processWhereExpression(whereExp, visitor,doScoping);
		}
	}

	private static void processOrderBy(OrderByStatement orderByStmt, Visitor visitor, boolean doScoping) {
		if(orderByStmt == null) return;
		List<OrderItem> orderItems = orderByStmt.getOrderItemList();
		for(OrderItem orderItem : orderItems) {
			// ORDER BY sub-queries are walked with extraction off; a '?' item counts as a
			// parameter.
			Object element = orderItem.getOrderSpecifier().getColumnExpression().firstElement();
			if(element instanceof SelectQueryStatement) processSelectQueryStmt((SelectQueryStatement) element, visitor, false, doScoping);
			else if(isPreparedStmtParam(element)) visitor.paramsInfo().incrParamsCount();
		}
	}
	
	private static void processLimitClause(LimitClause limitClause, Visitor visitor) {
		if(limitClause == null) return;
		// The limit '?' is counted before the offset '?'.
		if("?".equals(limitClause.getLimitValue())) visitor.paramsInfo().incrParamsCount();
		if("?".equals(limitClause.getOffSetStart())) visitor.paramsInfo().incrParamsCount();
	}
	
	private static void processSetOperatorClause(SetOperatorClause setOperClause, Visitor visitor, boolean doScoping) {
		if(setOperClause == null) return;
		SelectQueryStatement unionQuery = setOperClause.getSelectQueryStatement();
		if(unionQuery != null) processSelectQueryStmt(unionQuery,visitor,false,doScoping);
	}
	
	/**
	 * A prepared-statement parameter is parsed as a TableColumn whose column-name is '?'.
	 */
	private static boolean isPreparedStmtParam(Object tableColumn) {
		if(tableColumn instanceof TableColumn) {
			// Anything that is not a TableColumn, such as a plain string, is not a parameter.
			return "?".equals(((TableColumn) tableColumn).getColumnName());
		}
		return false;
	}
	
	public static String toString(int noOfTabs, SqlObject sqlObj) {
		// Each field goes on its own line, indented by the given tab count, with params-info
		// nested one level deeper.
		String tabs = Utils.tabs(noOfTabs);
		StringBuilder buff = new StringBuilder();
		buff.append("\n" + tabs).append("sql: ").append(sqlObj.sqlString());
		buff.append("\n" + tabs + "params-info: {").append(sqlObj.paramsInfo().toString(noOfTabs + 1)).append("\n" + tabs + '}');
		buff.append("\n" + tabs).append("table-names: ").append(sqlObj.tableNames());
		return buff.toString();
	}

	/**
	 * name and alias stay null until the Visitor resolves its column list on the first call to
	 * columns().
	 */
	public static class Column {
		private String tablePart;
		private String columnPart;
		private String name;
		private String alias;
		
		private Column(String columnPart, String tablePart) {
			// Backticks are stripped so quoted and unquoted spellings of the same column group
			// together.
			this.tablePart = QueryStringUtil.removeBacktick(tablePart);
			this.columnPart = QueryStringUtil.removeBacktick(columnPart);
		}
		
		/** This returns column-name. It can be <tableName>.<columnName> or <columnName>(if unique).
		 */
		public String name() {
			return name;
		}
		/** This returns <tableName>.<columnName> for a uniquely named column whose table is known, else null.
		 */
		public String alias() {
			return alias;
		}
		
		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();
			buff.append(name());
			if(alias != null) buff.append(" (or) ").append(alias);
			return buff.toString();
		}
	}

	/**
	 * One Visitor collects tables, columns and parameter counts from every statement walked with
	 * it; the context stack mirrors the nesting of the statement being walked.
	 */
	public static class Visitor {
		private NTableStore tableStore;
		private Stack<Context> contexts = new Stack<Context>();
		private List<String> tableNames;
		private List<Column> columns;
		private SqlObject.ParamsInfo paramsInfo;

		/**
		 * Resolution runs once; columns added after the first columns() call would keep null
		 * names.
		 */
		private boolean isInitialized;
		
		public Visitor(NTableStore tableStore) {
			this.tableStore = tableStore;
			this.tableNames = new ArrayList<String>();
			this.columns = new ArrayList<Column>();
			this.paramsInfo = new SqlObject.ParamsInfo();
		}
		
		private void enterContext() {
			contexts.push(new Context());
		}

		private void exitContext() {
			contexts.pop();
		}
		
		private Context currContext() {
			return contexts.peek();
		}

		private void addToTableNamesList(String tableName) {
			// Duplicates are dropped, so each table appears once in first-seen order.
			if(!tableNames.contains(tableName)) tableNames.add(tableName);
		}

		private void addToColumnsList(String columnPart, String tablePart) {
			//We check if this is a sub-query whose parent FROM clause gave it an alias.
			Context parentContext = contexts.size() > 1 ? contexts.get(contexts.size() - 2) : null;
			String fromTableName = parentContext != null ? parentContext.fromTableName : null;
			tablePart = fromTableName != null ? fromTableName : tablePart;
			columns.add(new Column(columnPart, tablePart));
		}

		public NTableStore tableStore() {
			return tableStore;
		}

		public List<String> tableNames() {
			return tableNames;
		}

		public List<Column> columns() {
			if(!isInitialized) {
				processColumnsList();
				isInitialized = true;
			}
			return columns;
		}
		
		/**
		 * Columns are grouped by bare name; for (id,A), (id,B), (name,A) the results are 'A.id',
		 * 'B.id' and 'name' with alias 'A.name'.
		 */
		private void processColumnsList() {
			Map<String, List<Column>> columnsByName = new HashMap<String, List<Column>>();
			for(Column column : columns) {
				List<Column> cols = columnsByName.get(column.columnPart);
				if(cols == null) {
					cols = new ArrayList<Column>();
					columnsByName.put(column.columnPart, cols);
				}
				cols.add(column);
			}
			for(Column column : columns) {
				if(columnsByName.get(column.columnPart).size() == 1) {
					column.name = column.columnPart;
					if(column.tablePart != null) column.alias = column.tablePart + "." + column.columnPart;
				}
				else {
					// A repeated name with no table part cannot be told apart, so resolution fails
					// here.
					if(column.tablePart == null) throw new UnsupportedOperationException("The column {" + column.columnPart + "} is " +
							"ambiquous. Problem while processing the SQL");
					column.name = column.tablePart + "." + column.columnPart;
				}
			}
		}

		public SqlObject.ParamsInfo paramsInfo() {
			return paramsInfo;
		}

		@Override
		public String toString() {
			StringBuilder buff = new StringBuilder();
			// Calling columns() here triggers resolution, so printing can throw for an ambiguous
			// column.
			buff.append("\nparams-info : {" + paramsInfo.toString(1) + "\n}");
			buff.append("\ntables : ").append(tableNames());
			buff.append("\ncolumns : ").append(columns());
			return buff.toString();
		}
	}
	
	/**
	 * One per statement nesting level; each field applies only to the statement at that level.
	 */
	private static class Context {
		private TableColumn scopeColumn;
		private boolean isStarColumn;
		private String fromTableName; //alias of the sub-query currently processed in the FROM clause
	}

}
