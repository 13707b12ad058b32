/*
 * Base listener that answers isListeningToTable from a fixed set of table names given at
 * construction, leaving the row callbacks to subclasses.
 */
package com.adventnet.mickey3.np;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class AbstractDataChangeListener implements DataChangeListener{

    /**
     * Stays the empty set for the no-argument constructor, so such a listener matches no table.
     */
    private Set<String> whiteList = Collections.EMPTY_SET;
    public AbstractDataChangeListener(){}
    public AbstractDataChangeListener(String ...tableNames){
        // A null varargs array keeps the empty set, so no table matches.
        if(tableNames == null){
            return;
        }
        whiteList = new HashSet<String>();
        for (int i = 0; i < tableNames.length; i++) {
            whiteList.add(tableNames[i]);
        }
    }
    public AbstractDataChangeListener(Collection<String> tableNames){
        whiteList = new HashSet<String>();
        for(String tableName : tableNames){
            whiteList.add(tableName);
        }
    }

    /**
     * Matching is exact and case-sensitive; duplicate names given at construction collapse into
     * one entry.
     */
    @Override
    public boolean isListeningToTable(String tableName) {
        return whiteList.contains(tableName);
    }
}
