/*
 * Holds a serializable copy of an entity data object: its definition id, its main row, and its
 * rows grouped by table name. It is built either through the three-argument constructor or by
 * readExternal after the public no-argument constructor that Externalizable requires.
 * writeExternal and readExternal use the same field order: id, main row, then map.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.NRowData;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

public class EntityDOData implements Externalizable {
    private String entityDefnId;
    private NRowData mainRow;
    /**
     * By default table names are looked up without regard to case; the three-argument constructor
     * replaces this map with the caller's map as given.
     */
    private Map<String, List<NRowData>> dataMap = new CaseInsensitiveMap<String, List<NRowData>>();
    
    public EntityDOData() {
    }
    
    public EntityDOData(String entityDefnId, NRowData mainRow, Map<String, List<NRowData>> dataMap) {
        this.entityDefnId = entityDefnId;
        this.mainRow = mainRow;
        this.dataMap = dataMap;
    }
    
    public String entityDefnId() {
        return entityDefnId;
    }
    
    public NRowData mainRow() {
        return mainRow;
    }
    
    public Map<String, List<NRowData>> dataMap() {
        return dataMap;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("\n").append("entity-defn-id: ").append(entityDefnId);
        buff.append("\n").append("rows: {");
        // Prints the rows of every table in the map; the main row is not printed on its own.
        for (String tableName : dataMap.keySet()) {
            List<NRowData> rows = dataMap.get(tableName);
            for (NRowData rowdata : rows) {
                buff.append("\n\t").append(rowdata);
            }
        }
        buff.append("\n}");
        return buff.toString();
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // writeUTF throws NullPointerException for a null id, so the id must be set before
        // writing.
        out.writeUTF(entityDefnId);
        out.writeObject(mainRow);
        out.writeObject(dataMap);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        entityDefnId = in.readUTF();
        mainRow = (NRowData)in.readObject();
        // The cast is unchecked; the map comes back as whatever map type was written.
        dataMap = (Map<String, List<NRowData>>) in.readObject();
    }
}
