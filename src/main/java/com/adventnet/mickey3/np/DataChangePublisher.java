/*
 * Fans row add, update and delete events out to registered listeners, table by table. register
 * appends under the write lock. Each publish method takes a snapshot of the listeners interested
 * in the table under the read lock, then calls them with the lock released. A listener that
 * registers after the snapshot is taken misses that batch.
 */
package com.adventnet.mickey3.np;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataChangePublisher {
    
    /**
     * Guards listeners: writes in register, reads in listenersOf.
     */
    private ReadWriteLock rwlock = new ReentrantReadWriteLock();
    private List<DataChangeListener> listeners = new ArrayList<DataChangeListener>();

    /**
     * Duplicates are kept, so a listener registered twice receives each event twice.
     */
    public void register(DataChangeListener listener){
        try{
            rwlock.writeLock().lock();
            listeners.add(listener);
        }finally{
            rwlock.writeLock().unlock();
        }
    }

    /**
     * The listeners of the table, read under the read lock, so a listener registered while another
     * thread publishes does not break the iteration; they are called after the lock is released.
     */
    private List<DataChangeListener> listenersOf(String tableName){
        List<DataChangeListener> toRet = new ArrayList<DataChangeListener>();
        try{
            rwlock.readLock().lock();
            // isListeningToTable runs while the read lock is held, so it must not call register,
            // because a ReentrantReadWriteLock cannot upgrade a read lock to the write lock.
            for(DataChangeListener listener : listeners){
                if(listener.isListeningToTable(tableName)){
                    toRet.add(listener);
                }
            }
        }finally{
            rwlock.readLock().unlock();
        }
        return toRet;
    }

    public boolean isPublishable(String tableName){
        return !listenersOf(tableName).isEmpty();
    }

    /**
     * True as soon as one table has a listener; an empty collection gives false.
     */
    public boolean isPublishable(Collection<String> tableNames){
        for(String tableName : tableNames){
            if(isPublishable(tableName)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Delivery is listener by listener: with listeners A and B and rows r1 to r3, A gets all three
     * rows before B gets any, which makes six calls in all.
     */
    public void publishRowAddedEvent(String tableName, Collection<NRow> rows){
        for(DataChangeListener listener : listenersOf(tableName)){
            for(NRow row : rows){
                listener.rowAdded(row);
            }
        }
    }
    public void publishRowUpdatedEvent(String tableName, Collection<DBRow> rows){
        for(DataChangeListener listener : listenersOf(tableName)){
            for(DBRow row : rows){
                listener.rowUpdated(row);
            }
        }
    }
    public void publishRowDeletedEvent(String tableName, Collection<NRow> rows){
        for(DataChangeListener listener : listenersOf(tableName)){
            for(NRow row : rows){
                listener.rowDeleted(row);
            }
        }
    }
}
