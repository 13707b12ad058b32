/*
 * Tests EntityRows in memory against a filter string of one condition. createFilter parses the
 * string with FilterStringObject and builds one column test: equal, not equal, null or not null.
 * That test belongs to the table the string names. When that table is not the row's table, the
 * test is wrapped in a JoinFilter that follows the foreign-key link to the parent row or to the
 * child rows. Any other operator raises IllegalArgumentException.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.FilterStringObject;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.dataobject.meta.FKLink;

public abstract class NDataObjectFilter {

    public abstract boolean evaluate(EntityRow row);
    public abstract String tableName();

    public static NDataObjectFilter createFilter(EntityDefn entityDefn, String tableName,
            String filterStr) {
        FilterStringObject filterObj = new FilterStringObject(entityDefn, tableName, filterStr);
        NDataObjectFilter simpleFilter = getSimpleFilter(filterObj);
        // If the filtered column is on the requested table itself, no join is needed; the names
        // are compared without regard to case.
        if (simpleFilter.tableName().equalsIgnoreCase(tableName)) {
            return simpleFilter;
        }
        // The JoinFilter constructor throws IllegalArgumentException if the two tables have no
        // foreign-key link in the definition.
        return new JoinFilter(entityDefn, tableName, simpleFilter);
    }

    private static NDataObjectFilter getSimpleFilter(FilterStringObject filterObj) {
        switch (filterObj.operator()) {
            case EQUAL:
                // ignoreCase is always false here, so string matches are exact.
                return new EqualsFilter(filterObj.tableName(), filterObj.columnIndex(),
                    filterObj.matchValue(), false);
            case NOT_EQUAL:
                return new NotEqualsFilter(filterObj.tableName(), filterObj.columnIndex(),
                    filterObj.matchValue(), false);
            case IS_NULL:
                return new NullFilter(filterObj.tableName(), filterObj.columnIndex());
            case IS_NOT_NULL:
                return new NotNullFilter(filterObj.tableName(), filterObj.columnIndex());
            default:
                throw new IllegalArgumentException("No Such Operator " + filterObj.operator());
        }
    }

    private static class JoinFilter extends NDataObjectFilter {
        private EntityDefn entityDefn;
        private String tableName;
        private NDataObjectFilter filter;
        private boolean isChild;

        public JoinFilter(EntityDefn entityDefn, String tableName, NDataObjectFilter filter) {
            this.entityDefn = entityDefn;
            this.tableName = tableName;
            this.filter = filter;
            this.isChild = isChild();
        }

        private boolean isChild() {
            FKLink fkLink = entityDefn.fkLink(tableName, filter.tableName());
            if (fkLink == null) {
                throw new IllegalArgumentException(tableName + " and " + filter.tableName()
                    + " are not related");
            }
            // isChild is true when the row's table is not the parent side of the link, so the
            // filter table is its parent; it is worked out once in the constructor.
            return !fkLink.hasParentTable(tableName);
        }

        public String tableName() {
            return tableName;
        }

        public boolean evaluate(EntityRow row) {
            if (isChild) {
                // A child row has one parent, so the result is simply that parent's result.
                return filter.evaluate(row.parentRow(filter.tableName()));
            } else {
                EntityRowList childRows = row.childRows(filter.tableName());
                if (childRows.isEmpty()) {
                    // A parent with no child rows passes only a null test; getClass is exact, so
                    // NotNullFilter, a subclass, fails here just as equality does.
                    return (NullFilter.class == filter.getClass());
                }
                // Any one matching child is enough; e.g. children with values 3 and 7 pass "= 7".
                for (EntityRow childRow : childRows) {
                    if (filter.evaluate(childRow)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    private static class EqualsFilter extends NDataObjectFilter {
        private String tableName;
        private int columnIndex;
        private Object matchValue;
        private boolean ignoreCase;

        private EqualsFilter(String tableName, int columnIndex, Object matchValue,
                boolean ignoreCase) {
            this.tableName = tableName;
            this.columnIndex = columnIndex;
            this.matchValue = matchValue;
            this.ignoreCase = ignoreCase;
        }

        public boolean evaluate(EntityRow row) {
            Object input = row.$(columnIndex);
            // A null column never equals the value, so NotEqualsFilter returns true for null
            // columns.
            if (input == null) {
                return false;
            }
            // Case-insensitive matching applies only when the column value is a String.
            if (input instanceof String && ignoreCase) {
                return ((String) matchValue).equalsIgnoreCase(((String) input));
            } else {
                // Uses the match value's equals, so types must agree; e.g. Integer 5 against Long
                // 5 is false.
                return matchValue.equals(input);
            }
        }

        public String tableName() {
            return tableName;
        }
    }

    private static class NotEqualsFilter extends EqualsFilter {
        private NotEqualsFilter(String tableName, int columnIndex, Object valueToBeMatched,
                boolean ignoreCase) {
            super(tableName, columnIndex, valueToBeMatched, ignoreCase);
        }

        public boolean evaluate(EntityRow row) {
            // The exact opposite of the equality test, including the null case.
            return !super.evaluate(row);
        }
    }

    private static class NullFilter extends NDataObjectFilter {
        private String tableName;
        private int columnIndex;

        private NullFilter(String tableName, int columnIndex) {
            this.tableName = tableName;
            this.columnIndex = columnIndex;
        }

        public boolean evaluate(EntityRow row) {
            // Passes only when the column value is null.
            return row.$(columnIndex) == null;
        }

        public String tableName() {
            return tableName;
        }
    }

    private static class NotNullFilter extends NullFilter {
        private NotNullFilter(String tableName, int columnIndex) {
            super(tableName, columnIndex);
        }

        public boolean evaluate(EntityRow row) {
            return !super.evaluate(row);
        }
    }

}
