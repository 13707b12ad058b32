/*
 * Registry of entity definitions by id, plus a reverse index from each table used in a
 * definition's SQL to the ids of the definitions that use it. add and remove keep both maps in
 * step. removeAllRelatedElements uses the reverse index to drop every definition that touches any
 * of the given tables.
 */
package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.np.meta.NMetaException;
import com.adventnet.mickey3.util.collection.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.logging.Logger;

public class EntityDefnStore {

    private static Logger log = Logger.getLogger(EntityDefnStore.class.getName());

    /**
     * Ids are looked up through a CaseInsensitiveMap, while table names in tableIndex are matched
     * exactly by HashMap.
     */
    private Map<String,EntityDefn> entityDefnMap  = new CaseInsensitiveMap<String, EntityDefn>();
    /**
     * Maps a table name to the ids of definitions whose SQL references it; a list is removed once
     * empty, so no key maps to an empty list.
     */
    private Map<String, List<String>> tableIndex = new HashMap<String, List<String>>();

    /**
     * Throws NoSuchElementException for an unknown id instead of returning null.
     */
    public EntityDefn $(String entityDefnId) throws NoSuchElementException{
        EntityDefn entityDefn  = entityDefnMap.get(entityDefnId);
        if(entityDefn == null) {
            throw new NoSuchElementException("No EntityDefn defined with Id [" + entityDefnId + "]");
        }
        return entityDefn;
    }

    public boolean contains(String entityDefnId) {
        return entityDefnMap.containsKey(entityDefnId);
    }

    public Set<Map.Entry<String, EntityDefn> > listAllEntries() {
        return entityDefnMap.entrySet();
    }

    public void add(String entityDefnId, EntityDefn entityDefn) throws NMetaException {
        // A duplicate id is rejected before anything is stored, leaving both maps unchanged.
        if(entityDefnMap.containsKey(entityDefnId)) {
            throw new IllegalArgumentException("EntityDefn with Id [" + entityDefnId + "] is already defined");
        }
        else {
            entityDefnMap.put(entityDefnId, entityDefn);

            // The SQL's table names hold each table once, so the id goes once into each list.
            for(String tableName :entityDefn.sqlObj().tableNames()) {
                List<String> list = tableIndex.get(tableName);
                if(list == null) {
                    list = new ArrayList<String>();
                    tableIndex.put(tableName, list);
                }
                list.add(entityDefnId);
            }
            log.info("Added EntityDefn {" + entityDefnId + "}");
        }
    }

    /**
     * Returns false and changes nothing for an unknown id; otherwise it removes the definition and
     * drops its id from each table list it was indexed under.
     */
    public boolean remove(String entityDefnId) {
        EntityDefn entityDefn = entityDefnMap.remove(entityDefnId);
        if(entityDefn == null) {
            return false;
        }
        for(String tableName : entityDefn.sqlObj().tableNames()) {
            List<String> list = tableIndex.get(tableName);
            if(list != null) {
                // The list holds the id as it was added, which may differ in case from this one.
                list.removeIf(entityDefnId::equalsIgnoreCase);
                if(list.isEmpty()) {
                    tableIndex.remove(tableName);
                }
            }
        }
        log.info("Removed EntityDefn {"+ entityDefnId + "}");
        return true;
    }

    public void removeAllRelatedElements(Collection<String> tableNames) {
        // A null collection is ignored.
        if(tableNames == null) return;
        for(String tableName : tableNames) {
            List<String> entityIdList = tableIndex.get(tableName);
            if(entityIdList == null) continue;
            // remove deletes this id from this same list object, so the loop ends once the list is
            // empty. The id is also dropped from other tables' lists, so a later table may have no
            // list left and is skipped.
            while(!entityIdList.isEmpty()) {
                remove(entityIdList.get(0));
            }
        }
    }

}
