/*
 * Extends the plain table row with change tracking. The first set that really changes a value
 * records the original primary key and original values. Each changed column is then flagged in a
 * per-column dirty array. actualPK, actualValue and actualValues return those recorded originals
 * when they exist, and the current values when they don't. toString shows changed columns as
 * old->new. validate rejects a row whose key, child or non-nullable columns are null.
 */
package com.adventnet.mickey3.np.internal;

import com.adventnet.mickey3.np.DBRow;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DBRowImpl extends NRowImpl implements DBRow {
	private boolean isDirty;
	private boolean[] isDirtyArr;
	
	private PKValue actualPKValue;
	private Object[] actualValues = null;
	
	public DBRowImpl(NTable ntable, Object[] values) {
		this(ntable.name(), ntable, values );
	}
	
	public DBRowImpl(String tableAliasName, NTable ntable, Object[] values) {
		super(tableAliasName, ntable, values);
	}

	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Returned while the row is unchanged, so clean rows allocate nothing for this call.
	 */
	private static String[] EMPTY_COL_NAMES_ARRAY = new String[0];
	public String[] dirtyColumnNames() {
		if (!isDirty) {
			return EMPTY_COL_NAMES_ARRAY;
		}
		
		List<String> dirtyColumns = new ArrayList<String>();
		for (NColumn column : ntable.columns()) {
			if (isDirty(column.index())) {
				dirtyColumns.add(column.name());
			}
		}
		return dirtyColumns.toArray(new String[dirtyColumns.size()]);
	}

	public boolean isDirty(int columnIndex) {
		// isDirtyArr exists only after the first change, so the flag guards the array read;
		// columnIndex is 1-based.
		return isDirty ? isDirtyArr[columnIndex - 1] : false;
	}

	public boolean isDirty(String columnName) {
		return isDirty(ntable.column(columnName).index());
	}
	
	public void set(String columnName, Object newValue) {
		set(ntable.column(columnName).index(), newValue);
	}
	
	public void set(int columnIndex, Object value) {
		// A null value, or one equal to the current value, is ignored: the row stays clean. For
		// example, set(2, "a") when column 2 already holds "a" marks nothing.
		assertMutability();

		//DBRow is not meant to hold NULL value.
		if(value != null && ! value.equals($(columnIndex))) {
			// The originals are captured only once, before the first change, so later sets cannot
			// overwrite them. PKValue() throws IllegalStateException if a key column is still
			// null, so the first change needs a complete key.
			if (actualValues == null) {
				actualPKValue = PKValue();
				actualValues = super.values();
			}
			
			// The parent write also clears the cached key when a key column changes, so PKValue()
			// then reflects the new value while actualPK keeps the old one.
			super.set(columnIndex, value);
			markAsDirty(columnIndex);
		}
		
	}

	private void markAsDirty(int colIndex) {
		if( !isDirty) {
			// Sized to the column count and created on first change, so flag slot i matches column
			// i+1.
			isDirtyArr = new boolean[values.length];
			isDirty = true;
		}
		
		isDirtyArr[colIndex - 1] = true;
	}
	
	public PKValue actualPK() {
		return actualPKValue != null ? actualPKValue : PKValue();
	}
	
	public Object actualValue(int columnIndex) {
		try {
			// A row that never changed has no recorded originals, so its current values are the
			// originals. A bad index becomes NoSuchColumnException.
			return actualValues != null ? actualValues[columnIndex - 1] : values[columnIndex - 1];
		}
		catch(IndexOutOfBoundsException exp) {
			throw new NoSuchColumnException("The specified column ["+columnIndex+"] is incorrect");
		}
	}

	public Object actualValue(String columnName) {
		return actualValue(ntable.column(columnName).index());
	}

	public Object[] actualValues() {
		return actualValues != null ? Utils.arrayCopy(actualValues) : values();
	}

	public void validate() throws IllegalStateException {
		for(NColumn column : ntable.columns()) {
			//Checking for a column having NULL value
			if($(column.index()) == null) {
				//If the column is PK, child of a relation OR if it is NOT NULL we throw an exception. 
				if(column.isKey() || column.isChild() || !column.isNullable()) {
					throw new IllegalStateException("Row validation Failed. The column["+column.name()+"} is NULL.");
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		b.append(NRowImpl.toTableNameString(tableName(), ntable)).append(':').append('(');
		for (int i = 0; i < values.length; i++) {
			// actualValues is always set before any column is flagged, so this read is safe. A
			// column changed from 5 to 7 prints 5->7, and as a key column it prints [5->7].
			Object value = isDirty(i + 1) ? actualValues[i]+ "->"+ values[i] : values[i];
			value = ntable.column(i + 1).isKey() ? "[" + value + "]" : value;
			b.append(value);
			if (i < values.length - 1) {
				b.append(',');
			}
		}
		b.append(')');
		
		return b.toString();
	}
	
}
