package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.List;

/**
 * A SELECT statement together with its parsed swissql tree.
 */
public interface SelectSql extends SqlObject {
	List<String> columnNames();

	SelectQueryStatement sqs();

	int getColumnIndex(String columnName) throws NoSuchColumnException;

	/**
	 * A number which changes every time there is a change in metainfo records
	 * (CM*) that can affect the schema of any of the table involved in the
	 * query. Some examples of metainfo records that can affect are columns, FK,
	 * indices, etc. This can be used to check if any schema-related change has
	 * happened to the any table involved in the query.
	 */
	long metaDigest();

}
