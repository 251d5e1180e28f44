/*
 * Stand-in for the Ralnoro framework's service annotations, which cannot be had:
 * a parameter, or a method or field of a parameter, that holds a drop box key.
 */
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
public @interface DropBoxKey {
}
