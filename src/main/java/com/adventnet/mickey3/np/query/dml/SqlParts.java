/*
 * Splits a SQL string at its first WHERE outside parentheses into prefix, where clause and
 * trailing GROUP BY, ORDER BY or LIMIT text, then rebuilds it with extra criteria ANDed ahead of
 * the existing ones. level measures parenthesis depth so that WHEREs inside subqueries are
 * skipped. Parts that are absent stay null.
 */
package com.adventnet.mickey3.np.query.dml;

import com.adventnet.mickey3.np.query.QueryStringUtil;
import com.adventnet.mickey3.util.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlParts {
	public static void main(String args[]) {
		String sql = "Select * from Documents Where DOC_ID > 100 order by 1";
		System.out.println("over");
	}

	private static Pattern wherePattern = Pattern.compile("Where\\s+", Pattern.CASE_INSENSITIVE);
	private static Pattern postfixPattern = Pattern.compile(
			RegexUtil.OR("group\\s+by", "order\\s+by", "limit\\s+"), Pattern.CASE_INSENSITIVE);

	private String prefix;
	private String whereClause;
	private String postfix;

	/**
	 * "Select * from Documents Where DOC_ID > 100 order by 1" gives prefix "Select * from
	 * Documents ", where clause "DOC_ID > 100 " and postfix "order by 1". The where text drops its
	 * keyword, while the postfix keeps its own.
	 */
	public SqlParts(String sql) {
		Matcher m1 = wherePattern.matcher(sql);
		if (isWherePartFound(m1, sql)) {
			prefix = sql.substring(0, m1.start());
			String remaining = sql.substring(m1.end());
			Matcher m2 = postfixPattern.matcher(remaining);
			if (m2.find()) {
				whereClause = remaining.substring(0, m2.start());
				postfix = remaining.substring(m2.start());
			} else {
				whereClause = remaining;
			}
		} else {
			Matcher m2 = postfixPattern.matcher(sql);
			if (m2.find()) {
				prefix = sql.substring(0, m2.start());
				postfix = sql.substring(m2.start());
			} else {
				prefix = sql;
			}
		}
	}

	// only a WHERE outside any parentheses counts
	private boolean isWherePartFound(Matcher whereMatcher, String sql) {
		// On success the matcher stays on the accepted match, which the constructor then reads
		// through start() and end().
		if (whereMatcher.find()) {
			do {
				if (level(sql.substring(0, whereMatcher.start())) == 0) {
					return true;
				}
			} while (whereMatcher.find());
		}
		return false;
	}

	/**
	 * Counts '(' up and ')' down, including parentheses inside quoted literals.
	 */
	private static int level(String sqlPart) {
		int level = 0;
		for (int i = 0; i < sqlPart.length(); i++) {
			switch (sqlPart.charAt(i)) {
			case '(':
				level++;
				break;
			case ')':
				level--;
				break;
			}
		}
		return level;
	}

	public String prefix() {
		return prefix;
	}

	public String whereClause() {
		return whereClause;
	}

	public String postfix() {
		return postfix;
	}

	/**
	 * AND drops null or empty parts, and if nothing is left no WHERE is written; on the example
	 * above, "x=1" gives prefix + " WHERE (x=1) AND (DOC_ID > 100 ) " + " order by 1".
	 */
	public String insertWherePart(String wherePart) {
		String newWherePart = QueryStringUtil.AND(wherePart, whereClause);
		return prefix + (QueryStringUtil.isEmpty(newWherePart) ? "" : " WHERE " + newWherePart + " ")
				+ (QueryStringUtil.isEmpty(postfix) ? "" : " " + postfix);
	}

	/**
	 * Same as above, with two new criteria placed ahead of the existing clause.
	 */
	public String insertWherePart(String wherePart1, String wherePart2) {
		String newWherePart = QueryStringUtil.AND(wherePart1, wherePart2, whereClause);
		return prefix + (QueryStringUtil.isEmpty(newWherePart) ? "" : " WHERE " + newWherePart + " ")
				+ (QueryStringUtil.isEmpty(postfix) ? "" : " " + postfix);
	}
}
