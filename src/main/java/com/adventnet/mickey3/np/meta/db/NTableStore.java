/*
 * Holds tables by name, letting callers look up, test, add and remove one or many.
 */
package com.adventnet.mickey3.np.meta.db;

import java.util.Collection;

public interface NTableStore {
	
	NTable $(String tableName);

	boolean contains(String tableName);

	NTable add(NTable table);

	boolean remove(String tableName);

	void removeAll(Collection<String> tableNames);
}
