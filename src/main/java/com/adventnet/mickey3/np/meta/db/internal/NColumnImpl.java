package com.adventnet.mickey3.np.meta.db.internal;

import com.adventnet.mickey3.np.meta.db.FKDefn;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.query.QueryStringUtil;

import java.util.Objects;

/**
 * A column as the caller describes it; its table and 1-based index are set when the NTableImpl
 * that holds it is built.
 */
public class NColumnImpl implements NColumn {
	private NTableImpl table;
	private int index;

	private String name;
	private int sqlType;
	private String dataTypeStr;
	private Object defaultValue;
	private boolean isNullable;
	private boolean isKey;
	private String uvgName;

	/**
	 * @param sqlType a java.sql.Types code
	 * @param uvgName the name of the generator that fills this column, or null
	 */
	public NColumnImpl(String name, int sqlType, String dataTypeStr, Object defaultValue, boolean isNullable,
			boolean isKey, String uvgName) {
		this.name = name;
		this.sqlType = sqlType;
		this.dataTypeStr = dataTypeStr;
		this.defaultValue = defaultValue;
		this.isNullable = isNullable;
		this.isKey = isKey;
		this.uvgName = uvgName;
	}

	/**
	 * This is called only by NTableImpl's constructor, with a 1-based index. Until then table is
	 * null, and tableName, isChild, metaDigest and toString throw NullPointerException.
	 */
	void setTable(NTableImpl table, int index) {
		this.table = table;
		this.index = index;
	}

	public String tableName() {
		return table.name();
	}

	public String name() {
		return name;
	}

	public int index() {
		return index;
	}

	public int sqlType() {
		return sqlType;
	}

	public String dataTypeStr() {
		return dataTypeStr;
	}

	public Object defaultValue() {
		return defaultValue;
	}

	public boolean isNullable() {
		return isNullable;
	}

	public boolean isKey() {
		return isKey;
	}

	/**
	 * True when the column belongs to one of its table's foreign keys.
	 */
	public boolean isChild() {
		for (FKDefn fkDefn : table.FKDefs()) {
			for (String childColumnName : fkDefn.childColumnNames()) {
				// Names are compared without regard to case, as the table's column lookups do.
				if (childColumnName.equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	public String UVGName() {
		return uvgName;
	}

	public Object toObject(String valueStr) {
		return QueryStringUtil.toObject(valueStr, sqlType, dataTypeStr);
	}

	public long metaDigest() {
		// The digest changes when any described property changes, including the table name and the
		// position. Objects.hash gives an int, which is widened here.
		return Objects.hash(tableName(), name, index, sqlType, dataTypeStr, defaultValue, isNullable, isKey, uvgName);
	}

	@Override
	public String toString() {
		return tableName() + "." + name;
	}
}
