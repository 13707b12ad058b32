/*
 * Gives a foreign key's parent and child tables with their column lists.
 */
package com.adventnet.mickey3.np.meta.db;

import java.util.List;

public interface FKDefn {
	String parentTableName();

	List<String> parentColumnNames();

	String childTableName();

	List<String> childColumnNames();
}
