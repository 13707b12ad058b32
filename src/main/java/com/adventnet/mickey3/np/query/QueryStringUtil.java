/*
 * Builds SQL WHERE-clause text and parses SQL literal text into Java values. PKFilter turns a
 * table's key columns into parameter criteria through simpleCriteria and BRACE, while AND and OR
 * join criteria, skipping null or empty ones and wrapping each in parentheses. toObject relies on
 * removeQuote to strip quotes before converting a literal by its java.sql.Types code. All members
 * are static and share no state apart from two constant Integers.
 */
package com.adventnet.mickey3.np.query;

import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

public class QueryStringUtil {
	public static boolean isEmpty(String string) {
		return (string == null) || "".equals(string);
	}
	
	/**
	 * Counts occurrences by restarting indexOf one past each hit, so "a,b,,c" with ',' gives 3; a
	 * null input throws.
	 */
	public static int getCharCount(String input, char tofind){
		int fromIndex = -1;
		int count=0;
		while ((fromIndex = input.indexOf(tofind,fromIndex+1)) != -1) {
			count++;
		}
		return count;
	}
	

	public static String PKFilter(NTable table) {
		return PKFilter(table.name(), table);
	}

	/**
	 * Emits one tableName.col=? term per key column in PKColumns order, so callers bind key values
	 * in that order; keys A, B on T give "(T.A=?) AND (T.B=?)", a single key gives "T.A=?"
	 * unbraced, and a table with no key columns fails at get(0).
	 */
	public static String PKFilter(String tableName, NTable table) {
		List<NColumn> pkCols = table.PKColumns();
		if (pkCols.size() == 1) {
			return simpleCriteria(tableName, pkCols.get(0));
		} else {
			StringBuilder buff = new StringBuilder();
			buff.append(BRACE(simpleCriteria(tableName, pkCols.get(0))));
			for (int i = 1; i < pkCols.size(); i++) {
				buff.append(" AND ");
				buff.append(BRACE(simpleCriteria(tableName, pkCols.get(i))));
			}
			return buff.toString();
		}
	}
	
	private static String simpleCriteria(String tableName, NColumn column) {
		return new StringBuilder().append(tableName)
				.append('.').append(column.name()).append('=').append('?')
				.toString();
	}

	
	/**
	 * Returns null only when called with no arguments; if every argument is null or empty it
	 * returns an empty string, which callers check with isEmpty. AND(null, "x=1", "y=2") gives
	 * "(x=1) AND (y=2)".
	 */
	public static String AND(String... criteria) {
		if (criteria.length == 0) {
			return null;
		}
		boolean first = true;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < criteria.length; i++) {
			if (!QueryStringUtil.isEmpty(criteria[i])) {
				if (!first) {
					buff.append(" AND ").append(BRACE(criteria[i]));
				} else {
					buff.append(BRACE(criteria[i]));
					first = false;
				}
			}
		}
		return buff.toString();
	}

	/**
	 * Same rules as AND, with OR as the joiner.
	 */
	public static String OR(String... criteria) {
		if (criteria.length == 0) {
			return null;
		}
		boolean first = true;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < criteria.length; i++) {
			if (!QueryStringUtil.isEmpty(criteria[i])) {
				if (!first) {
					buff.append(" OR ").append(BRACE(criteria[i]));
				} else {
					buff.append(BRACE(criteria[i]));
					first = false;
				}
			}
		}
		return buff.toString();
	}

	public static String BRACE(String content) {
		return '(' + content + ')';
	}
	
	/**
	 * Strips at most one leading and one trailing single quote, each checked on its own, so
	 * "'abc'" and "abc'" both give abc.
	 */
	public static String removeQuote(String content) {
		if(content == null) {
			return content;
		}
		int start = (content.startsWith("'")) ? 1 : 0;
		// The length check stops a lone "'" from being cut twice: start 1 and end 1 give an empty
		// string.
		int end   = (content.length() > start && content.endsWith("'")) ? (content.length() - 1) : content.length();
		
		return content.substring(start, end);
	}
	
	/**
	 * Same as removeQuote, with a backtick as the quote.
	 */
	public static String removeBacktick(String content) {
		if(content == null) {
			return null;
		}
		int start = (content.startsWith("`")) ? 1 : 0;
		int end   = (content.length() > start && content.endsWith("`")) ? (content.length() - 1) : content.length();
		
		return content.substring(start, end);
	}

	
	/**
	 * Shared results for BOOLEAN literals, which come back as 1 or 0.
	 */
	private static final Integer ZERO = new Integer(0);
	private static final Integer ONE = new Integer(1);
	/**
	 * Uses the decimal type code as the label in the unsupported-type message.
	 */
	public static Object toObject(String valueStr, int sqlType) {
		return toObject(valueStr, sqlType, String.valueOf(sqlType));
	}
	
	/**
	 * Parses valueStr, SQL literal text, according to the java.sql.Types code. The literal NULL
	 * gives null whatever the type. Number parse failures throw NumberFormatException, and any type
	 * not listed throws IllegalArgumentException.
	 */
	public static Object toObject(String valueStr, int sqlType, String sqlTypeStr) {
		// The trim applies only to this NULL test, so the numeric cases below get valueStr
		// untrimmed, and " 5" makes Integer.valueOf throw; a null valueStr throws here.
		if("NULL".equalsIgnoreCase(valueStr.trim())) {
			return null;
		}
		switch(sqlType) {
		// TINYINT comes back as an Integer, the same as INTEGER.
		case java.sql.Types.TINYINT:
		case java.sql.Types.INTEGER:
			return Integer.valueOf(valueStr);
		case java.sql.Types.BIGINT:
			return Long.valueOf(valueStr);
		case java.sql.Types.FLOAT:
			return Float.valueOf(valueStr);
		case java.sql.Types.DOUBLE:
			return Double.valueOf(valueStr);
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BINARY:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			// Only character and binary values are trimmed before their quotes are stripped; a
			// doubled quote inside the literal stands for one quote.
			return removeQuote(valueStr.trim()).replace("''", "'");
		// parseBoolean is true only for "true" in any case, so "1" or "yes" give ZERO.
		case java.sql.Types.BOOLEAN: // mapped to int
			boolean boolValue = Boolean.parseBoolean(valueStr);
			return boolValue ? ONE : ZERO;
		// Each valueOf expects the JDBC escape format (yyyy-mm-dd, hh:mm:ss) and throws
		// IllegalArgumentException otherwise.
		case java.sql.Types.DATE:
			return Date.valueOf(removeQuote(valueStr));
		case java.sql.Types.TIME:
			return Time.valueOf(removeQuote(valueStr));
		case java.sql.Types.TIMESTAMP:
			return Timestamp.valueOf(removeQuote(valueStr)); 
		default :
			throw new IllegalArgumentException("Data type not supported - " + sqlTypeStr);
		}
	}
}
