package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * Service for storing objects and retrieving them with an item key.
 * <p>
 * <strong>NOTE:</strong> Requires a load balancing implementation that recognizes
 * and parses the <code>dropboxid</code> parameter in a key.
 *
 */
@Service
public class DropBox
        implements DisposableBean
{
    /**
     * Called once for each item as it leaves the box, whether by retrieval, expiry or destroy.
     */
    public static interface RemovalNotificationInterface
    {
        void handleRemoval(RemovalEvent event);
    }

    /**
     * One stored item and its callback. The type is set only at the moment the event is fired.
     */
    public static class RemovalEvent
    {
        public static final int TYPE_RETRIEVAL = 0;
        public static final int TYPE_EXPIRATION = 1;

        private int _type;
        private Object _item;
        private RemovalNotificationInterface _callback;

        private RemovalEvent(Object item, RemovalNotificationInterface callback)
        {
            _item = item;
            _callback = callback;
        }

        public int getType()
        {
            return _type;
        }

        public Object getItem()
        {
            return _item;
        }

        /**
         * Callback exceptions are logged and swallowed. An exception escaping a TimerTask would
         * kill the shared Timer thread and cancel every pending expiration.
         */
        private void fire(int type)
        {
            _type = type;
            try
            {
                if (_callback != null)
                    _callback.handleRemoval(this);
            } catch (Throwable t)
            {
                _logger.error("removal notification callback threw exception", t);
            }
        }
    }

    private static final Logger _logger = Logger.getLogger(DropBox.class);

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long _defaultTimeout = 5 * 60 * 1000L; // 5 minutes, in millis
    
    private Timer _timer;

    private Map<String, RemovalEvent> _itemMap;

    /**
     * Create a new <code>DropBox</code>.
     */
    public DropBox()
    {
        String timerName = this.getClass().getName() + " timer";
        // A daemon timer, so pending expirations do not keep the JVM running.
        _timer = new Timer(timerName, true);
        _itemMap = new HashMap<String, RemovalEvent>();
    }

    /**
     * Retrieve the item associated with the given key.
     *
     * @param dropBoxKey Key for the item being retrieved.
     * @return Object associated with the key.
     */
    public Object retrieve(String dropBoxKey)
    {
        _logger.debug("retrieving item with key " + dropBoxKey);

        // The key carries routing data as well as the id. Only the id property is used for the
        // lookup.
        Properties p= StickyRandomPolicy.parseDropBoxKey(dropBoxKey);
        String dropBoxID = p.getProperty(StickyRandomPolicy.DROP_BOX_KEY_ID);

        // Retrieval removes the item, so each key can be retrieved only once.
        RemovalEvent event = removeItem(dropBoxID, RemovalEvent.TYPE_RETRIEVAL);

        if (event == null)
        {
            _logger.debug("no item for id " + dropBoxID);
            // Thrown for unknown, already retrieved or expired keys.
            throw new IllegalStateException();
        }

        return event.getItem();
    }

    /**
     * Store an item with lifecycle management.
     *
     * @param item Object to be stored.
     * @param callback Notifications to be posted.
     * @param timeoutMillis Lifespan of the stored object.
     * @return String The key identifying the <code>item</code>.
     */
    public String store(Object item, RemovalNotificationInterface callback, long timeoutMillis)
    {
        if (item == null)
            throw new NullPointerException();

        String dropBoxID = UUID.randomUUID().toString();

        RemovalEvent event = new RemovalEvent(item, callback);
        synchronized (_itemMap)
        {
            // The duplicate check and the put share one lock, so the same instance cannot be
            // stored twice even concurrently. hasItem re-enters the same monitor.
            if (hasItem(item))
                throw new IllegalStateException("item already in drop box: " + item);

            _itemMap.put(dropBoxID, event);
        }

        ServiceObjectExpirationTask expirationTask = new ServiceObjectExpirationTask(dropBoxID);

        // Zero or negative means the default; for example, 0 gives 300000 ms.
        long to = (timeoutMillis > 0 ) ? timeoutMillis : _defaultTimeout;
        
        // The task removes by id only. If the item was retrieved first, it finds nothing and fires
        // nothing.
        _timer.schedule(expirationTask, to);

        URI statefulServiceURI = StickyRandomPolicy.getSelectedURI();                
        
        // The key embeds the URI selected for this request, so a client passing the key back can
        // be routed to this node.
        String dropBoxKey = StickyRandomPolicy.createDropBoxKey(dropBoxID, statefulServiceURI);
        
        _logger.debug("storing item with key " + dropBoxKey);
                
        return dropBoxKey;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception
    {
        _logger.debug("destroy() called");

        Set<Map.Entry<String, RemovalEvent>> entrySet = new HashSet<Map.Entry<String, RemovalEvent>>();
        synchronized (_itemMap)
        {
            // Cancelling inside the lock stops any expiration from running between the copy and
            // the clear.
            _timer.cancel();

            Set<Map.Entry<String, RemovalEvent>> es = _itemMap.entrySet();
            entrySet.addAll(es);
            _itemMap.clear();
        }

        // Events fire outside the lock, so a callback that touches the box cannot deadlock. Every
        // remaining item is reported as an expiration.
        for (Map.Entry<String, RemovalEvent> entry : entrySet)
        {
            RemovalEvent event = entry.getValue();
            fireEvent(event, RemovalEvent.TYPE_EXPIRATION);
        }
    }

    private class ServiceObjectExpirationTask extends TimerTask
    {
        private String _dropBoxID;

        private ServiceObjectExpirationTask(String dropBoxID)
        {
            _dropBoxID = dropBoxID;
        }

        public void run()
        {
            removeItem(_dropBoxID, RemovalEvent.TYPE_EXPIRATION);
        }
    }

    // returns the removed event, or null if no item was stored under the id
    private RemovalEvent removeItem(String dropBoxID, int type)
    {
        RemovalEvent event = null;
        synchronized (_itemMap)
        {
            event = _itemMap.remove(dropBoxID);
        }

        // Fired outside the lock. A null event, meaning nothing was stored under the id, fires
        // nothing.
        fireEvent(event, type);

        return event;
    }

    private void fireEvent(RemovalEvent event, int type)
    {
        if (event != null)
        {
            Object item = event.getItem();
            _logger.debug("stored item removal type=" + type + " item=" + item);

            event.fire(type);
        }
    }

    /**
     * A linear scan over all items that compares by identity, not equals.
     */
    private boolean hasItem(Object item)
    {
        synchronized (_itemMap)
        {
            if (_itemMap.isEmpty())
            {
                return false;
            } else
            {
                Collection<RemovalEvent> eventBag = _itemMap.values();
                for (Iterator<RemovalEvent> eventIterator = eventBag.iterator(); eventIterator.hasNext();)
                {
                    RemovalEvent event = eventIterator.next();
                    Object candidate = event.getItem();

                    if (candidate == item)
                        return true;
                }

                return false;
            }
        }
    }

    /**
     * Check whether or not <code>dropBoxKey</code> refers to a stored item.
     * 
     * @param dropBoxKey A possible key.
     * @return boolean <code>true</code> if it is a key, else <code>false</code>.
     */
    protected static boolean isKey(String dropBoxKey)
    {
        return StickyRandomPolicy.isDropBoxKey(dropBoxKey);
    }

    /**
     * Fetch the URI of a stateful drop box key.
     * 
     * @param dropBoxKey A drop box key.
     * @return URI of the stateful object.
     */
    protected static URI getStatefulServiceURI(String dropBoxKey)
    {
        return StickyRandomPolicy.getStatefulServiceURI(dropBoxKey);
    }
}
