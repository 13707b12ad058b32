/*
 * Holds the persistence layer's shared collaborators and its stores for tables, named SQL objects,
 * entity definitions and sequence generators, all fixed at construction. The helpers build on
 * them. Rows are created against table metadata from the table store. SQL text becomes SQL objects
 * through the factory, with this Meta passed along. Entity definitions are built from select SQL
 * and registered under ids. Each reload removes the old entry before loading the new one.
 */
package com.adventnet.mickey3.np.meta;

import com.adventnet.mickey3.np.NRow;
import com.adventnet.mickey3.np.dao.ParamsHook;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefnStore;
import com.adventnet.mickey3.np.dataobject.meta.internal.EntityDefnImpl;
import com.adventnet.mickey3.np.internal.NRowImpl;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.meta.db.NTableStore;
import com.adventnet.mickey3.np.query.SqlObjStore;
import com.adventnet.mickey3.np.query.SqlObjectFactory;
import com.adventnet.mickey3.np.query.dml.SelectSql;
import com.adventnet.mickey3.np.query.dml.SqlObject;
import com.adventnet.mickey3.np.seqgen.SeqGenStore;
import com.adventnet.mickey3.np.sqlgen.NSqlGenerator;

import java.util.NoSuchElementException;

/**
 * <code>Meta</code> - Meta-data Repository.
 * This MetaStore houses all the meta-data required by this Persistence System.
 * This class can be extended to extend the meta-container - like to include Cache-Store etc.
 */
public class Meta {
	private SqlObjectFactory sqlObjFactory;
	private NSqlGenerator sqlGenerator;
	private ParamsHook paramsHook;

	private NTableStore tableStore;
	private SqlObjStore sqlObjStore;
	private EntityDefnStore entityDefnStore;
	private SeqGenStore seqGenStore;

	public Meta(SqlObjectFactory sqlObjFactory, NSqlGenerator sqlGenerator, ParamsHook paramsHook, NTableStore tableStore, SqlObjStore sqlObjStore, EntityDefnStore entityDefnStore, SeqGenStore seqGenStore) {
		this.sqlObjFactory = sqlObjFactory;
		this.sqlGenerator = sqlGenerator;
		this.paramsHook = paramsHook;

		this.tableStore = tableStore;
		this.sqlObjStore = sqlObjStore;
		this.entityDefnStore = entityDefnStore;
		this.seqGenStore = seqGenStore;
	}

	public SqlObjectFactory sqlObjFactory() {
		return sqlObjFactory;
	}

	public NSqlGenerator sqlGenerator() {
		return sqlGenerator;
	}

	public ParamsHook paramsHook() {
		return paramsHook;
	}

	public SeqGenStore seqGenStore() {
		return seqGenStore;
	}

	public NTableStore tableStore() {
		return tableStore;
	}

	public SqlObjStore sqlObjStore() {
		return sqlObjStore;
	}

	public EntityDefnStore entityDefnStore() {
		return entityDefnStore;
	}

	///////// Utilities ///////////
	public NRow createNRow(String tableName) {
		return createNRow(tableName, tableName);
	}

	public NRow createNRow(String tableAlias, String tableName) {
		// The alias becomes the row's name, while tableName selects the metadata. The one-argument
		// form uses the same name for both.
		return new NRowImpl(tableAlias, tableStore.$(tableName));
	}

	/**
	 * Fills only null slots, in place, with slot i standing for column i+1. For example, [null,
	 * "x"] fills slot 0 from column 1's generator or default and leaves "x" alone.
	 */
	public void fillColumnValues(NTable ntable, Object[] columnValues) {
		for (int i = 0; i < columnValues.length; i++) {
			if (columnValues[i] == null) {
				NColumn column = ntable.column(i + 1);

				String uvgName = column.UVGName();
				// Without a sequence-generator store, columns that name a generator also fall back
				// to their default value.
				if (uvgName != null && seqGenStore != null) {
					columnValues[i] = seqGenStore.getOrCreate(uvgName, column.dataTypeStr()).nextValue();
				} else {
					columnValues[i] = column.defaultValue();
				}
			}
		}
	}

	public SqlObject createSqlObject(String sql) throws NMetaException {
		return sqlObjFactory.createSqlObject(sql, this);
	}

	public EntityDefn createEntityDefn(String sql) throws NMetaException {
		SelectSql sqlObj = null;
		try {
			sqlObj = (SelectSql) createSqlObject(sql);
		} catch (ClassCastException exp) {
			// Non-select SQL yields another SQL object type, so the failed cast is reported as an
			// IllegalArgumentException naming the SQL.
			throw new IllegalArgumentException("Specified SQL [" + sql + "] is not a Select Query.");
		}
		return new EntityDefnImpl(sqlObj, this);
	}

	public EntityDefn entityDefn(String entityDefnId) throws NoSuchElementException {
		return entityDefnStore.$(entityDefnId);
	}

	public void loadSqlObject(String sqlObjId, String sql) throws NMetaException {
		sqlObjStore.add(sqlObjId, createSqlObject(sql));
	}

	public void reloadSqlObject(String sqlObjId, String sql) throws NMetaException {
		// Removal comes first, so if the new SQL fails with NMetaException the id is left with no
		// entry.
		sqlObjStore.remove(sqlObjId);
		loadSqlObject(sqlObjId, sql);
	}

	public void loadEntityDefnObject(String entityDefnId, String sql) throws NMetaException {
		entityDefnStore.add(entityDefnId, createEntityDefn(sql));
	}

	public void reloadEntityDefnObject(String entityDefnId, String sql) throws NMetaException {
		// As with SQL objects, a failing definition leaves the id unregistered.
		entityDefnStore.remove(entityDefnId);
		loadEntityDefnObject(entityDefnId, sql);
	}
}
