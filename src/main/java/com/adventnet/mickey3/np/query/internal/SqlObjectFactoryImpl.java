/*
 * Turns SQL text into a typed statement object. It parses the SQL once with SwisSQLAPI, then picks
 * the wrapper by the parsed statement's class, passing along the original text and the metadata
 * that wrapper needs.
 */
package com.adventnet.mickey3.np.query.internal;

import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.np.query.SqlObjectFactory;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.query.dml.internal.DeleteSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.InsertSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.SelectSqlObject;
import com.adventnet.mickey3.np.query.dml.internal.UpdateSqlObject;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;

/**
 * Parses the SQL with SwisSQLAPI and wraps the statement in the SqlObject of its kind.
 */
public class SqlObjectFactoryImpl implements SqlObjectFactory {

	public SqlObject createSqlObject(String sql, Meta meta) throws NMetaException {
		Object statement;
		try {
			// A parse failure is rethrown as NMetaException carrying the SQL text, so callers
			// handle a single exception type.
			statement = new SwisSQLAPI(sql).parse();
		} catch (SwisSQLAPI.ParseException exp) {
			throw new NMetaException("Problem while parsing the SQL {" + sql + "}", exp);
		}
		// Select and insert wrappers get only the table store; update and delete get the whole
		// Meta.
		if (statement instanceof SelectQueryStatement) {
			return new SelectSqlObject(sql, (SelectQueryStatement) statement, meta.tableStore());
		} else if (statement instanceof InsertQueryStatement) {
			return new InsertSqlObject(sql, (InsertQueryStatement) statement, meta.tableStore());
		} else if (statement instanceof UpdateQueryStatement) {
			return new UpdateSqlObject(sql, (UpdateQueryStatement) statement, meta);
		} else if (statement instanceof DeleteQueryStatement) {
			return new DeleteSqlObject(sql, (DeleteQueryStatement) statement, meta);
		}
		// Any other statement that parses, such as DDL, is refused here.
		throw new NMetaException("The SQL {" + sql + "} is not a select, insert, update or delete");
	}
}
