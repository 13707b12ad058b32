/*
 * Defines a collection of EntityDOs of one entity definition, found by primary key values. It has
 * add and delete, a transform of each element into a list, and one change log.
 */
package com.adventnet.mickey3.np.dataobject;

import com.adventnet.mickey3.Transformer;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

import java.util.Collection;
import java.util.List;

public interface EntityDOList {
    public EntityDefn entityDefn();

    public int size();

    public Collection<EntityDO> entityDOs();

    public EntityDO entityDO(Object... pkValues);

    public void addEntityDO(EntityDO entityDO);

    public boolean deleteEntityDO(EntityDO entityDO);

    public <T> List<T> Map(Transformer<EntityDO, T> transformer);

    public DOChangeLog changeLog();
}
