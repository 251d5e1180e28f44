/*
 * Stand-in for the Ralnoro framework's service annotations, which cannot be had:
 * the object type the content of a bean is aliased to, for the named services.
 */
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ContentAlias {
    String objectType();

    Class<?>[] supportServices();
}
