/*
 * Stand-in for the Ralnoro framework's service annotations, which cannot be had:
 * a method that deletes the stateful object it is called on.
 */
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface DeletesStateful {
}
