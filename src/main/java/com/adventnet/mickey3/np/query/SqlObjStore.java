/*
 * Registry of parsed SqlObjects keyed by id, with a reverse index from each table name to the ids
 * whose tableNames() include it. add and remove keep both maps in step, and
 * removeAllRelatedElements uses the index to drop every object that touches the given tables. Ids
 * are looked up through a CaseInsensitiveMap, while table names in the index are plain HashMap
 * keys matched exactly.
 */
package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlObjStore {

	private static Logger logger = Logger.getLogger(SqlObjStore.class
			.getName());
	private Map<String/* SqlOId */, SqlObject> sqlObjMap;
	private Map<String/* table_name */, List<String>/* SqlOId List */> tableIndex;

	public SqlObjStore() {
		sqlObjMap = new CaseInsensitiveMap<String, SqlObject>();
		tableIndex = new HashMap<String, List<String>>();
	}

	public SqlObject $(String sqlObjId) throws NoSuchElementException {
		SqlObject sqlObj = sqlObjMap.get(sqlObjId);
		if (sqlObj != null) {
			return sqlObj;
		}
		throw new NoSuchElementException("No SqlObject defined with id ["
				+ sqlObjId + "]");
	}

	public Set<Map.Entry<String, SqlObject>> listAllEntries() {
		return sqlObjMap.entrySet();
	}

	public boolean contains(String sqlObjId) {
		return sqlObjMap.containsKey(sqlObjId);
	}

	/**
	 * Rejects an id already present with IllegalArgumentException before changing anything. A
	 * table named twice in tableNames() gets the id listed twice, and remove clears both entries.
	 */
	public void add(String sqlObjId, SqlObject sqlObj) throws NMetaException {
		if (sqlObjMap.containsKey(sqlObjId)) {
			throw new IllegalArgumentException("SqlObject with Id [" + sqlObjId
					+ "] is already defined");
		}
		sqlObjMap.put(sqlObjId, sqlObj);
		for (String tableName : sqlObj.tableNames()) {
			List<String> list = tableIndex.get(tableName);
			if (list == null) {
				list = new ArrayList<>();
				tableIndex.put(tableName, list);
			}
			list.add(sqlObjId);
		}
		logger.log(Level.INFO, "Added SqlObject with ID [{0}]", sqlObjId);
	}

	public boolean remove(String sqlObjId) {
		SqlObject sqlObj = sqlObjMap.remove(sqlObjId);
		if (sqlObj == null) {
			return false;
		}
		for (String tableName : sqlObj.tableNames()) {
			List<String> list = tableIndex.get(tableName);
			if (list != null) {
				// The list holds the id as it was added, which may differ in case from this one.
				list.removeIf(sqlObjId::equalsIgnoreCase);
				if (list.isEmpty()) {
					// Dropping emptied lists keeps the index free of tables that no object refers
					// to.
					tableIndex.remove(tableName);
				}
			}
		}
		logger.log(Level.INFO, "Removed SqlObject with ID [{0}]", sqlObjId);
		return true;
	}

	/**
	 * Each remove call deletes the id from this same list, so always taking element 0 drains it,
	 * and by then remove has already dropped the table's index entry. Null collections and
	 * unindexed table names are skipped.
	 */
	public void removeAllRelatedElements(Collection<String> tableNames) {
		if (tableNames == null) {
			return;
		}
		for (String tableName : tableNames) {
			List<String> sqlIdList = tableIndex.get(tableName);
			if (sqlIdList == null) {
				continue;
			}
			while (!sqlIdList.isEmpty()) {
				this.remove(sqlIdList.get(0));
			}
		}
	}
}
