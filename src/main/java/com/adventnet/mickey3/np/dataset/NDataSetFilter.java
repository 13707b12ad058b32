/*
 * Turns a filter string such as "empName = 'Alice'" or "empName is null" into a predicate on
 * NDataSetRow, used by NDataSet.subset. createFilter first builds a FilterStringObject, which
 * matches the string against a regex, resolves the column index through NDataSetMeta, checks the
 * value's quoting against the column's SQL type and converts the value. It then picks a filter
 * subclass by operator. The negated filters extend the positive ones and invert their result.
 */
package com.adventnet.mickey3.np.dataset;

import com.adventnet.mickey3.np.meta.FilterOperator;
import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.util.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * A simple filter, to be used along with NDataSet class
 *
 */
public abstract class NDataSetFilter {
	abstract boolean evaluate(NDataSetRow dsRow);
	
	/**
	 * Any parse problem surfaces as IllegalArgumentException before a filter object exists, so a
	 * bad string fails even when the dataset has no rows.
	 */
	public static NDataSetFilter createFilter(String filterStr, NDataSetMeta dsMeta) {
		FilterStringObject filter = new FilterStringObject(filterStr, dsMeta);
		
		switch (filter.operator) {
		case EQUAL:
			return new EqualsFilter(filter.columnIndex, filter.matchValue, false);
		case NOT_EQUAL:
			return new NotEqualsFilter(filter.columnIndex, filter.matchValue, false);
		case IS_NULL:
			return new NullFilter(filter.columnIndex);
		case IS_NOT_NULL:
			return new NotNullFilter(filter.columnIndex);
		default:
			throw new IllegalArgumentException("Parse error .Operator ["+filter.operator+"] not supported");
		}
	}
	
	static private class FilterStringObject {
		/**
		 * The column group excludes whitespace and '!', so "empName!='Bob'" splits into column
		 * "empName" and operator "!=" rather than absorbing the '!' into the name.
		 */
		private static final String COLUMN_NAME = RegexUtil.GROUP("[^\\s\\!]+");
		private static final String OPERATOR = RegexUtil.GROUP(RegexUtil.OR("=", "!=", "is\\s+null", "is\\s+not\\s+null"));
		private static final String VALUE = RegexUtil.GROUP(".+");
		/**
		 * The value part is optional in the regex; whether it must be present or absent is
		 * enforced afterwards per operator. Matching is case-insensitive, so "IS NOT NULL" is
		 * accepted.
		 */
		private static final String FILTER_REGEX = COLUMN_NAME+"\\s*"+OPERATOR+RegexUtil.OPT("\\s*"+VALUE);
		private static Pattern pattern = Pattern.compile(FILTER_REGEX, Pattern.CASE_INSENSITIVE);
		private Matcher m = null;

		String columnName;
		int columnIndex;
		FilterOperator.TYPE operator;
		Object matchValue;

		FilterStringObject(String filterStr, NDataSetMeta dsMeta) {
			this.m = pattern.matcher(filterStr);
			if(!m.matches()) {
				throw new IllegalArgumentException("The filter-string ["+filterStr+"] doesn't match the expected pattern");
			}
			this.columnName = m.group(1);
			this.columnIndex = dsMeta.columnIndex(this.columnName);
			this.operator = FilterOperator.toOperatorType(m.group(2));
			if(this.operator == null) {
				throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."+
						"Specified operator ["+operator+"] is not supported"
						);
			}
			
			String valueStr = m.group(3);
			// Null checks take no value and return early, leaving matchValue null.
			if(operator == FilterOperator.TYPE.IS_NULL || operator == FilterOperator.TYPE.IS_NOT_NULL) {
				if(valueStr != null) {
					throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."+
							"Value part should not be specified for operator ["+operator+"]");
				}
				return;
			}

			// A literal null as the value is rejected; "is null" must be used instead.
			if(valueStr == null || "null".equalsIgnoreCase(valueStr)) {
				throw new IllegalArgumentException("Parse error .Value part is expected."
														+" But, missing in filter-string ["+filterStr+"]");
			}
			int sqlType = dsMeta.sqlType(columnName);
			// Quoting is checked on the raw value. For example, an integer column with "'21'"
			// fails the first branch, and a string column with "Bob" fails the second.
			boolean isWithInQuotes = valueStr.startsWith("'") && valueStr.endsWith("'");
			boolean isQuoteNeeded = com.adventnet.mickey3.np.FilterStringObject.isQuoteNeeded(sqlType);
			if(isWithInQuotes && !isQuoteNeeded) {
				throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."+
													" single-quotes should NOT be specified in value-part["+valueStr+"]");
			} else if(!isWithInQuotes && isQuoteNeeded) {
				throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."+
						" single-quotes is missing in value-part["+valueStr+"]");
			}
			this.matchValue = QueryStringUtil.toObject(valueStr, sqlType);
		}
	}
	
	static private class EqualsFilter extends NDataSetFilter {
		int columnIndex;
		Object matchValue; 
		boolean ignoreCase;
		
		EqualsFilter(int columnIndex, Object matchValue, boolean ignoreCase) {
			this.columnIndex = columnIndex;
			this.matchValue = matchValue;
			this.ignoreCase = ignoreCase;
		}

		@Override
		boolean evaluate(NDataSetRow dsRow) {
			Object value = dsRow.$(this.columnIndex);
			// A null cell never equals the match value, so a row with a null cell fails "=" and,
			// through NotEqualsFilter's inversion, passes "!=".
			if(value == null) {
				return false;
			} else if(value instanceof String && this.ignoreCase) {
				return ((String)this.matchValue).equalsIgnoreCase((String)value);
			} else {
				return this.matchValue.equals(value);
			}
		}
	}
	
	static private class NotEqualsFilter extends EqualsFilter {
		NotEqualsFilter(int columnIndex, Object matchValue, boolean ignoreCase) {
			super(columnIndex, matchValue, ignoreCase);
		}

		@Override
		boolean evaluate(NDataSetRow dsRow) {
			return !(super.evaluate(dsRow));
		}
	}
	
	static private class NullFilter extends NDataSetFilter {
		int columnIndex;
		
		NullFilter(int columnIndex) {
			this.columnIndex = columnIndex;
		}

		@Override
		boolean evaluate(NDataSetRow dsRow) {
			// $ takes the 1-based index from dsMeta.columnIndex, and an index outside the row
			// throws NoSuchColumnException.
			return (dsRow.$(this.columnIndex) == null);
		}
	}
	
	static private class NotNullFilter extends NullFilter {
		NotNullFilter(int columnIndex) {
			super(columnIndex);
		}

		@Override
		boolean evaluate(NDataSetRow dsRow) {
			return !(super.evaluate(dsRow));
		}
	}
}
