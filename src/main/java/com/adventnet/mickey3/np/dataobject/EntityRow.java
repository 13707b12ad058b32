/*
 * A DBRow that belongs to an EntityDO and reaches parent and child rows by table name.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.DBRow;

public interface EntityRow extends DBRow {
    public EntityDO entityDO();

    public EntityRowList childRows(String tableName);

    public EntityRow parentRow(String tableName);
}
