/*
 * Extends NRow with actual values and primary key, per-column dirty-state queries by index or
 * name, and a validate hook that can throw IllegalStateException.
 */
package com.adventnet.mickey3.np;

public interface DBRow extends NRow{
  public PKValue actualPK();

  public Object actualValue(int columnIndex);
  public Object actualValue(String columnName);
  public Object[] actualValues();

  public boolean isDirty();
  public String[] dirtyColumnNames();
  public boolean isDirty(int columnIndex);
  public boolean isDirty(String columnName);

  public void validate() throws IllegalStateException;
}
