/*
 * A view over the rows of one table inside an entity data object, offering filtering, column
 * extraction, bulk update and bulk delete. Column names are resolved to indexes through the table
 * metadata fetched once in the constructor, and each name-based method delegates to its
 * index-based twin. Writes first check the owning object's mutability and then go through each
 * row's own set or the object's deleteRow, so key indexes and change logs are handled there. The
 * standard Collection mutators and lookups throw UnsupportedOperationException, and the iterator
 * cannot remove.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.dataobject.EntityRow;
import com.adventnet.mickey3.np.dataobject.EntityRowList;
import com.adventnet.mickey3.np.dataobject.NDataObjectFilter;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;
import com.adventnet.mickey3.util.collection.MyCollections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EntityRowListImpl implements EntityRowList {

    private EntityDO entityDO;
    private String tableName;
    private NTable ntable;
    private List<EntityRow> rows;
    /**
     * True only when rows is the very list the owning object shrinks on deleteRow; deleteAllRows
     * depends on this for its loop to end.
     */
    private boolean isSameRef = false;

    /**
     * The list is stored as given, not copied, so later changes to it show through this view.
     */
    public EntityRowListImpl(EntityDO entityDO, String tableName, List<EntityRow> rows, boolean isSameRef) {
        this.isSameRef = isSameRef;
        this.entityDO = entityDO;
        this.tableName = tableName;
        this.ntable = entityDO.entityDefn().nTable(tableName);
        this.rows = rows;
    }

    private boolean isMutable() {
        return entityDO.isMutable();
    }

    /**
     * Checked on each write rather than at construction, so it follows the owning object's state
     * at the time of the call.
     */
    private void assertMutability() {
        if (!isMutable()) {
            throw new UnsupportedOperationException("This NRowsList is not mutable");
        }
    }

    @LogicalName
    public String tableName() {
        return tableName;
    }

    /**
     * Keeps, in order, the rows for which the parsed filter evaluates true; the result shares the
     * same row objects and is marked isSameRef false.
     */
    public EntityRowList subset(String filterStr) {
        NDataObjectFilter filter = NDataObjectFilter.createFilter(entityDO.entityDefn(), tableName, filterStr);
        List<EntityRow> list = new ArrayList<EntityRow>();
        for (EntityRow row : rows) {
            if (filter.evaluate(row)) {
                list.add(row);
            }
        }
        return new EntityRowListImpl(entityDO, tableName, list, false);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size() {
        return rows.size();
    }


    public Iterator<EntityRow> iterator() {
        // Wrapped so callers cannot remove rows by iterator and bypass deleteRow.
        return MyCollections.unmodifiableIterator(rows.iterator());
    }

    /**
     * An empty list yields Collections.emptyList(), which cannot be added to; otherwise the result
     * is a new ArrayList with one transformed value per row, in row order.
     */
    public <T> List<T> Map(Transformer<EntityRow, T> transformer) {
        if (rows.isEmpty()) return Collections.emptyList();
        List<T> list = new ArrayList<T>();
        for (EntityRow row : rows) {
            list.add(transformer.transform(row));
        }
        return list;
    }

    public EntityRow firstRow() {
        // Returns null on an empty list rather than letting get(0) throw.
        if(isEmpty()) return null;
        return get(0);
    }

    public EntityRow get(int index) {
        return rows.get(index);
    }

    public List values(final int columnIndex) {
        return Map(new Transformer<EntityRow, Object>() {
            public Object transform(EntityRow row) {
                return row.$(columnIndex);
            }

        });
    }

    public List values(String columnName) {
        return values(ntable.column(columnName).index());
    }

    /**
     * Order is not kept and equal values collapse: column values 3, 1, 3 give the set {1, 3}. An
     * empty list yields an immutable empty set.
     */
    public Set<Object> distinctValues(int columnIndex) {
        if (isEmpty()) return Collections.emptySet();
        Set<Object> toRet = new HashSet<Object>();
        for (EntityRow row : rows) {
            toRet.add(row.$(columnIndex));
        }
        return toRet;
    }

    public Set<Object> distinctValues(String columnName) {
        return distinctValues(ntable.column(columnName).index());
    }

    /**
     * The delimiter goes only between values, and StringBuilder prints a null value as null.
     * Values a, b, c with ',' give "a,b,c", and no rows give an empty string.
     */
    public String concat(int columnIndex, char delimiter) {
        if (isEmpty()) return "";

        StringBuilder buff = new StringBuilder();
        buff.append(rows.get(0).$(columnIndex));
        for (int i = 1; i < rows.size(); i++) {
            buff.append(delimiter).append(rows.get(i).$(columnIndex));
        }
        return buff.toString();

    }

    public String concat(String columnName, char delimiter) {
        return concat(ntable.column(columnName).index(), delimiter);
    }

    /**
     * The mutability check comes first, so nothing is written if it fails; for EntityRowImpl rows,
     * each set also refreshes the key index and logs the row when the column becomes dirty.
     */
    public void updateAllRows(int columnIndex, Object newValue) {
        assertMutability();

        for (EntityRow row : rows) {
            row.set(columnIndex, newValue);
        }

    }

    public void updateAllRows(String columnName, Object newValue) {
        updateAllRows(ntable.column(columnName).index(), newValue);
    }

    /**
     * Deletes by primary key through the owning object and returns that row, or null when there
     * are no rows.
     */
    public EntityRow deleteFirstRow() {
        assertMutability();

        if(rows.isEmpty()) return null;
        EntityRow row = rows.get(0);
        entityDO.deleteRow(row.PKValue());
        return row;
    }

    public void deleteAllRows() {
        assertMutability();
        // Each deleteRow call must remove rows.get(0) from this same list; iterating instead would
        // change the list under the loop.
        if(isSameRef) {
            while(rows.size() > 0) {
                entityDO.deleteRow(rows.get(0).PKValue());
            }
        }
        else {
            // A separate list is not shrunk by deleteRow, so it can be iterated and then replaced
            // with the shared immutable empty list, leaving this view empty.
            for (EntityRow row : rows) {
                entityDO.deleteRow(row.PKValue()); 
            }
            rows = Collections.EMPTY_LIST;
        }
           
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * Each row is written after a newline and the prefix from Utils.tabs, so the text starts with
     * a newline and is empty when there are no rows.
     */
    public String toString(int noOfTabs) {
        String tabs = Utils.tabs(noOfTabs);

        StringBuilder buff = new StringBuilder();
        for (EntityRow row : rows) {
            buff.append("\n").append(tabs).append(row);
        }

        return buff.toString();
    }

    // Unsupported collection operations.

    public boolean contains(Object o) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public Object[] toArray() {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean add(EntityRow o) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean addAll(Collection<? extends EntityRow> c) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Operation not supported.");
    }

    public void clear() {
        throw new UnsupportedOperationException("Operation not supported.");
    }

}
