/*
 * Callback contract for per-table row events; updates receive a DBRow, while adds and deletes
 * receive an NRow.
 */
package com.adventnet.mickey3.np;

public interface DataChangeListener {

    public boolean isListeningToTable(String tableName);

    public void rowAdded(NRow row);

    public void rowDeleted(NRow row);

    public void rowUpdated(DBRow row);
}
