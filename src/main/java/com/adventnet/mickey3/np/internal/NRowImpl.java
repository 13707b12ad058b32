/*
 * Holds one table row as an array of column values addressed from 1. It also keeps the name the
 * row is known by and the table metadata that maps names to positions and marks key columns.
 * Name-based reads and writes resolve through the table to a position, and out-of-range positions
 * surface as NoSuchColumnException. The primary key is built from the key columns on demand and
 * cached until a key column is written. After makeImmutable, every set fails with
 * UnsupportedOperationException.
 */
package com.adventnet.mickey3.np.internal;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.util.List;

public class NRowImpl implements NRow {
	@LogicalName
	protected String tableName;
	protected NTable ntable;
	protected Object[] values;
	
	private PKValue pkValue;
	private boolean isMutable = true;
	

	public NRowImpl(String tableName, NTable ntable) {
		this.tableName = tableName;
		this.ntable = ntable;
		// A new row starts with every column null, one slot per table column.
		this.values = new Object[ntable.columnCount()];
	}
	
	public NRowImpl(String tableName, NTable ntable, Object[] columnValues) {
		this.tableName = tableName;
		this.ntable = ntable;
		
		// The array must match the column count exactly. It is stored as given, so the caller and
		// the row share it.
		if( columnValues.length != ntable.columnCount()) {
			throw new IllegalArgumentException("The size of values array is incorrect");
		}
		this.values = columnValues;
	}

	@LogicalName
	public String tableName() {
		return tableName;
	}

	public NTable nTable() {
		return ntable;
	}

	public boolean isMutable() {
		return isMutable;
	}
	
	/**
	 * The primary key is computed on first use and cached; setting a key column makes it stale, so
	 * it is computed again on the next use.
	 */
	public PKValue PKValue() {
		if(pkValue == null) {
			pkValue = computePKValue();
		}
		return pkValue;
	}

	private PKValue computePKValue() {
		List<NColumn> pkColumns = ntable.PKColumns();
		Object[] pkValues = new Object[pkColumns.size()];
		
		for(int i = 0; i < pkValues.length; i++) {
			// Every key column must be set. For a key (A, B) with A=1 and B null, this throws
			// naming B.
			Object value = $(pkColumns.get(i).index());
			if(value == null) {
				throw new IllegalStateException("PK Column ["+pkColumns.get(i).name()+"] is NOT set");
			}
			pkValues[i] = value;
		}
		return new PKValue(tableName, ntable, pkValues);
	}

	public Object $(int columnIndex) {
		try {
			// Position 0, or one past the column count, raises ArrayIndexOutOfBoundsException,
			// which is turned into NoSuchColumnException here.
			return values[columnIndex - 1];
		}
		catch(IndexOutOfBoundsException exp) {
			throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in table ["+tableName+"]");
		}
	}

	public Object $(String columnName) {
		return $(ntable.column(columnName).index());
	}

	public Object[] values() {
		return Utils.arrayCopy(values);
	}

	protected void assertMutability() {
		if( ! isMutable) {
			// Reached by every set once makeImmutable has run; there is no way back to mutable.
			throw new UnsupportedOperationException("This Row ["+toString()+"]is not mutable");
		}
	}
	
	public void set(int columnIndex, Object value) {
		assertMutability();
		
		try {
			values[columnIndex - 1] = value;
		}
		catch(IndexOutOfBoundsException exp) {
			throw new NoSuchColumnException("No Such Column ["+columnIndex+"] in table ["+tableName+"]");
		}
		// The key is only marked stale, so the other key columns of a composite key can still be
		// empty while the row is filled.
		if(ntable.column(columnIndex).isKey()) {
			pkValue = null;
		}
	}

	public void set(String columnName, Object value) {
		set(ntable.column(columnName).index(), value);
	}
	
	public void makeImmutable() {
		isMutable = false;
	}

	public String toString() {
		StringBuilder buff = new StringBuilder();
		
		buff.append(toTableNameString(tableName, ntable)).append(':').append("(");
		for(int i = 0; i < values.length; i++) {
			// Key columns are bracketed. For example, a key 7 and a name "x" print as [7],x.
			buff.append(ntable.column(i+1).isKey() ? "[" + values[i] + "]" : values[i]);
			if(i < values.length - 1) {
				buff.append(',');
			}
		}
		buff.append(")");
		return buff.toString();
	}
	
	public static String toTableNameString(String tableName, NTable actualTable) {
		// With alias "e" on table "EMP" this gives "e(EMP)"; when the alias equals the table name
		// it gives just "EMP".
		return ! tableName.equals(actualTable.name()) ?  tableName+'('+actualTable.name()+')' : tableName;
	}

	public NRowData toNRowData() {
		return new NRowData(tableName, values);
	}
}
