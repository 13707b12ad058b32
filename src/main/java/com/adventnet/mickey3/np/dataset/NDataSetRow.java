package com.adventnet.mickey3.np.dataset;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.util.Utils;

public class NDataSetRow {
	private NDataSetMeta dsMeta;
	private Object[] values;
	
	public NDataSetRow(NDataSetMeta dsMeta, Object[] values) {
		this.dsMeta = dsMeta;
		this.values = values;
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
	 * @param columnIndex - 1-based column-index
	 * @return the column value specified by columnIndex
	 * @throws NoSuchColumnException - if no such column exists
	 */
	public Object $(int columnIndex) {
		// Index 0, negatives and anything past the end all become NoSuchColumnException.
		try {
			//convert it to 0-based index
			return this.values[columnIndex-1];
		} catch(IndexOutOfBoundsException exp) {
			throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in this NDataSet");
		}
	}
	
	/**
	 * 
	 * @param columnName
	 * @return specified columnName's value
	 */
	public Object $(String columnName) {
		// Name lookup and its failure behaviour depend on the meta's columnIndex.
		return $(this.dsMeta.columnIndex(columnName));
	}
	
	/**
	 * returns values of this row
	 */
	public Object[] values() {
		// Gives back a copy from Utils.arrayCopy, so callers work on that array and not on the
		// row's field.
		return Utils.arrayCopy(this.values);
	}
	
	/**
	 * Gives the column values of this row, comma-separated within parentheses.
	 */
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		// Assumes at least one column; a zero-column row would throw here.
		buff.append('(').append(values[0]);
		for(int i=1; i<values.length; i++) {
			buff.append(',').append(values[i]);
		}
		buff.append(')');
		return buff.toString();
	}
}
