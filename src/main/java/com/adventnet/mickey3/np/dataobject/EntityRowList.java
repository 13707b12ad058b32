/*
 * Defines a collection of EntityRows from one logical table, with indexed access, subsets by table
 * and element transforms. Single-column helpers read, remove duplicates from, join with a
 * delimiter, or overwrite one column across all rows, by column index or name. Rows can also be
 * deleted, the first one or all of them.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.annotation.LogicalName;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface EntityRowList extends Collection<EntityRow> {
    public @LogicalName String tableName();

    public EntityRowList subset(String tableName) throws IllegalArgumentException;

    public <T> List<T> Map(Transformer<EntityRow, T> transformer);

    public EntityRow get(int index);

    public EntityRow firstRow();

    // SingleColumn APIs
    public List values(int columnIndex);

    public List values(String columnName);

    public Set distinctValues(int columnIndex);

    public Set distinctValues(String columnName);

    public String concat(int columnIndex, char delim);

    public String concat(String columnName, char delim);

    public void updateAllRows(int columnIndex, Object newValue);

    public void updateAllRows(String columnName, Object newValue);

    public EntityRow deleteFirstRow();

    public void deleteAllRows();

    public String toString(int indent);
}
