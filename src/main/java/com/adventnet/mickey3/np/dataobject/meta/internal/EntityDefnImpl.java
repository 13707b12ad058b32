/*
 * Builds a table-join description from a parsed query of the form "select * from A join B on ...
 * join C on ...", and rejects any other shape. The constructor checks the query, then looks up the
 * NTable for each FROM item by alias or by name. It treats the first item as the main table and
 * the rest as element tables. From each ON clause it derives an FKLink, whose direction comes from
 * which table declares a foreign key to the other. The links fill a RelationalGraph, from which a
 * parent-first table order and a summed meta digest are computed once. Every field is set in the
 * constructor, and the public methods only read it.
 */
package com.adventnet.mickey3.np.dataobject.meta.internal;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.FKLink;
import com.adventnet.mickey3.np.internal.NRowImpl;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlParts;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.TwoKeyMap;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EntityDefnImpl implements EntityDefn {
	
	private Meta meta;
	private SelectSql sqlObj;
	
	private String mainTableName;
	
	@Override
	public EntityDO createEntityDO(Object... mainRowValues) {
		// Hands this definition and the given main-row values to EntityDOImpl; no check on the
		// values is made here.
		return new EntityDOImpl(this, mainRowValues);
	}
	
	/**
	 * Keeps the join graph in three views that buildGraph fills together: children per parent,
	 * parents per child, and the FKLink per parent and child pair.
	 */
	private class RelationalGraph {
		private Map<String /*parent-table-name [ fk-link.parentTableName() ]*/, List<String> /*children list -> List<fk-link.childTableName() >*/> childInfoMap = new HashMap<String, List<String>>();
		private Map<String /*child-table-name [ fk-link.childTableName() ]*/, List<String> /*parent list -> List<fk-link.parentTableName() >*/> parentInfoMap = new HashMap<String, List<String>>();
		private TwoKeyMap<FKLink> fkLinksMap = new TwoKeyMap<FKLink>();
		
		@Override public String toString() {
			return toString(0);
		}
		
		/**
		 * Records one link in all three views; a link repeated for the same pair would be listed
		 * twice in both lists.
		 */
		private void buildGraph(FKLink fkLink) {
			List<String> childTables = childInfoMap.get(fkLink.parentTableName());
			if (childTables==null) {
				childTables = new ArrayList<String>();
				childInfoMap.put(fkLink.parentTableName(), childTables);
			}
			childTables.add(fkLink.childTableName());
			
			List<String> parentTables = parentInfoMap.get(fkLink.childTableName());
			if (parentTables==null) {
				parentTables = new ArrayList<String>();
				parentInfoMap.put(fkLink.childTableName(), parentTables);
			}
			parentTables.add(fkLink.parentTableName());
			
			fkLinksMap.put(fkLink.parentTableName(), fkLink.childTableName(), fkLink);
		}
		
		public String toString(int noOfTabs) {
			String tabs = Utils.tabs(noOfTabs);
			StringBuilder buff = new StringBuilder();
			buff.append("\n").append(tabs).append("fk-links-map: "+fkLinksMap);
			buff.append("\n").append(tabs).append("child-info-map: "+childInfoMap);
			buff.append("\n").append(tabs).append("parent-info-map: "+parentInfoMap);
			return buff.toString();
		}
	}
	
	/**
	 * Holds the key of every FROM item after the first, in query order; the constructor makes it
	 * unmodifiable once all items are read.
	 */
	private List<String> elementTableNames = new ArrayList<String>();	
	/**
	 * Maps each FROM item's alias, or its table name when it has no alias, to its NTable; nTable,
	 * hasTable and the graph all use this key.
	 */
	@LogicalName private Map<String, NTable> tablesMap = new HashMap<String, NTable>();
	private RelationalGraph relGraph = new RelationalGraph();
	
	@LogicalName private List<String /*table-names*/> sortedTableNames;
	/**
	 * Holds the sum computed by computeMetaDigest.
	 */
	private long metaDigest;
	
	//================ constructor ===============
	public EntityDefnImpl(SelectSql sqlObj, Meta meta) throws NMetaException {
		this.sqlObj = sqlObj;
		this.meta = meta;
		
		// The query is rejected before any table is looked up.
		assertSTARColumnPresence();
		assertNothingAfterFromClause();
		
		// The first FROM item becomes the main table and has no join clause to read, so only the
		// items after it go through FKLinkBuilder.
		List<FromTable> fromTables = sqlObj.sqs().getFromClause().getFromItemList();
		mainTableName = processFromTable(fromTables.get(0));
		for (int i=1; i<fromTables.size(); i++) {
			FromTable fromTable = fromTables.get(i);
			elementTableNames.add(processFromTable(fromTable));
			
			// FKLinkBuilder runs after processFromTable, so the table just joined is already in
			// tablesMap when its ON clause calls nTable; an ON clause that names a table joined
			// later fails there with IllegalArgumentException.
			relGraph.buildGraph(new FKLinkBuilder(fromTable).fkLink);
		}
		elementTableNames = Collections.unmodifiableList(elementTableNames);
		
		// Sorting needs the finished graph, and the digest needs the complete element list.
		initSortedTableNames();
		
		metaDigest = computeMetaDigest();
	}
	
	private void assertSTARColumnPresence() throws NMetaException {
		Vector columns = sqlObj.sqs().getSelectStatement().getSelectItemList();
		// Rejects more than one select item, or a single item whose trimmed text is not "*".
		if (columns.size()>1 || !columns.firstElement().toString().trim().equals("*")) {
			throw new NMetaException("Problem while creating EntityDefn for SQL {"+sqlObj.inputSql()+"}.Not of the form <Select * from ... >");
		}
	}
	
	private void assertNothingAfterFromClause() throws NMetaException {
		SelectQueryStatement sqs = sqlObj.sqs();
		// The where clause is detected from the raw input text through SqlParts, while the other
		// clauses are checked on the parsed statement.
		if (new SqlParts(sqlObj.inputSql()).whereClause() != null) {
			throw new NMetaException("where-clause NOT allowed in SQL. Problem while creating EntityDefn for sql {" + sqlObj.inputSql() + "}");
		}
		if (sqs.getGroupByStatement()!=null || sqs.getHavingStatement()!=null) {
			throw new NMetaException("group-by/having clause NOT allowed in SQL. Problem while creating EntityDefn for sql {" + sqlObj.inputSql() + "}");
		}
		if (sqs.getOrderByStatement()!=null) {
			throw new NMetaException("order-by clause NOT allowed in SQL. Problem while creating EntityDefn for sql {" + sqlObj.inputSql() + "}");
		}
		if (sqs.getLimitClause()!=null) {
			throw new NMetaException("limit-clause NOT allowed in SQL. Problem while creating EntityDefn for sql {" + sqlObj.inputSql() + "}");
		}
		if (sqs.getSetOperatorClause()!=null) {
			throw new NMetaException("union-clause NOT allowed in SQL. Problem while creating EntityDefn for sql {" + sqlObj.inputSql() + "}");
		}
	}
	
	/**
	 * Returns the key under which the item is registered; a second item with the same key replaces
	 * the earlier NTable in tablesMap, while both names stay in the lists.
	 */
	private String processFromTable(FromTable fromTable) throws NMetaException {
		String aliasName = fromTable.getAliasName();
		String tableName = tableName(fromTable);
		
		if (aliasName!=null) {
			// The store is queried by the real table name even when an alias is used as the key.
			tablesMap.put(aliasName, meta.tableStore().$(tableName));
			return aliasName;
		} else {
			tablesMap.put(tableName, meta.tableStore().$(tableName));
			return tableName;
		}
	}
	
	/**
	 * Strips backticks from a plain table name; a sub-query, or any other kind of table reference,
	 * raises NMetaException.
	 */
	private String tableName(FromTable fromTable) throws NMetaException {
		Object table = fromTable.getTableName();
		if (table instanceof String) {
			return QueryStringUtil.removeBacktick((String)table);
			
		} else if (table instanceof SelectQueryStatement) {
			throw new NMetaException("sub-query NOT allowed in SQL table-reference ["+fromTable+"]. Problem "
					+ "while creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
		}
		throw new NMetaException("Incorrect table-reference ["+fromTable+"]. Problem while creating "
				+ "EntityDefn for SQL {"+sqlObj.inputSql()+"}");
	}
	
	/**
	 * Addition does not depend on order, so the same tables joined in another order give the same
	 * digest; for example, digests 10, 20 and 5 give 35. Long addition wraps on overflow.
	 */
	private long computeMetaDigest() {
		long digest = nTable(mainTableName).metaDigest();
		for (String elementTableName : elementTableNames) {
			digest += nTable(elementTableName).metaDigest();
		}
		return digest;
	}
	
	// Orders tables so that every parent table comes before its child tables
	private void initSortedTableNames() {
		// With no joins, the main table is the only entry.
		if (elementTableNames.size()==0) {
			sortedTableNames = Collections.singletonList(mainTableName);
			return;
		}
		sortedTableNames = new ArrayList<String>();
		// The walk starts only from tables that appear as a child, and each call places a table's
		// parents before it. For example, with links A to B and B to C, starting at C places A,
		// then B, then C, and a later start at B finds it already placed.
		for (String tableName : relGraph.parentInfoMap.keySet()) {
			addToSortedTablesList(tableName);
		}
		sortedTableNames = Collections.unmodifiableList(sortedTableNames);
	}
	
	private void addToSortedTablesList(String tableName) {
		// Skips tables already placed, so a table reached through several children appears once.
		if (sortedTableNames.contains(tableName)) {
			return;
		}
		for (String parentTableName : getParentTablesOf(tableName)) {
			addToSortedTablesList(parentTableName);
		}
		sortedTableNames.add(tableName);
	}

	@Override
	public Meta meta() {
		return meta;
	}

	@Override
	public String mainTableName() {
		return mainTableName;
	}
	
	@Override
	public List<String> elementTableNames() {
		return elementTableNames;
	}
	
	@Override
	public boolean hasTable(String tableName) {
		return tablesMap.containsKey(tableName);
	}
	
	@Override
	public boolean hasElementTable(String tableName) {
		return hasTable(tableName) && !mainTableName.equals(tableName);
	}
	
	@Override
	public Collection<String> sortedTableNames() {
		return sortedTableNames;
	}
	
	@Override
	public NTable nTable(String tableName) {
		// Unknown keys raise IllegalArgumentException instead of returning null; extractValues
		// relies on this to reject ON clauses that name tables not yet joined.
		NTable table = tablesMap.get(tableName);
		if (table==null) {
			throw new IllegalArgumentException("The table ["+tableName+"] is NOT available in "
					+ "this EntityDefn");
		}
		return table;
	}
	
	@Override
	public FKLink fkLink(String tableName1, String tableName2) {
		// Links are stored with the parent key first, as buildGraph puts them.
		return relGraph.fkLinksMap.get(tableName1, tableName2);
	}

	@Override
	public List<String> getChildTablesOf(String tableName) {
		List<String> childTables = relGraph.childInfoMap.get(tableName);
		// A table with no children gets an empty immutable list instead of null; non-empty results
		// are the graph's own lists.
		return childTables!=null ? childTables : Collections.<String>emptyList();
	}
	
	@Override
	public List<String> getParentTablesOf(String tableName) {
		List<String> parentTables = relGraph.parentInfoMap.get(tableName);
		return parentTables!=null ? parentTables : Collections.<String>emptyList();
	}
	
	@Override
	public SelectSql sqlObj() {
		return sqlObj;
	}

	@Override
	public long metaDigest() {
		return metaDigest;
	}
	
	@Override public String toString() {
		StringBuilder buff = new StringBuilder();		
		String mainTable = NRowImpl.toTableNameString(mainTableName(), tablesMap.get(mainTableName()));
		buff.append("\n").append("main-table : ").append(mainTable);
		buff.append("\n").append("all-tables(sorted) : ").append(sortedTableNameStrings());
		buff.append("\n").append("rel-graph : ").append("{").append(relGraph.toString(1)).append("\n}");
		buff.append("\n").append("input-sql: ").append("{").append(sqlObj().toString(1)).append("\n}");
		return buff.toString();
	}
	
	private List<String> sortedTableNameStrings() {
		List<String> toRet = new ArrayList<String>();
		for (String tableName : sortedTableNames) {
			toRet.add(NRowImpl.toTableNameString(tableName, tablesMap.get(tableName)));
		}
		return toRet;
	}
	
	/**
	 * Turns one FROM item's ON clause into an FKLink; parent and child are chosen by foreign-key
	 * definitions in the meta, not by the order in which the columns are written.
	 */
	private class FKLinkBuilder {
		private String parentTableName;
		private List<String> parentColumnNames  = new ArrayList<String>();
		private String childTableName;
		private List<String> childColumnNames  = new ArrayList<String>();
		private WhereExpression whereExp;
		private FKLink fkLink;
		
		private FKLinkBuilder(FromTable fromTable) throws NMetaException {
			// Only ON joins are accepted, so a USING join, or a join with no condition, raises
			// NMetaException.
			if (!"on".equalsIgnoreCase(fromTable.getOnOrUsingJoin())) {
				throw new NMetaException("Problem while processing the table-reference ["+fromTable+"]. Join "
						+ "clause is not of the format, <table1 JOIN table2 ON table1.column=table2.column>. "
						+ "Problem while creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
			}
			// Only the first element of the join expression is read.
			whereExp = (WhereExpression)fromTable.getJoinExpression().firstElement();
			
			processWhereExp(whereExp);
			// The link is built after every pair is read, so the column lists line up by position:
			// the n-th parent column pairs with the n-th child column.
			fkLink = new FKLink(parentTableName, parentColumnNames, childTableName, childColumnNames, whereExp.toString());
		}
		
		/**
		 * Walks nested expressions recursively; each operator between parts must be AND, and each
		 * leaf must be column = column. For example, "a.id = b.a_id AND a.org = b.org", where b
		 * has a foreign key to a, gives parent columns [id, org] and child columns [a_id, org].
		 */
		private void processWhereExp(WhereExpression whereExp) throws NMetaException {
			List whereParts = whereExp.getWhereItems();
			List operators = whereExp.getOperator();
			for (int i=0; i<whereParts.size(); i++) {
				// operators.get(i-1) is the operator between part i-1 and part i.
				if (i>0 && !"AND".equalsIgnoreCase((String)operators.get(i-1))) {
					throw new NMetaException("Wrong WhereExpression {"+this.whereExp+"}.Problem while "
							+ "creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
				}
				Object wherePart = whereParts.get(i);
				// Parts that are neither an expression nor an item are passed over without error.
				if (wherePart instanceof WhereExpression) {
					processWhereExp((WhereExpression)wherePart);
				} else if (wherePart instanceof WhereItem) {
					WhereItem whereItem = (WhereItem)wherePart;
					Object lhs = whereItem.getLeftWhereExp().getColumnExpression().firstElement();
					Object rhs = whereItem.getRightWhereExp().getColumnExpression().firstElement();
					if (! ((lhs instanceof TableColumn) && (rhs instanceof TableColumn)
							&& "=".equals(whereItem.getOperator())) ) {
						throw new NMetaException("Wrong WhereExpression {"+this.whereExp+"}.Problem while "
								+ "creating EntityDefn for SQL {"+ sqlObj.inputSql() +"}");
					}
					extractValues((TableColumn)lhs, (TableColumn)rhs);
				}
			}
		}
		
		private void extractValues(TableColumn tc1, TableColumn tc2) throws NMetaException {
			String tableName1 = QueryStringUtil.removeBacktick(tc1.getTableName());
			String tableName2 = QueryStringUtil.removeBacktick(tc2.getTableName());
			// Both columns must name a table; a null table name raises NMetaException.
			if (tableName1==null || tableName2==null) {
				throw new NMetaException("Wrong join-criteria {"+whereExp+"}.Problem while "
						+ "creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
			}
			NTable ntable1 = nTable(tableName1);
			NTable ntable2 = nTable(tableName2);
			// If table2 has a foreign key to table1, then table1 is the parent. This test runs
			// first, so when each table refers to the other, table1 is taken as the parent. For
			// "b.a_id = a.id", a has no foreign key to b, but b has one to a, so a is the parent
			// with [id] and b the child with [a_id].
			if (ntable2.FKDefn(ntable1.name())!=null) {
				setTableNames(tableName1, tableName2);
				parentColumnNames.add(QueryStringUtil.removeBacktick(tc1.getColumnName()));
				childColumnNames.add(QueryStringUtil.removeBacktick(tc2.getColumnName()));
			} else if (ntable1.FKDefn(ntable2.name())!=null) {
				setTableNames(tableName2, tableName1);
				parentColumnNames.add(QueryStringUtil.removeBacktick(tc2.getColumnName()));
				childColumnNames.add(QueryStringUtil.removeBacktick(tc1.getColumnName()));
			} else {
				throw new NMetaException("No join between tables ["+tableName1+"] and ["+tableName2+"]."
						+ "Problem while creating EntityDefn for SQL {"+sqlObj.inputSql()+"}.");
			}
		}
		
		/**
		 * The first pair fixes the parent and the child; each later pair must name the same two
		 * tables in the same roles, compared without regard to case, so one ON clause cannot mix
		 * links between different table pairs.
		 */
		private void setTableNames(String parentTable, String childTable) throws NMetaException {
			if (parentTableName==null) {
				parentTableName = parentTable;
			} else if (!parentTableName.equalsIgnoreCase(parentTable)) {
				throw new NMetaException("Wrong join-criteria {"+whereExp+"}.Problem while "
						+ "creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
			}
			if (childTableName==null) {
				childTableName= childTable;
			} else if (!childTableName.equalsIgnoreCase(childTable)) {
				throw new NMetaException("Wrong join-criteria {"+whereExp+"}.Problem while "
						+ "creating EntityDefn for SQL {"+sqlObj.inputSql()+"}");
			}
		}
	}
}
