package com.ralnoro.svcs.cluster.httpinvoker.stateful;

/**
 * Simple event class used to notify any StatefulServiceLifecycleEventListeners
 * that a stateful service may have been stored or destroyed.
 */
public class StatefulServiceLifecycleEvent {
    
    /**
     * Indicates that the service has been stored. Also the default of an unset _type, so an event
     * whose type is never set reports TYPE_STORED.
     */
    public static final int TYPE_STORED = 0;
    /**
     * Indicates that destroy has been called 
     */
    public static final int TYPE_DESTROYED = 1;
    
    /** the type of event, i.e. if the service was stored or destroyed. See TYPE_X constants for valid values */
    private int _type;
    
    /** the service that was associated with the event */
    private Object _service;
    
    /**
     * @param type the type of the event (i.e. TYPE_STORED, etc)
     */
    public void setType(int type)
    {
    	this._type = type;
    }
    /**
     * @return an int indicating the type of event (i.e. TYPE_STORED, etc)
     */
    public int getType()
    {
    	return _type;
    }
    /**
     * @param service stored instance of a StatefulService
     */
    public void setService(Object service)
    {
        _service = service;
    }
    
    /**
     * @return object that was stored by the stateful service proxy
     */
    
    public Object getService()
    {
    	return _service;
    }
    
    /**
	 * equals by comparing type and the service in the event
	 */
	@Override
   	public boolean equals(Object that)
   	{
   		if(this == that){
   			return true;
   		}
   		
   		// Exact class comparison: an instance of a subclass is never equal to a base instance.
   		if( that == null || !this.getClass().equals(that.getClass()) ) {
   			return false;
   		}
   		
		StatefulServiceLifecycleEvent thatEvent = (StatefulServiceLifecycleEvent)that;

		if (this._type != thatEvent.getType())
		{
			return false;
		}

		Object thatService = thatEvent.getService();

		// Null-safe: two events of the same type with null services are equal.
		if ((this._service != null) ? !this._service.equals(thatService) : (thatService != null))
		{
			return false;
		}

		return true;
   	}

   	/**
   	 * can't be used reliably since service could change during the course of it's lifetime but can be used in collections
   	 */
   	@Override
   	public int hashCode()
   	{
   		// Uses the same fields as equals, so equal events hash alike; changing them after
   		// insertion into a hashed collection makes the event unfindable.
   		int hc = this.getClass().hashCode();
		hc ^= _type;

		if (_service != null)
		{
			hc *= 19;
			hc ^= _service.hashCode();
		}

		return hc;
   	}
    
    @Override
    public String toString()
    {
    	StringBuilder buf = new StringBuilder();
    	buf.append(getClass().getSimpleName()).append('(');
    	buf.append(typeToName(_type));
    	if (_service != null)
    	{
    		buf.append(',').append(_service.toString());
    	}
    	buf.append(')');
    	
    	return buf.toString();
    }

    private static String typeToName(int type)
	{
		switch (type)
		{
			case TYPE_STORED:
				return "TYPE_STORED";
			case TYPE_DESTROYED:
				return "TYPE_DESTROYED";
			default:
				// Any int other than the two constants can be set and is shown this way.
				return "TYPE_UNKNOWN";
		}
	}
}
