package com.ralnoro.svcs.cluster.balance;

/**
 * Chooses one of the instances known for a key.
 */
public interface LoadBalancePolicyInterface {

   /**
    * @param info The key of the service.
    * @return The chosen instance.
    * @throws ZeroResultsException If no instance is known for the key.
    */
   Object choose(Object info);

   /**
    * Tells the policy that a call to the instance completed.
    */
   void affirm(Object info, Object instance);

   /**
    * Takes the instance out of the choice for the key.
    */
   void remove(Object info, Object instance);
}
