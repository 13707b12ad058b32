/*
 * Holds one foreign key as given: the child table's columns that refer to the parent table's
 * columns. The lists are kept as passed, not copied.
 */
package com.adventnet.mickey3.np.meta.db.internal;

import com.adventnet.mickey3.np.meta.db.FKDefn;

import java.util.List;

public class FKDefnImpl implements FKDefn {
	private String parentTableName;
	private List<String> parentColumnNames;
	private String childTableName;
	private List<String> childColumnNames;

	/**
	 * The parent side comes first, as in Example.tables(): ("Person", ["ID"], "Address",
	 * ["PERSON_ID"]).
	 */
	public FKDefnImpl(String parentTableName, List<String> parentColumnNames, String childTableName,
			List<String> childColumnNames) {
		this.parentTableName = parentTableName;
		this.parentColumnNames = parentColumnNames;
		this.childTableName = childTableName;
		this.childColumnNames = childColumnNames;
	}

	public String parentTableName() {
		return parentTableName;
	}

	public List<String> parentColumnNames() {
		return parentColumnNames;
	}

	public String childTableName() {
		return childTableName;
	}

	public List<String> childColumnNames() {
		return childColumnNames;
	}
}
