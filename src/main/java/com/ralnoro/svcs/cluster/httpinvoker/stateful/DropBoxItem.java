package com.ralnoro.svcs.cluster.httpinvoker.stateful;

/**
 * Service for removal of stored service objects and their lifecycle management.
 */
public abstract class DropBoxItem<T>
{
    /**
     * One stateless callback is shared by every item.
     */
    private static final RemovalNotification _callback = new RemovalNotification();

    private T _item;
    private StatefulServiceLifecycleEventListenerInterface _listener;

    private static final class RemovalNotification implements DropBox.RemovalNotificationInterface
    {
        /*
         * (non-Javadoc)
         * 
         * @see com.ralnoro.svcs.cluster.httpinvoker.stateful.DropBox.RemovalNotificationInterface#handleRemoval(com.ralnoro.svcs.cluster.httpinvoker.stateful.DropBox.RemovalEvent)
         */
        public void handleRemoval(DropBox.RemovalEvent event)
        {
            // Retrieval hands the item to the caller, so only expiry, including DropBox.destroy,
            // destroys it.
            if (event.getType() == DropBox.RemovalEvent.TYPE_EXPIRATION)
            {
                // The cast holds because storeIn stores the wrapper itself.
                DropBoxItem<?> dropBoxItem = (DropBoxItem<?>)event.getItem();
                dropBoxItem.destroy();
            }
        }
    };

    /**
     *  Constructor for a
     *  <code>DropBoxItem</code>
     *
     * @param item Item being stored in the drop box
     */
    public DropBoxItem(T item)
    {
        this(item, null);
    }

    /**
     * Constructor for a
     * <code>DropBoxItem</code>
     * 
     * @param item Item to be stored.
     * @param listener Listeners to handle lifecycle events.
     */
    public DropBoxItem(T item, StatefulServiceLifecycleEventListenerInterface listener)
    {
        if (item == null)
            throw new NullPointerException();

        _item = item;
        _listener = listener;
    }

    /**
     * Fetch the item at the present time.
     *
     * @return T The presently held item.
     */
    public synchronized T getItem()
    {
        return _item;
    }

    /**
     * Fetch the listener at the present time.
     *
     * @return StatefulServiceLifecycleEventListenerInterface The presently held listener.
     */
    public synchronized StatefulServiceLifecycleEventListenerInterface getListener()
    {
        return _listener;
    }

    /**
     * Puts - persists - the item (from a particular DropBoxItem) into the DropBox.
     *
     * @param dropBox The DropBox that the item will be put into
     * @return String A unique and immutable ID to reference the item being stored in the DropBox
     */
    public String storeIn(DropBox dropBox)
    {
        return storeIn(dropBox, 0L);
    }

    /**
     * Puts an item from the DropBoxItem that the method was called upon and puts the item
     * into the DropBox<P>
     * The unique ID allows the item to be pulled according to its lifecycle
     * <p>
     * Note: In the case that the timeout is not positive, the item will be given
     * the default expiration of 5 minutes from when the object is placed in the DropBox.
     *
     * @param dropBox The DropBox that the item will be put into.
     * @param timeoutMillis Lifespan of all stored objects, in milli-seconds. 
     * A time of <code>0</code> means use the default of 5 minutes.
     * @return String A unique and immutable ID to reference the item being stored in the DropBox
     */
    public synchronized String storeIn(DropBox dropBox, long timeoutMillis)
    {
        // A destroyed item cannot be stored again.
        checkState();

        // The wrapper, not the raw item, is stored so the callback can reach destroy(). The box
        // rejects the same wrapper while it is still held.
        String dropBoxKey = dropBox.store(this, _callback, timeoutMillis);

        //
        // The stateful object is known to have been created at this point
        //
        if (_listener != null)
        {
            StatefulServiceLifecycleEvent event = new StatefulServiceLifecycleEvent();
            event.setType(StatefulServiceLifecycleEvent.TYPE_STORED);
            event.setService(_item);
            _listener.handleEvent(event);
        }

        return dropBoxKey;
    }

    /**
     * Destroy the
     * <code>DropBoxItem</code>
     */
    public synchronized void destroy()
    {
        // A second call does nothing, so the listener hears of destruction at most once.
        if (_item == null)
            return;

        T item = _item;
        // If doDestroy throws, _item stays set and no event is sent, so destroy can be called
        // again.
        doDestroy(item);
        _item = null;

        if (_listener != null)
        {
            StatefulServiceLifecycleEvent event = new StatefulServiceLifecycleEvent();
            event.setType(StatefulServiceLifecycleEvent.TYPE_DESTROYED);
            event.setService(item);
            _listener.handleEvent(event);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object that)
    {
        if (this == that)
            return true;

        // Exact class match, so instances of different subclasses are never equal.
        if (that == null || !getClass().equals(that.getClass()))
            return false;

        DropBoxItem<?> thatDropBoxItem = (DropBoxItem<?>)that;

        Object thatItem = thatDropBoxItem.getItem();
        // Equality and hashCode depend on _item, so both change once destroy() clears it.
        if (_item != null ? !_item.equals(thatItem) : thatItem != null)
            return false;

        StatefulServiceLifecycleEventListenerInterface thatListener = thatDropBoxItem.getListener();
        if (_listener != null ? !_listener.equals(thatListener) : thatListener != null)
            return false;

        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        int hc = getClass().hashCode();
        if (_item != null)
            hc ^= _item.hashCode();

        if (_listener != null)
            hc ^= _listener.hashCode();

        return hc;
    }

    /**
     * Destroy the embedded item.
     * <p>
     * Subclasses must do whatever is required to 'destroy' the item.
     * 
     * @param item The item to assassinate.
     */
    protected abstract void doDestroy(T item);

    private void checkState()
    {
        if (_item == null)
            throw new IllegalStateException("The item has been destroyed.");
    }
}
