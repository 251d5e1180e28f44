package com.ralnoro.svcs.cluster.httpinvoker.stateful;

/**
 * Implements a generic DropBoxItem which contains the the stateful item logic.
 */
public final class GenericDropBoxItem extends DropBoxItem<Object>
{
    /**
     * Hook that tears down the wrapped object. If it is null, destroying only clears the reference
     * and notifies the listener.
     */
    public static interface ItemDestruction
    {
        void destroyItem(Object item);
    }

    private ItemDestruction _itemDestruction;

    /**
     * Creates a new GenericDropBoxItem
     *
     * @param item The object to be created
     * @param listener StatefulServiceLifecycleEventListener the event listener used to
     * signal creation and destruction.
     * @param itemDestruction The code responsible for the object destruction
     */
    public GenericDropBoxItem(Object item,
                    StatefulServiceLifecycleEventListenerInterface listener,
                    ItemDestruction itemDestruction)
    {
        super(item, listener);
        _itemDestruction = itemDestruction;
    }

    /**
     * The equals method returns true if the super class DropBoxItem returns
     * true from the equals method and both hold equal item destructions.
     *
     * @param that Object A particular GenericDropBoxItem
     * @return boolean <code>true</code> if <code>that</code> is equivalent to
     * <code>this</code>.
     */
    public boolean equals(Object that)
    {
        if (!super.equals(that))
            return false;

        // super.equals already demands the exact same class, so this check always passes and the
        // cast below holds.
        if (that == null || !getClass().equals(that.getClass()))
            return false;

        GenericDropBoxItem thatItem = (GenericDropBoxItem)that;

        // Two items with no destruction hook are equal on this field.
        return _itemDestruction != null
                        ? _itemDestruction.equals(thatItem._itemDestruction)
                        : thatItem._itemDestruction == null;
    }

    /**
     * Calculates the hash code of <code>this</code>.
     *
     * @return int This object's hash code.
     */
    public int hashCode()
    {
        int hc = super.hashCode();
        if (_itemDestruction != null)
            hc ^= _itemDestruction.hashCode();
        return hc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.svcs.cluster.httpinvoker.stateful.DropBoxItem#doDestroy(java.lang.Object)
     */
    protected void doDestroy(Object item)
    {
        if (_itemDestruction != null)
            _itemDestruction.destroyItem(item);
    }
}
