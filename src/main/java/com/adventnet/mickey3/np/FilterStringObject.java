/*
 * Parses a filter string such as "Emp.salary != 500" or "name is null" against an EntityDefn. It
 * resolves the table (the default when no prefix is given), the column and its index, the operator
 * and the typed match value. Parsing runs once in the constructor, and the accessors then return
 * the results.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.np.meta.FilterOperator;
import com.adventnet.mickey3.np.meta.db.NColumn;
import com.adventnet.mickey3.util.RegexUtil;

import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterStringObject {

    private static final String TABLE_NAME = RegexUtil.GROUP("[^\\s\\.\\!]+");
    private static final String COLUMN_NAME = RegexUtil.GROUP("[^\\s\\.\\!]+");
    private static final String COLUMN = RegexUtil.OPT(TABLE_NAME+"\\.")+COLUMN_NAME;
    private static final String OPERATOR = RegexUtil.GROUP(RegexUtil.OR("=","!=","is\\s+null","is\\s+not\\s+null"));
    private static final String VALUE = RegexUtil.GROUP(".+");
    private static final String DO_FILTER_REGEX = COLUMN+"\\s*"+OPERATOR+RegexUtil.OPT("\\s*"+VALUE);

    /**
     * Compiled once and shared by all instances; matching is case-insensitive, so "IS NOT NULL" is
     * accepted. The table and column names exclude whitespace, dots and '!', so in "salary!=5" the
     * column stops before the '!'.
     */
    private static Pattern pattern = Pattern.compile(DO_FILTER_REGEX, Pattern.CASE_INSENSITIVE);
    private Matcher m = null;
    private String tableName;
    private String columnName;
    private int columnIndex;
    private FilterOperator.TYPE operator;
    private Object matchValue;

    /**
     * A NumberFormatException while converting the value is rethrown as IllegalArgumentException;
     * the input is trimmed, so trailing spaces never reach the value group.
     */
    public FilterStringObject(EntityDefn entityDefn, String defaultTableName, String criteriaStr) {
        try {
            parse(entityDefn, defaultTableName, criteriaStr.trim());
        } catch (NumberFormatException exp) {
            throw new IllegalArgumentException("Problem while parsing the filter-string ["+criteriaStr+"]."
                    +"Value part has wrong datatype", exp);
        }
    }
    public String tableName(){ return tableName; }
    public String columnName(){ return columnName; }
    public int columnIndex(){ return columnIndex; }
    public FilterOperator.TYPE operator(){ return operator; }
    public Object matchValue() { return matchValue;}

    /**
     * Uses group 1 as the optional table, group 2 as the column, group 3 as the operator and group
     * 4 as the optional value. For "Emp.salary != 500" these are "Emp", "salary", "!=" and "500".
     */
    private void parse(EntityDefn entityDefn, String defaultTableName, String filterStr) {
        m = pattern.matcher(filterStr);
        if (!(m.matches())) {
            throw new IllegalArgumentException("The filter-string ["+filterStr+"] doesn't match the "
                    +"expected pattern");
        }
        tableName = m.group(1)!=null ? m.group(1) : defaultTableName;
        columnName = m.group(2);
        // The column is looked up before the operator is checked, so columnIndex and the SQL type
        // come from the resolved table.
        NColumn ncolumn = entityDefn.nTable(tableName).column(columnName);
        columnIndex = ncolumn.index();
        operator = FilterOperator.toOperatorType(m.group(3));
        if(operator == null){
            throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."
                    +"Specified operator ["+operator+"] is not supported");
        }
        String valueStr = m.group(4);
        if(operator != FilterOperator.TYPE.IS_NULL && operator != FilterOperator.TYPE.IS_NOT_NULL){
            // For = and != a value is required, and the literal null is rejected; the IS NULL
            // operators cover that case.
            if(valueStr == null || "null".equalsIgnoreCase(valueStr)){
                throw new IllegalArgumentException("Parse error .Value part is expected. But, missing in filter-string ["+filterStr+"]");
            }
            /*
             * For numeric types, single-quotes shouldn't be specified
             */
            boolean isWithInQuotes = valueStr.startsWith("'") && valueStr.endsWith("'");
            // Trace: for a numeric salary column, "500" has no quotes and none are needed, so it
            // goes straight to toObject, while "'500'" is rejected.
            boolean isQuoteNeeded = isQuoteNeeded(ncolumn.sqlType());
            if(isWithInQuotes && !isQuoteNeeded){
               throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."
                      +" single-quotes should NOT be specified in value-part["+valueStr+"]");
            }
            /*
             * For string types, single-quotes should be specified
             */
            if(!isWithInQuotes && isQuoteNeeded){
               throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."
                      +" single-quotes is missing in value-part["+valueStr+"]");
            }
            matchValue = ncolumn.toObject(valueStr);
        }else if(valueStr != null){
            throw new IllegalArgumentException("Problem while parsing the filter-string ["+filterStr+"]."
                    +"Value part should not be specified for operator ["+operator+"]");
        }
    }

    /**
     * Character, binary and date/time types need single quotes. Every other type, including ones
     * not listed here such as LONGVARCHAR or NVARCHAR, falls to default and must be unquoted.
     */
    public static boolean isQuoteNeeded(int sqlType) {
        switch(sqlType) {
            case Types.CHAR :   // fall-thru
            case Types.VARCHAR  :   // fall-thru
            case Types.BINARY   :   // fall-thru
            case Types.VARBINARY :    // fall-thru
            case Types.DATE   :   // fall-thru
            case Types.TIME   :   // fall-thru
            case Types.TIMESTAMP    :   // fall-thru
                return true;
            default:
                return false;
        }
    }
}
