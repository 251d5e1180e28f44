/*
 * Stand-in for the Ralnoro utility library, which cannot be had: thrown when text
 * cannot be encoded or decoded.
 */
package com.ralnoro.util;

public class SasPasswordEncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public SasPasswordEncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
