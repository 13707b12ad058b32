/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. SwisSQLAPI fills it from a JSqlParser parse tree.
 */
package com.adventnet.swissqlapi.sql.statement.update;

import com.adventnet.swissqlapi.sql.statement.TableChangeStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;

public class UpdateQueryStatement extends TableChangeStatement {
	private final SetClause setClause;

	public UpdateQueryStatement(TableExpression tableExpression, FromClause fromClause, SetClause setClause,
			WhereExpression whereExpression, OrderByStatement orderByStatement, LimitClause updateLimitClause) {
		super(tableExpression, fromClause, whereExpression, orderByStatement, updateLimitClause);
		this.setClause = setClause;
	}

	public SetClause getSetClause() {
		return setClause;
	}

	public LimitClause getUpdateLimitClause() {
		return limitClause;
	}
}
