package com.adventnet.mickey3.np.meta.db;

import com.adventnet.mickey3.np.NoSuchColumnException;

import java.util.Collection;
import java.util.List;

/**
 * Schema metadata for one table, giving its columns, primary key columns and foreign keys.
 */
public interface NTable {

	String name();

	int columnCount();
	
	List<NColumn> columns();

	List<NColumn> PKColumns();

	boolean hasColumn(String columnName);
	
	NColumn column(String columnName) throws NoSuchColumnException;

	NColumn column(int columnIndex) throws NoSuchColumnException;

	Collection<FKDefn> FKDefs();

	/**
	 * Looks up this table's foreign key that refers to the given parent table; null when there is none.
	 */
	FKDefn FKDefn(String parentTableName);

	/**
	 * A number which changes every time there is a change in metainfo records
	 * (CM*) of this NTable object that can affect the schema of the table (e.g.
	 * columns, FK, indices, etc.). This can be used to check if any
	 * schema-related change has happened to the table.
	 */
	long metaDigest();
}
