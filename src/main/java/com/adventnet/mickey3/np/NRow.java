/*
 * Row contract: table identity and metadata, primary key, values read with $ by index or name and
 * written with set, plus a switch to immutability and conversion to serializable NRowData.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.meta.db.NTable;

public interface NRow {

  @LogicalName
  public String tableName();
  public NTable nTable();

  public static Object AUTO_KEY = null;
  public static Object DEF_VAL = null;

  public boolean isMutable();

  public PKValue PKValue();

  public Object $(int columnIndex);
  public Object $(String columnName);
  public Object[] values();

  public void set(String columnName, Object value);
  public void set(int columnIndex, Object value);

  public void makeImmutable();

  public NRowData toNRowData();
}
