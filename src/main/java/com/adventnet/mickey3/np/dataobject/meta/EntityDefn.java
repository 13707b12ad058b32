package com.adventnet.mickey3.np.dataobject.meta;

import com.adventnet.mickey3.annotation.LogicalName;
import com.adventnet.mickey3.np.dataobject.EntityDO;
import com.adventnet.mickey3.np.meta.Meta;
import com.adventnet.mickey3.np.meta.db.NTable;
import com.adventnet.mickey3.np.query.dml.SelectSql;

import java.util.Collection;
import java.util.List;

public interface EntityDefn {

    /**
     * Creates a new EntityDO for this definition; what metaInfo holds depends on the
     * implementation.
     */
    public EntityDO createEntityDO(Object ... metaInfo);

    @LogicalName
    public String mainTableName();

    @LogicalName
    public List<String> elementTableNames();

    @LogicalName
    public Collection<String> sortedTableNames();

    public boolean hasTable(@LogicalName String tableName);

    /**
     * Use this method to find out whether the given table is an element table
     * that has been included in this EntityDefn. Returns true if the table is
     * an element table (included in this EntityDefn). Returns false even if the
     * table is an element table but is not included in this entityDefn.
     */
    public boolean hasElementTable(@LogicalName String tableName);

    public NTable nTable(@LogicalName String tableName);

    /**
     * May return null when the two tables have no direct link; callers check hasParentTable to
     * learn the direction.
     */
    public FKLink fkLink(@LogicalName String parentTableName, @LogicalName String childTableName);

    @LogicalName
    public List<String> getChildTablesOf(@LogicalName String tableName);

    @LogicalName
    public List<String> getParentTablesOf(@LogicalName String tableName);

    public SelectSql sqlObj();

    public Meta meta();

    /**
     * A single number summarising the meta, usable to tell whether two definitions share the same
     * meta.
     */
    public long metaDigest();

}
