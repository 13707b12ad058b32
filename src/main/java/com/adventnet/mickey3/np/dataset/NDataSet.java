package com.adventnet.mickey3.np.dataset;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.np.dataset.internal.NDataSetMetaImpl;
import com.adventnet.mickey3.np.query.dml.SelectSql;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <pre>
 * The main abstraction used by Mickey Entity-Parsers
 * 
 * A NDataSet represents a sub-set of the result of a SelectSql's Query.
 * 
 * 1. It contains list of rows 
 * 2. Each row represents a map-of-name/value. Each row is represented using a NDataSetRow object.
 * 
 * 3. The name is same as the column-name. And the value is the actual data held by the column.
 *    Clob values are read into Strings; all other values are kept as returned by the ResultSet.
 * 
 * 4. NDataSet is essentially a wrapper over ResultSet. It just hides some of the ResultSet's incoveniences
 * 
 * </pre>
 */
public class NDataSet {
	private static Logger logger = Logger.getLogger(NDataSet.class.getName());
	private NDataSetMeta dsMeta;
	private List<NDataSetRow> rows;
	
	private NDataSet(NDataSetMeta dsMeta, List<NDataSetRow> rows) {
		this.dsMeta = dsMeta;
		// Wraps the caller's list without copying it; subset and groupBy pass lists they build and
		// never touch again.
		this.rows = Collections.unmodifiableList(rows);
	}
	
	/**
	 * Reads all the rows of the ResultSet into this NDataSet.
	 * 
	 * @param sqlObj
	 * @param res
	 * @throws SQLException
	 */
	public NDataSet(SelectSql sqlObj, ResultSet res) throws SQLException {
		this.dsMeta = new NDataSetMetaImpl(sqlObj, res.getMetaData());
		this.rows = new ArrayList<>();
		while(res.next()) {
			Object[] rowValues = new Object[dsMeta.columnCount()];
			for(int i=0; i<rowValues.length; i++) {
				// JDBC columns are 1-based while rowValues is 0-based, so column i+1 lands in slot
				// i.
				Object value = res.getObject(i+1);
				// Clobs are read into Strings here, while the ResultSet is still on this row.
				rowValues[i] = value instanceof Clob ? getAsString((Clob)value) : value; 
			}
			this.rows.add(new NDataSetRow(this.dsMeta, rowValues));
		}
		// The list is wrapped only after the read loop, because the loop above still has to add to
		// it; from here on rows() hands out a read-only view.
		this.rows = Collections.unmodifiableList(this.rows);
	}
	
	/**
	 * @param clob
	 * @return - String value of the Clob (can return null)
	 * @throws SQLException
	 */
	private static String getAsString(Clob clob) throws SQLException {
		if(clob == null) {
			return null;
		}
		Reader reader = clob.getCharacterStream();
		char[] buff = new char[512];
		StringBuilder toRet = new StringBuilder();
		try {
			// Reads in 512-char chunks; numRead can be shorter than the buffer, so only that many
			// chars are appended.
			for(int numRead; (numRead=reader.read(buff)) != -1;) {
				toRet.append(buff, 0, numRead);
			}
		} catch(IOException exp) {
			logger.log(Level.WARNING, "", exp);
			return null;
		} finally {
			// Reader close errors are ignored, so they never replace the result or an exception
			// already being thrown.
			if(reader != null) {	
				try {
					reader.close();
				} catch(IOException exp) {
				}
			}
		}
		return toRet.toString();
	}
	
	/**
	 * It returns an object which contains the meta-data abt the dataset.
	 * The meta-data object gives the list of columns, and data-type of
	 * values of each columns
	 */
	public NDataSetMeta dsMeta() {
		return this.dsMeta;
	}
	
	/**
	 * Creates a subset of this NDataSet using the filter-string
	 * 
	 * Supported filter-string-format [<space-separated-parts>]
	 * 
	 * Column operator value
	 * 
	 * examples are
	 *    empName is null
	 *    empName is not null
	 *    empName =  'Alice'
	 *    empName != 'Bob'
	 *    empId = '21'
	 *    empIdd = 21
	 *   
	 * For non-string columns, the value should be specified *WITHOUT* single-quotes. 
	 * e.g. "empId = '21'" is invalid for non-string columns 
	 *     because effectively this becomes a string-comparison (with a string constant '21').
	 *  
	 * Internally the actual value is converted based on the column's data-type.
	 * e.g. Bob->java.lang.String, 21->java.lang.Integer, etc.
	 * 
	 * The filter's 'Column' should be in existence in this dataset.
	 * 
	 * @param filterStr
	 * @return returns a subset of this dataset, after applying the filter
	 */
	public NDataSet subset(String filterStr) {
		// Parse errors and unknown column names are raised here, before any row is looked at.
		NDataSetFilter filter = NDataSetFilter.createFilter(filterStr, this.dsMeta);
		List<NDataSetRow> filteredRows = new ArrayList<>();
		for(NDataSetRow row : this.rows) {
			if(filter.evaluate(row)) {
				filteredRows.add(row);
			}
		}
		// The subset shares this dataset's meta and row objects; an empty result is still a valid
		// NDataSet.
		return new NDataSet(this.dsMeta, filteredRows); 
	}
	
	/**
	 * Applies the transformer to each of the data-set-rows.
	 *
	 * @param <T>
	 * @param transformer
	 * @return - List of applied transformations on the individual dataSet-rows
	 */
	public<T> List<T> Map(Transformer<NDataSetRow, T> transformer) {
		// Empty datasets give an immutable empty list; otherwise the list is new and mutable, one
		// result per row in row order.
		if(isEmpty()) {
			return Collections.emptyList();
		}
		List<T> list = new ArrayList<>();
		for(NDataSetRow row : this.rows) {
			list.add(transformer.transform(row));
		}
		return list;
	}
	
	/**
	 * @return true, if there are no rows
	 */
	public boolean isEmpty() {
		return rows.isEmpty();
	}
	
	/**
	 * 
	 * @return - number of rows in this NDataSet object
	 */
	public int count() {
		return this.rows.size();
	}
	
	/**
	 * returns a list, containing all the rows
	 */
	public List<NDataSetRow> rows() {
		return rows;
	}
	
	/**
	 * @return - first row (can be null)
	 */
	public NDataSetRow firstRow() {
		if(isEmpty()) {
			return null;
		}
		return this.rows.get(0);
	}
	
	/**
	 * It returns the value of the column, from the first-row. It returns null if there are no rows.
	 * @param columnIndex
	 * @return - returns null if there are no rows
	 * @throws NoSuchColumnException - if the columnIndex is invalid
	 */
	public Object firstRowCell(int columnIndex) {
		NDataSetRow row = firstRow();
		// columnIndex is 1-based, as in NDataSetRow.$(int).
		return row != null ? row.$(columnIndex) : null;
	}
	
	public Object firstRowCell(String columnName) {
		return firstRowCell(this.dsMeta.columnIndex(columnName));
	}
	
	/**
	 * @param columnIndex
	 * @return returns all the cell-values of the specified columnIndex
	 */
	public List values(int columnIndex) {
		if(isEmpty()) {
			return Collections.emptyList();
		}
		List<Object> list = new ArrayList<>();
		// Null cells are kept, so the list size always equals count().
		for(NDataSetRow dsRow : rows) {
			list.add(dsRow.$(columnIndex));
		}
		return list;
	}
	
	/**
	 * @param columnName
	 * @return returns all the cell-values of the specified column
	 */
	public List values(String columnName) {
		return values(this.dsMeta.columnIndex(columnName));
	}
	
	/**
	 * @param columnIndex
	 * @return returns all the *distinct-cell-value's* of the specified columnIndex
	 */
	public Set distinctValues(int columnIndex) {
		if(isEmpty()) {
			return Collections.emptySet();
		}
		Set<Object> set = new HashSet<>();
		for(NDataSetRow dsRow : rows) {
			Object value = dsRow.$(columnIndex);
			// Nulls are left out, so a column of only nulls gives an empty set.
			if(value != null) {
				set.add(value);
			}
		}
		return set;
	}
	
	/**
	 * @param columnName
	 * @return returns all the *distinct-cell-value's* of the specified column
	 */
	public Set distinctValues(String columnName) {
		return distinctValues(this.dsMeta.columnIndex(columnName));
	}
	
	/**
	 * @return the values of the specified columnIndex of all rows, joined by the delimiter
	 */
	public String concat(int columnIndex, char delimiter) {
		if(isEmpty()) {
			return "";
		}
		StringBuilder buff = new StringBuilder();
		// Null cells print as "null"; e.g. values 1, null, 3 with ',' give "1,null,3".
		buff.append(rows.get(0).$(columnIndex));
		for(int i=1; i<rows.size(); i++) {
			buff.append(delimiter).append(rows.get(i).$(columnIndex));
		}
		return buff.toString();
	}
	
	/**
	 * @return the values of the specified column of all rows, joined by the delimiter
	 */
	public String concat(String columnName, char delimiter) {
		return concat(this.dsMeta.columnIndex(columnName), delimiter);
	}
	
	/**
	 * @return - all the rows of this Dataset object, each on a new line
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		for(NDataSetRow row : rows) {
			buff.append("\n").append(row);
		}
		return buff.toString();
	}
	
	/**
	 * Given a column-index and returns list of sub-datasets
	 * 
	 * @param groupByColumnIndex
	 * @return a new list of sub-dataets. If this dataset's row count is 21, then the the sum total of 
	 * 		rows-counts of all the sub-datasets will also be 21.
	 */
	public List<NDataSet> groupBy(int groupByColumnIndex) {
		// TreeMap needs keys that are mutually Comparable; a null key or mixed types in the column
		// will throw while grouping.
		Map<Object,List<NDataSetRow>> groupByMap = new TreeMap<>();//groups are ordered by key
		for(NDataSetRow row : this.rows) {
			Object key = row.$(groupByColumnIndex);
			List<NDataSetRow> subset = groupByMap.get(key);
			if(subset == null) {
				subset = new ArrayList<>();
				groupByMap.put(key, subset);
			}
			subset.add(row);
		}
		// Each group keeps the rows in their original order, so the group row counts add up to
		// count().
		List<NDataSet> toRet = new ArrayList<>();
		for(Map.Entry<Object,List<NDataSetRow>> entry : groupByMap.entrySet()) {
			toRet.add(new NDataSet(this.dsMeta, entry.getValue()));
		}
		return toRet;
	}
	
	/**
	 * Overload of groupBy(int column-index). Just gives you the flexibility to give the column-name, instead of column-index.
	 */
	public List<NDataSet> groupBy(String groupByColumnName) {
		return groupBy(this.dsMeta.columnIndex(groupByColumnName));
	}
}
