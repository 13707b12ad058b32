/*
 * Builds a table's metadata once, in the constructor. That step binds each column to this table
 * with its 1-based position, fills the case-insensitive name lookup and gathers the key columns in
 * column order. The column and foreign-key lists are copied into unmodifiable lists, so later
 * changes to the caller's lists do not show here. The lookups and metaDigest only read this fixed
 * state.
 */
package com.adventnet.mickey3.np.meta.db.internal;

import com.adventnet.mickey3.np.NoSuchColumnException;
import com.adventnet.mickey3.np.meta.db.FKDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A table as the caller describes it: its name, its columns in order, and the foreign keys by which
 * it refers to other tables. Column names are matched without regard to case.
 */
public class NTableImpl implements NTable {
	private String name;
	private List<NColumn> columns;
	private List<NColumn> pkColumns = new ArrayList<NColumn>();
	private Map<String, NColumn> columnsMap = new CaseInsensitiveMap<String, NColumn>();
	private List<FKDefn> fkDefs;

	/**
	 * Two columns with the same name in any case both stay in columns(), but the name lookup keeps
	 * only the later one.
	 */
	public NTableImpl(String name, List<NColumnImpl> columns, List<FKDefn> fkDefs) {
		this.name = name;
		this.columns = Collections.unmodifiableList(new ArrayList<NColumn>(columns));
		this.fkDefs = Collections.unmodifiableList(new ArrayList<FKDefn>(fkDefs));
		for (int i = 0; i < columns.size(); i++) {
			NColumnImpl column = columns.get(i);
			// The position is 1-based, so AGE, the third column, gets index 3, the same number
			// column(int) accepts.
			column.setTable(this, i + 1);
			columnsMap.put(column.name(), column);
			if (column.isKey()) {
				pkColumns.add(column);
			}
		}
		// Key columns keep table order, so a composite key's values follow the order the columns
		// were declared.
		pkColumns = Collections.unmodifiableList(pkColumns);
	}

	public String name() {
		return name;
	}

	public int columnCount() {
		return columns.size();
	}

	public List<NColumn> columns() {
		return columns;
	}

	public List<NColumn> PKColumns() {
		return pkColumns;
	}

	public boolean hasColumn(String columnName) {
		return columnsMap.containsKey(columnName);
	}

	public NColumn column(String columnName) throws NoSuchColumnException {
		NColumn column = columnsMap.get(columnName);
		if (column == null) {
			throw new NoSuchColumnException("No Such Column [" + columnName + "] in table [" + name + "]");
		}
		return column;
	}

	public NColumn column(int columnIndex) throws NoSuchColumnException {
		// Valid indexes run from 1 to columnCount(); 0 or a value past the end throws instead of
		// reaching the list.
		if (columnIndex < 1 || columnIndex > columns.size()) {
			throw new NoSuchColumnException("No Such Column [" + columnIndex + "] in table [" + name + "]");
		}
		return columns.get(columnIndex - 1);
	}

	public Collection<FKDefn> FKDefs() {
		return fkDefs;
	}

	public FKDefn FKDefn(String parentTableName) {
		// The first foreign key whose parent matches, ignoring case, is returned; null means the
		// table does not refer to that parent.
		for (FKDefn fkDefn : fkDefs) {
			if (fkDefn.parentTableName().equalsIgnoreCase(parentTableName)) {
				return fkDefn;
			}
		}
		return null;
	}

	public long metaDigest() {
		// Lower-casing the name keeps the digest unchanged by the name's case. Each column digest
		// and foreign-key hash is folded in with factor 31, and long overflow simply wraps.
		long digest = name.toLowerCase().hashCode();
		for (NColumn column : columns) {
			digest = 31 * digest + column.metaDigest();
		}
		for (FKDefn fkDefn : fkDefs) {
			digest = 31 * digest + Objects.hash(fkDefn.parentTableName(), fkDefn.parentColumnNames(),
					fkDefn.childTableName(), fkDefn.childColumnNames());
		}
		return digest;
	}
}
