package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.dml.SqlObject;

/**
 * Turns SQL text into an SqlObject, using Meta to resolve the table schema.
 */
public interface SqlObjectFactory {
	/**
	 * Creates an instance of SqlObject based on the specified SQL.
	 */
	SqlObject createSqlObject(String sql, Meta meta) throws NMetaException;
}
