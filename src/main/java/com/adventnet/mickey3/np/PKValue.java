/*
 * Primary-key value of a row: a table name plus key values, whose count is checked against the
 * table's PK columns at construction. Equality ignores the case of the table name and compares the
 * values element by element. hashCode lowercases the name to stay consistent with equals.
 */
package com.adventnet.mickey3.np;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.util.Utils;

import java.util.Arrays;

/**
 * Encapsulates the Primary key for a given row in a table.
 *
 */
public class PKValue{

    private String tableName;
    private Object[] values;
    
    public PKValue(String tableName, NTable ntable,Object ...pkValues){
        this.tableName = tableName;
        // A null varargs array counts as zero values, so it passes only for a table with no PK
        // columns.
        assertPKLength(pkValues==null?0:pkValues.length, ntable.PKColumns().size());
        this.values = pkValues;
    }
    private void assertPKLength(int actual, int expected){
        if(actual != expected){
            throw new IllegalArgumentException("Expecting ["+expected+"] primary key(s), but "
                    +"["+actual+"] primary key(s) are passed.");
        }
    }
    @LogicalName
    public String tableName(){
        return tableName;
    }

    /**
     * Index is 1-based: $(1) returns values[0]; $(0) reaches index -1 and is rethrown as
     * "Incorrect PK Index [0]".
     */
    public Object $(int pkColIndex){
        try{
            return values[pkColIndex - 1];
        }catch(IndexOutOfBoundsException exp){
            throw new IndexOutOfBoundsException("Incorrect PK Index ["+pkColIndex+"]");
        }
    }
    public Object[] values(){
        return Utils.arrayCopy(values);
    }
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // The classes must match exactly, so a subclass instance never equals a PKValue.
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        PKValue other = (PKValue) obj;
        return tableName.equalsIgnoreCase(other.tableName()) && 
                Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode(){
        // The table name is hashed without regard to case, as equals compares it.
        return tableName.toLowerCase().hashCode()+Arrays.hashCode(values);
    }

    @Override
    public String toString(){
        // For table Emp with values {1, 2} this gives "Emp:[1,2]".
        StringBuilder buff = new StringBuilder(tableName).append(":[");
        for(int i=0;i<values.length;i++){
            buff.append(values[i]);
            if(i<values.length-1){
                buff.append(',');
            }
        }
        buff.append(']');
        return buff.toString();
    }
}
