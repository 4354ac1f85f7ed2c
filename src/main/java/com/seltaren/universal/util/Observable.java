package com.seltaren.universal.util;

import com.seltaren.sharedlib.shared.ExceptionLogger;
import com.seltaren.foundation.basicLogger.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Abstract class which provides methods that allow a derivative to notify-upon-change its observers.
 */
public abstract class Observable<E> implements IObservable<E>
{
    // -----------------------------------------------------------------
    // Private data members
    // -----------------------------------------------------------------
    /**
     * The read/write lock which controls access to _observers.
     */
    private ReentrantReadWriteLock _observersLock = new ReentrantReadWriteLock();
    
    /**
     * Used to grant read access to _observers.
     */
    private Lock _observersReadLock = _observersLock.readLock();
    
    /**
     * Used to grant write access to _observers.
     */
    private Lock _observersWriteLock = _observersLock.writeLock();
    
    /**
     * The collection of observers of this object.
     */
    private ArrayList<WeakReference<IObserver<E>>> _observers = new ArrayList<WeakReference<IObserver<E>>>();

    /**
     * Contains any WeakReferences to deceased IObservers.
     */
    private ReferenceQueue<IObserver<E>> _deadRefQueue = new ReferenceQueue<IObserver<E>>();
    
    // -----------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------
    /**
     * Removes any WeakReference in the dead reference queue from the observers collection.
     */
    private void pruneDeadReferences()
    {
        // Called only from methods that already hold the write lock; because the lock is
        // reentrant, this nested acquisition succeeds. If interrupted, pruning is skipped and
        // cleared references stay until the next call.
        try
        {
            _observersWriteLock.lockInterruptibly();
        }
        catch (InterruptedException ex)
        {
            Log.debug(String.format("%s::checkForDeadReferences() - write lock acquisition interrupted; " +
                                    "abandoning check...", getClass().getName()));
            return;
        }
     
        try
        {
            // The queue returns the same WeakReference objects that are stored in _observers, so
            // remove(Object) finds them by identity. A reference already removed by removeObserver
            // is simply not found.
            for (Reference<? extends IObserver<E>> currDeadRef = _deadRefQueue.poll();
                 currDeadRef != null;
                 currDeadRef = _deadRefQueue.poll())
            {
                _observers.remove(currDeadRef);
            }
        }
        finally
        {
            _observersWriteLock.unlock();
        }
    }
    
    // -----------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------
    /**
     * Adds an observer to this object.
     * @param observer The observer object.
     */
    public void addObserver(IObserver<E> observer)
    {
        boolean interrupted = false;
        if (observer == null)
        {
            throw new IllegalArgumentException("observer must not be null");
        }
     
        try
        {
            _observersWriteLock.lockInterruptibly();
        }
        catch (InterruptedException ex)
        {
            Log.debug(String.format("%s::addObserver() - write lock acquisition interrupted; waiting to complete add...",
                                    getClass().getName()));
            _observersWriteLock.lock();
            interrupted = true;
        }
        
        try
        {
            pruneDeadReferences();
            int observerCount = _observers.size();
            IObserver<E> currObserver;
            for (int currIndex = 0; currIndex < observerCount; currIndex += 1)
            {
                // Observers are compared by identity, and one already present is not added again,
                // so it is notified once per change.
                currObserver = _observers.get(currIndex).get();
                if (currObserver == observer)
                {
                    // To prevent multiple notifications
                    return;
                }
            }
     
            // The observer is held weakly, so this list never keeps it alive. The caller must keep
            // its own strong reference, or notifications stop once the observer is collected.
            // Registering with _deadRefQueue lets pruneDeadReferences drop the entry afterwards.
            _observers.add(new WeakReference<IObserver<E>>(observer, _deadRefQueue));
        } finally
        {
            _observersWriteLock.unlock();
            if (interrupted)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Gets the number of observers of this object.
     * Note: This method is not locked and may not be accurate, as another thread may change observers.
     * @return Number of observers' WeakReferences.
     */
    public int getObserverCount()
    {
        // The count includes references whose observer has been collected but not yet pruned.
        return _observers.size();
    }

    /**
     * Notifies all observers of this object that it has changed.
     */
    protected void notifyObservers()
    {
        notifyObservers(null);
    }

    /**
     * Notifies all observers of this object that it has changed and passes the observer data object to them.
     * @param data The observer notification data.
     */
    protected void notifyObservers(E data)
    {
        try
        {
            // The read lock lets notifications on several threads run together while adds and
            // removes wait. A ReentrantReadWriteLock read lock cannot be upgraded, so an observer
            // that calls addObserver or removeObserver on this object from updateObserver, on the
            // same thread, blocks.
            _observersReadLock.lockInterruptibly();
        }
        catch (InterruptedException ex)
        {
            Log.debug(String.format("%s::notifyObservers() - read lock acquisition interrupted; abandoning notify...",
                                    getClass().getName()));
            return;
        }
        
        try
        {
            int observerCount = _observers.size();
            IObserver<E> currObserver;
            for (int currIndex = 0; currIndex < observerCount; currIndex += 1)
            {
                // get() returns null once the observer has been collected. Such entries are
                // skipped rather than removed, since removal needs the write lock.
                currObserver = _observers.get(currIndex).get();
                
                if (currObserver != null)
                {
                    try
                    {
                        // Catch unhandled exceptions from observers so that iteration isn't affected
                        currObserver.updateObserver(this, data);
                    }
                    catch(Exception ex)
                    {
                        ExceptionLogger.log("Observable.notifyObservers()", ex);
                        Log.error(String.format("%s::notifyObservers() - uncaught exception from observer %s (%d): %s",
                                                getClass().getName(), currObserver.getClass().getName(), currObserver.hashCode(), ex.toString()));
                    }
                }
            }
        } finally
        {
            _observersReadLock.unlock();
        }
    }

    /**
     * Removes an observer from the observer list.
     * @param observer The observer object.
     */
    public void removeObserver(IObserver<E> observer)
    {
        if (observer == null)
        {
            throw new IllegalArgumentException("observer must not be null");
        }

        try
        {
            _observersWriteLock.lockInterruptibly();
        }
        catch (InterruptedException ex)
        {
            Log.debug(String.format("%s::removeObserver() - write lock acquisition interrupted; abandoning remove...",
                                    getClass().getName()));
            return;
        }
        
        try
        {
            pruneDeadReferences();
            int observerCount = _observers.size();
            IObserver<E> currObserver;
            for (int currIndex = 0; currIndex < observerCount; currIndex++)
            {
                currObserver = _observers.get(currIndex).get();
                if (currObserver == observer)
                {
                    // The loop returns right after removing by index, so its stale bound is never
                    // used.
                    _observers.remove(currIndex);
                    return;
                }
            }
        } finally
        {
            _observersWriteLock.unlock();
        }

        // Reached only when the loop ends without a match, because the early return skips it.
        Log.debug(String.format("%s::removeObserver() - observer wasn't found (%d)", getClass().getName(),
                                observer.hashCode()));
    }
}
