package com.adventnet.mickey3.np.meta.db;

/**
 * Schema metadata for one column of an NTable.
 */
public interface NColumn {

	String tableName();

	String name();

	int index();

	int sqlType();

	String dataTypeStr();

	Object defaultValue();

	boolean isNullable();

	boolean isKey();

	boolean isChild();

	String UVGName();

	/**
	 * Turns a textual value into the Java object matching this column's type.
	 */
	Object toObject(String valueStr);

	/**
	 * A number which changes every time there is a change in metainfo records
	 * (CM*) of this NColumn object that can affect the schema of the table
	 * (e.g. columns, FK, indices, etc). This can be used to check if any
	 * schema-related change has happened to the column.
	 */
	long metaDigest();
}
