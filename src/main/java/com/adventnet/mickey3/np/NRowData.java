/*
 * values returns the held array itself, so changes made through it show in this object.
 */
package com.adventnet.mickey3.np;

import java.io.Serializable;

/**
 * Serializable holder of a row's table name and column values.
 */
public class NRowData implements Serializable{

    private String tableName;
    private Object[] values;
    
    public NRowData(String tableName , Object[] values){
        this.tableName = tableName;
        this.values = values;
    }

    public String tableName(){
        return tableName;
    }
    public Object[] values(){ return values;}
    @Override
    public String toString(){
        StringBuilder buff = new StringBuilder();
        buff.append(tableName).append(':').append('[');
        for(int i=0;i<values.length;i++){
            buff.append(values[i]).append(i<values.length-1?',':"");
        }
        buff.append(']');
        return buff.toString();
    }
}
