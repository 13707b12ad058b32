/*
 * Describes one foreign-key join from a child table to a parent table as two parallel column
 * lists, pairing position i of the parent list with position i of the child list. doMatching uses
 * those pairs to decide whether two rows are linked, and the link also carries a join text for
 * display.
 */
package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.NRow;

import java.util.List;

public class FKLink {

    @LogicalName
    private final String parentTableName;
    private List<String> parentColumnNames;

    @LogicalName
    private final String childTableName;
    private List<String> childColumnNames;

    private String joinCriteriaStr;

    public FKLink(String parentTableName, List<String> parentColumnNames,
                  String childTableName, List<String> childColumnNames, String joinCriteriaStr) {
        this.parentTableName = parentTableName;
        this.parentColumnNames = parentColumnNames;
        this.childTableName = childTableName;
        this.childColumnNames = childColumnNames;
        this.joinCriteriaStr = joinCriteriaStr;
    }

    @LogicalName
    public String parentTableName() {
        return parentTableName;
    }

    @LogicalName
    public String childTableName() {
        return childTableName;
    }

    /**
     * Exact, case-sensitive comparison with the parent table name.
     */
    public boolean hasParentTable(String tableName) {
        return parentTableName.equals(tableName);
    }

    /**
     * Every pair must be equal: with parent columns ID,TYPE and child columns PID,PTYPE, rows
     * match only if ID equals PID and TYPE equals PTYPE. Once a pair fails, the remaining values
     * are not read. An empty column list matches any rows, and the child list must be at least as
     * long as the parent list.
     */
    public boolean doMatching(NRow parentRow, NRow childRow) {
        boolean result = true;
        for (int i = 0; i < parentColumnNames.size(); i++) {
            result = result && isEquals(parentRow.$(parentColumnNames.get(i)), childRow.$(childColumnNames.get(i)));
        }
        return result;
    }

    public String joinCriteriaStr() {
        return joinCriteriaStr;
    }

    /**
     * A null on either side never matches, so two null keys are not linked.
     */
    private boolean isEquals(Object value1, Object value2) {
        if (value1 == null || value2 == null) return false;
        return value1.equals(value2);
    }

    @Override
    public String toString() {
        // Child columns a,b on C linked to parent columns x,y on P give "C(a,b) -> P(x,y)".
        return childTableName + '(' + asCSV(childColumnNames) + ") -> " +
                parentTableName + '(' + asCSV(parentColumnNames) + ')';
    }

    /**
     * Requires at least one element, and commas go only between items.
     */
    private String asCSV(List<String> list) {
        StringBuilder buff = new StringBuilder();
        buff.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            buff.append(',').append(list.get(i));
        }
        return buff.toString();
    }
}
