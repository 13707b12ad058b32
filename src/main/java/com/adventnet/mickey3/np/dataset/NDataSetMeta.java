package com.adventnet.mickey3.np.dataset;

import java.util.List;

/**
 * 
 * Meta-Data (or Structure) of NDataSet
 * Each column has a name
 *
 */
public interface NDataSetMeta {
	/**
	 * Column indexes used with NDataSetRow.$(int) run from 1 to columnCount().
	 */
	int columnCount();
	List<String> columnNames();
	int sqlType(String columnName);
	int columnIndex(String columnName);
}
