/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.delete;

import com.adventnet.swissqlapi.sql.statement.TableChangeStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;

public class DeleteQueryStatement extends TableChangeStatement {

	public DeleteQueryStatement(TableExpression tableExpression, FromClause fromClause, WhereExpression whereExpression,
			OrderByStatement orderByStatement, LimitClause limitClause) {
		super(tableExpression, fromClause, whereExpression, orderByStatement, limitClause);
	}

	public LimitClause getLimitClause() {
		return limitClause;
	}
}
