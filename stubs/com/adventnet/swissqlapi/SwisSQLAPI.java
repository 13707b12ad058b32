/*
 * Stand-in for the SQL parser API that the project imports (no registry serves it): only the
 * members the project calls. Parsing is handed on to JSqlParser, whose tree is turned into the
 * stand-in's statement classes.
 */
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.delete.DeleteQueryStatement;
import com.adventnet.swissqlapi.sql.statement.insert.InsertClause;
import com.adventnet.swissqlapi.sql.statement.insert.InsertQueryStatement;
import com.adventnet.swissqlapi.sql.statement.insert.ValuesClause;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.LimitClause;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.swissqlapi.sql.statement.update.SetClause;
import com.adventnet.swissqlapi.sql.statement.update.TableClause;
import com.adventnet.swissqlapi.sql.statement.update.TableExpression;
import com.adventnet.swissqlapi.sql.statement.update.TableObject;
import com.adventnet.swissqlapi.sql.statement.update.UpdateQueryStatement;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class SwisSQLAPI {

	/** Thrown when the SQL does not parse, or is not a select, insert, update or delete. */
	public static class ParseException extends Exception {
		public ParseException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final String sql;

	public SwisSQLAPI(String sql) {
		this.sql = sql;
	}

	/** Gives a SelectQueryStatement, InsertQueryStatement, UpdateQueryStatement or DeleteQueryStatement. */
	public Object parse() throws ParseException {
		try {
			Statement statement = CCJSqlParserUtil.parse(sql);
			if (statement instanceof Select) {
				return select((Select) statement);
			} else if (statement instanceof Insert) {
				return insert((Insert) statement);
			} else if (statement instanceof Update) {
				return update((Update) statement);
			} else if (statement instanceof Delete) {
				return delete((Delete) statement);
			}
			throw new IllegalArgumentException("Not a select, insert, update or delete statement");
		} catch (JSQLParserException | IllegalArgumentException exp) {
			throw new ParseException("Cannot parse SQL {" + sql + "}: " + exp.getMessage(), exp);
		}
	}

	/** Joins the SQL text of the parts; a sub-query is put in parentheses. */
	public static String join(Collection<?> parts, String delimiter) {
		List<String> texts = new ArrayList<String>();
		for (Object part : parts) {
			texts.add(part instanceof SelectQueryStatement ? "(" + part + ")" : String.valueOf(part));
		}
		return String.join(delimiter, texts);
	}

	private static SelectQueryStatement select(Select select) {
		if (select instanceof ParenthesedSelect) {
			return select(((ParenthesedSelect) select).getSelect());
		}
		if (select instanceof SetOperationList) {
			SetOperationList setOperations = (SetOperationList) select;
			List<Select> selects = setOperations.getSelects();
			SelectQueryStatement first = select(selects.get(0));
			SelectQueryStatement previous = first;
			for (int i = 1; i < selects.size(); i++) {
				SelectQueryStatement next = select(selects.get(i));
				previous.setSetOperatorClause(new SetOperatorClause(setOperations.getOperation(i - 1).toString(), next));
				previous = next;
			}
			first.setOrderByStatement(orderBy(setOperations.getOrderByElements()));
			first.setLimitClause(limit(setOperations.getLimit(), null));
			return first;
		}
		if (!(select instanceof PlainSelect)) {
			throw new IllegalArgumentException("Unsupported select {" + select + "}");
		}
		PlainSelect ps = (PlainSelect) select;
		Vector<SelectColumn> items = new Vector<SelectColumn>();
		for (SelectItem<?> item : ps.getSelectItems()) {
			Expression exp = item.getExpression();
			items.add(new SelectColumn(exp instanceof AllColumns ? tokens(exp.toString()) : tokens(exp), alias(item.getAlias())));
		}
		Vector<SelectColumn> groupByItems = new Vector<SelectColumn>();
		if (ps.getGroupBy() != null) {
			for (Object exp : ps.getGroupBy().getGroupByExpressionList()) {
				groupByItems.add(new SelectColumn(tokens((Expression) exp), null));
			}
		}
		SelectQueryStatement sqs = new SelectQueryStatement(
				new SelectStatement(ps.getDistinct() != null ? ps.getDistinct().toString() : null, items),
				ps.getFromItem() != null ? fromClause(ps.getFromItem(), ps.getJoins()) : null, where(ps.getWhere()),
				groupByItems.isEmpty() ? null : new GroupByStatement(groupByItems),
				ps.getHaving() != null ? new HavingStatement(where(ps.getHaving())) : null);
		sqs.setOrderByStatement(orderBy(ps.getOrderByElements()));
		sqs.setLimitClause(limit(ps.getLimit(), ps.getOffset() != null ? ps.getOffset().getOffset() : null));
		return sqs;
	}

	private static InsertQueryStatement insert(Insert insert) {
		ValuesClause valuesClause = null;
		if (insert.getValues() != null) {
			ExpressionList<?> values = insert.getValues().getExpressions();
			List<Expression> rows = new ArrayList<Expression>(values);
			if (!rows.stream().allMatch(row -> row instanceof ParenthesedExpressionList)) {
				rows = List.of(values); // a single row
			}
			Vector<Object> valuesList = new Vector<Object>();
			for (Expression row : rows) {
				valuesList.add("(");
				for (Object value : (ExpressionList<?>) row) {
					valuesList.add(new SelectColumn(tokens((Expression) value), null));
				}
				valuesList.add(")");
			}
			valuesClause = new ValuesClause(valuesList);
		}
		return new InsertQueryStatement(new InsertClause(tableExpression(insert.getTable())), valuesClause);
	}

	private static UpdateQueryStatement update(Update update) {
		List<Join> joins = new ArrayList<Join>();
		if (update.getStartJoins() != null) {
			joins.addAll(update.getStartJoins());
		}
		if (update.getJoins() != null) {
			joins.addAll(update.getJoins());
		}
		Vector<Object> setExpression = new Vector<Object>();
		for (UpdateSet updateSet : update.getUpdateSets()) {
			for (int i = 0; i < updateSet.getColumns().size(); i++) {
				setExpression.add(tokens(updateSet.getColumn(i)).firstElement());
				setExpression.add("=");
				setExpression.add(new SelectColumn(tokens(updateSet.getValue(i)), null));
			}
		}
		return new UpdateQueryStatement(tableExpression(update.getTable()),
				joins.isEmpty() ? null : fromClause(update.getTable(), joins), new SetClause(setExpression),
				where(update.getWhere()), orderBy(update.getOrderByElements()), limit(update.getLimit(), null));
	}

	private static DeleteQueryStatement delete(Delete delete) {
		Table table = delete.getTable() != null ? delete.getTable() : delete.getTables().get(0);
		return new DeleteQueryStatement(tableExpression(table),
				delete.getJoins() != null ? fromClause(table, delete.getJoins()) : null, where(delete.getWhere()),
				orderBy(delete.getOrderByElements()), limit(delete.getLimit(), null));
	}

	private static TableExpression tableExpression(Table table) {
		return new TableExpression(new TableClause(new TableObject(table.getFullyQualifiedName()), alias(table.getAlias())));
	}

	private static String alias(Alias alias) {
		return alias != null ? alias.getName() : null;
	}

	private static FromClause fromClause(FromItem first, List<Join> joins) {
		Vector<FromTable> fromTables = new Vector<FromTable>();
		fromTables.add(new FromTable(tableName(first), alias(first.getAlias()), null, null, null));
		for (Join join : joins != null ? joins : List.<Join>of()) {
			String joinClause = null;
			if (!join.isSimple()) {
				joinClause = (join.isNatural() ? "natural " : "") + (join.isLeft() ? "left " : "")
						+ (join.isRight() ? "right " : "") + (join.isFull() ? "full " : "") + (join.isOuter() ? "outer " : "")
						+ (join.isInner() ? "inner " : "") + (join.isCross() ? "cross " : "") + "join";
			}
			String onOrUsing = null;
			Vector<Object> joinExpression = new Vector<Object>();
			if (!join.getOnExpressions().isEmpty()) {
				onOrUsing = "on";
				joinExpression.add(where(join.getOnExpressions().iterator().next()));
			} else if (join.getUsingColumns() != null) {
				onOrUsing = "using";
				joinExpression.add("(" + join(join.getUsingColumns(), ", ") + ")");
			}
			FromItem right = join.getRightItem();
			fromTables.add(new FromTable(tableName(right), alias(right.getAlias()), joinClause, onOrUsing, joinExpression));
		}
		return new FromClause(fromTables);
	}

	private static Object tableName(FromItem fromItem) {
		if (fromItem instanceof Table) {
			return ((Table) fromItem).getFullyQualifiedName();
		} else if (fromItem instanceof ParenthesedSelect) {
			return select(((ParenthesedSelect) fromItem).getSelect());
		}
		throw new IllegalArgumentException("Unsupported table reference {" + fromItem + "}");
	}

	private static OrderByStatement orderBy(List<OrderByElement> elements) {
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		Vector<OrderItem> orderItems = new Vector<OrderItem>();
		for (OrderByElement element : elements) {
			orderItems.add(new OrderItem(new SelectColumn(tokens(element.getExpression()), null),
					element.isAscDescPresent() ? (element.isAsc() ? "ASC" : "DESC") : null));
		}
		return new OrderByStatement(orderItems);
	}

	private static LimitClause limit(Limit limit, Expression offset) {
		if (limit == null) {
			return null;
		}
		offset = limit.getOffset() != null ? limit.getOffset() : offset;
		return new LimitClause(String.valueOf(limit.getRowCount()), offset != null ? offset.toString() : null);
	}

	/** A condition: AND / OR chains become the parts of one WhereExpression, a bracketed one a nested one. */
	private static WhereExpression where(Expression exp) {
		if (exp == null) {
			return null;
		}
		WhereExpression whereExp = new WhereExpression();
		if (isBracketedCondition(exp)) {
			whereExp.setOpenBrace("(");
			addWhereParts(whereExp, ((ParenthesedExpressionList<?>) exp).get(0));
			whereExp.setCloseBrace(")");
		} else {
			addWhereParts(whereExp, exp);
		}
		return whereExp;
	}

	private static boolean isBracketedCondition(Expression exp) {
		return exp instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) exp).size() == 1;
	}

	private static void addWhereParts(WhereExpression whereExp, Expression exp) {
		if (exp instanceof AndExpression || exp instanceof OrExpression) {
			addWhereParts(whereExp, ((BinaryExpression) exp).getLeftExpression());
			whereExp.addOperator(exp instanceof AndExpression ? "AND" : "OR");
			addWhereParts(whereExp, ((BinaryExpression) exp).getRightExpression());
		} else if (isBracketedCondition(exp)) {
			whereExp.addWhereExpression(where(exp));
		} else {
			whereExp.addWhereItem(whereItem(exp));
		}
	}

	private static WhereItem whereItem(Expression exp) {
		WhereItem item = new WhereItem();
		Expression right;
		if (exp instanceof ComparisonOperator) {
			item.setOperator(((ComparisonOperator) exp).getStringExpression());
			item.setLeftWhereExp(whereColumn(tokens(((ComparisonOperator) exp).getLeftExpression())));
			right = ((ComparisonOperator) exp).getRightExpression();
		} else if (exp instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) exp;
			item.setOperator((like.isNot() ? "not " : "") + like.getLikeKeyWord().toString().toLowerCase());
			item.setLeftWhereExp(whereColumn(tokens(like.getLeftExpression())));
			right = like.getRightExpression();
		} else if (exp instanceof InExpression) {
			InExpression in = (InExpression) exp;
			item.setOperator(in.isNot() ? "not in" : "in");
			item.setLeftWhereExp(whereColumn(tokens(in.getLeftExpression())));
			right = in.getRightExpression();
		} else if (exp instanceof NotExpression && ((NotExpression) exp).getExpression() instanceof ExistsExpression) {
			item.setOperator("not exists");
			right = ((ExistsExpression) ((NotExpression) exp).getExpression()).getRightExpression();
		} else if (exp instanceof ExistsExpression) {
			item.setOperator(((ExistsExpression) exp).isNot() ? "not exists" : "exists");
			right = ((ExistsExpression) exp).getRightExpression();
		} else if (exp instanceof Between) {
			Between between = (Between) exp;
			item.setOperator(between.isNot() ? "not between" : "between");
			item.setLeftWhereExp(whereColumn(tokens(between.getLeftExpression())));
			Vector<Object> range = tokens(between.getBetweenExpressionStart());
			range.add("AND");
			range.addAll(tokens(between.getBetweenExpressionEnd()));
			item.setRightWhereExp(whereColumn(range));
			return item;
		} else if (exp instanceof IsNullExpression) {
			IsNullExpression isNull = (IsNullExpression) exp;
			item.setOperator(isNull.isNot() ? "is not null" : "is null");
			item.setLeftWhereExp(whereColumn(tokens(isNull.getLeftExpression())));
			return item;
		} else {
			throw new IllegalArgumentException("Unsupported condition {" + exp + "}");
		}
		item.setRightWhereExp(whereColumn(tokens(right)));
		if (right instanceof ParenthesedSelect) {
			item.setRightWhereSubQuery((SelectQueryStatement) item.getRightWhereExp().getColumnExpression().firstElement());
		}
		return item;
	}

	private static WhereColumn whereColumn(Vector<Object> columnExpression) {
		WhereColumn whereColumn = new WhereColumn();
		whereColumn.setColumnExpression(columnExpression);
		return whereColumn;
	}

	/**
	 * An operand as a list of parts: a column or a "?" as a TableColumn, a function as
	 * FunctionCalls, a sub-query as a SelectQueryStatement, arithmetic and lists split into their
	 * operands and operator text, anything else (literals) as its SQL text.
	 */
	private static Vector<Object> tokens(Object exp) {
		Vector<Object> tokens = new Vector<Object>();
		if (exp instanceof Column || exp instanceof JdbcParameter) {
			TableColumn tc = new TableColumn();
			if (exp instanceof Column) {
				Table table = ((Column) exp).getTable();
				tc.setTableName(table != null && table.getName() != null ? table.getFullyQualifiedName() : null);
				tc.setColumnName(((Column) exp).getColumnName());
			} else {
				tc.setColumnName("?");
			}
			tokens.add(tc);
		} else if (exp instanceof Function) {
			tokens.add(new FunctionCalls(exp.toString()));
		} else if (exp instanceof ParenthesedSelect) {
			tokens.add(select(((ParenthesedSelect) exp).getSelect()));
		} else if (exp instanceof BinaryExpression) {
			tokens.addAll(tokens(((BinaryExpression) exp).getLeftExpression()));
			tokens.add(((BinaryExpression) exp).getStringExpression());
			tokens.addAll(tokens(((BinaryExpression) exp).getRightExpression()));
		} else if (exp instanceof ExpressionList) {
			boolean bracketed = exp instanceof ParenthesedExpressionList;
			if (bracketed) {
				tokens.add("(");
			}
			for (Object element : (ExpressionList<?>) exp) {
				if (tokens.size() > (bracketed ? 1 : 0)) {
					tokens.add(",");
				}
				tokens.addAll(tokens(element));
			}
			if (bracketed) {
				tokens.add(")");
			}
		} else {
			tokens.add(exp.toString());
		}
		return tokens;
	}
}
