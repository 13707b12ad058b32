/*
 * Carries a serializable list of EntityDOData for one entity definition. The building constructor
 * takes flat result-set rows and groups them by main-row primary key with
 * EntityDOListImpl.groupByMainRow. It then builds an EntityDOImpl from each group and turns it
 * into EntityDOData. writeExternal and readExternal keep one stream layout: the id, then the
 * element count and elements. The list order follows the iteration order of the grouping map.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.np.PKValue;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOImpl;
import com.adventnet.mickey3.np.dataobject.internal.EntityDOListImpl;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;
import com.adventnet.mickey3.util.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityDODataList implements Externalizable {
    private List<EntityDOData> dataList = new ArrayList<EntityDOData>();
    private String entityDefnId;
    
    public EntityDODataList() {
    }
    
    /**
     * The id is stored as given and is also passed into each element. Example: rows r1 and r2 with
     * main key 1 and row r3 with main key 2 give two elements, built from [r1, r2] and [r3].
     */
    public EntityDODataList(String entityDefnId,
                            EntityDefn entityDefn, List<Object[]> resultSet) {
        this.entityDefnId = entityDefnId;
        Map<PKValue, List<Object[]>> datasetMap = EntityDOListImpl.groupByMainRow(
                                                    entityDefn, resultSet);
        for (Map.Entry<PKValue, List<Object[]>> entry : datasetMap.entrySet()) {
            dataList.add(new EntityDOImpl(entityDefn, entry.getValue()).toEntityDOData(entityDefnId));
        }
    }
    
    public String entityDefnId() {
        return entityDefnId;
    }
    
    public List<EntityDOData> dataList() {
        return dataList;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The id is written before the elements and read back in the same order.
        out.writeUTF(entityDefnId);
        Utils.writeElements(out, dataList);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Expects the id, an int count and then that many objects; the count and objects are the
        // layout Utils.writeElements must produce.
        entityDefnId = in.readUTF();
        int size = in.readInt();
        // The count read from the stream sets the list size; a negative count makes ArrayList
        // throw IllegalArgumentException.
        dataList = new ArrayList<EntityDOData>(size);
        for (int i = 0; i < size; i++) {
            dataList.add((EntityDOData) in.readObject());
        }        
    }
    
    @Override
    public String toString() {
        // Each element is followed by a dashed separator line; an empty list gives an empty
        // string.
        StringBuilder buff = new StringBuilder();
        for (EntityDOData data : dataList) {
            buff.append("\n").append(data);
            buff.append("\n------------------------------------------");
        }
        return buff.toString();
    }

}
