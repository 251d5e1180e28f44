/*
 * Stand-in for the Ralnoro framework's service annotations, which cannot be had:
 * a bean whose interfaces are exported and published (all of its interfaces when none are named).
 */
package com.ralnoro.framework.annotation.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Publishable {
    Class<?>[] interfaces() default {};
}
