package com.ralnoro.svcs.cluster.balance;

import java.util.Random;

/**
 * Chooses one of the published service URLs of a key at random.
 */
public class RandomPolicy extends CacheBasedPolicy {

   private final Random random = new Random();

   public Object choose(Object info) {
      Object[] urls = getList(info).toArray();
      if (urls.length == 0) {
         throw new ZeroResultsException("No service URLs are published for " + info);
      }
      return urls[random.nextInt(urls.length)];
   }
}
