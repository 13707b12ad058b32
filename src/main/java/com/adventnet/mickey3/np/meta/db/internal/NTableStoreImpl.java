/*
 * Keeps table metadata by name, matched without regard to case, so "person" finds the table added
 * as "Person".
 */
package com.adventnet.mickey3.np.meta.db.internal;

import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Tables by name, matched without regard to case.
 */
public class NTableStoreImpl implements NTableStore {
	private Map<String, NTable> tables = new CaseInsensitiveMap<String, NTable>();

	/**
	 * An unknown name throws NoSuchElementException rather than returning null; use contains() to
	 * test first.
	 */
	public NTable $(String tableName) {
		NTable table = tables.get(tableName);
		if (table == null) {
			throw new NoSuchElementException("No table defined with name [" + tableName + "]");
		}
		return table;
	}

	public boolean contains(String tableName) {
		return tables.containsKey(tableName);
	}

	/**
	 * Returns the table that was held under the same name before, or null.
	 */
	public NTable add(NTable table) {
		// Adding a table under a name already held in any case replaces the earlier table.
		return tables.put(table.name(), table);
	}

	/**
	 * Returns true only if a table was removed; removeAll ignores names that were not present.
	 */
	public boolean remove(String tableName) {
		return tables.remove(tableName) != null;
	}

	public void removeAll(Collection<String> tableNames) {
		for (String tableName : tableNames) {
			remove(tableName);
		}
	}
}
