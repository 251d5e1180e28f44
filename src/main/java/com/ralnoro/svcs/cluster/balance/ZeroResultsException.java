package com.ralnoro.svcs.cluster.balance;

/**
 * Unchecked, since it extends IllegalStateException, so a caller catching IllegalStateException
 * also catches this.
 */
public class ZeroResultsException extends IllegalStateException {

   /**
    * Fixed so serialized instances stay compatible while the fields are unchanged.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Constructs a <code>ZeroResultsException</code> with no detail message.
    */
   public ZeroResultsException() {
      super();
   }

   /**
    * Constructs a <code>ZeroResultsException</code> with the
    * specified detail message and cause.
    *
    * @param detail The detail message.
    * @param cause The cause.
    */
   public ZeroResultsException(String detail, Throwable cause) {
      super(detail, cause);
   }

   /**
    * Constructs a <code>ZeroResultsException</code> with the specified
    * detail message and no cause.
    *
    * @param detail
    *         The detail message
    */
   public ZeroResultsException(String detail) {
      super(detail);
   }

   /**
    * Constructs a <code>ZeroResultsException</code> with the specified
    * cause.
    *
    * @param cause
    *         The cause.
    */
   public ZeroResultsException(Throwable cause) {
      super(cause);
   }
}
