/*
 * Serves as the change log that one EntityDOListImpl shares across all its objects. Its only
 * change is the duplicate-change error, which names the main-row keys of both objects involved,
 * because events in a shared log can come from different objects.
 */
package com.adventnet.mickey3.np.dataobject.internal;

import com.adventnet.mickey3.np.dataobject.DOChangeLog;
import com.adventnet.mickey3.np.dataobject.meta.EntityDefn;

public class EntityDOListChangeLog extends EntityDOChangeLog implements DOChangeLog
{
    public EntityDOListChangeLog(EntityDefn doDefn)
    {
        super(doDefn);
    }

    @Override
    protected void handleDuplicateEvents(ChangeEvent current, ChangeEvent prev)
    {
        throw new UnsupportedOperationException("This change {" + current + "} done to EntityDO {"
                + current.row.entityDO().mainRow().actualPK() + "} cannot be applied because of this "
                + "previous change {" + prev + "} performed on the EntityDO { "
                + prev.row.entityDO().mainRow().actualPK() + "}");
    }
}
