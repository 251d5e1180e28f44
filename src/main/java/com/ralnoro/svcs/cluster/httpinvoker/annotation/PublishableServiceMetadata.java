/*
 * Holds a bean's name and class and works out which interfaces to publish. It walks the class, its
 * interfaces and its superclasses recursively, and uses a seen set so that a type reached by two
 * paths is visited only once. Each visited type that carries Publishable adds interfaces to the
 * result.
 */
package com.ralnoro.svcs.cluster.httpinvoker.annotation;

import com.ralnoro.framework.annotation.services.Publishable;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * Holds info about classes annotated with {@link Publishable}
 *
 */
class PublishableServiceMetadata {
    Class<?> beanType;

    String beanName;

    public PublishableServiceMetadata(String beanName, Class<?> beanType) {
        this.beanName = beanName;
        this.beanType = beanType;
    }

    public boolean hasAnnotation(Class<? extends Annotation> annotation) {
        return AnnotationUtils.findAnnotation(beanType, annotation) != null;
    }

    private static void getPublishedInterfaces(Class<?> targetType, Set<Class<?>> matches, Set<Class<?>> seen) {
        if (seen.contains(targetType)) return;

        seen.add(targetType);

        Class<?>[] targetInterfaces = targetType.getInterfaces();

        // Only the annotation on the visited type itself is read at each step; the walk upward
        // covers the supertypes.
        Publishable ap = targetType.getAnnotation(Publishable.class);
        if (ap != null) {
            Class<?>[] annotationInterfaces = ap.interfaces();
            // Interfaces listed explicitly on the annotation take precedence over the type's own
            // interfaces.
            if ((annotationInterfaces != null) && (annotationInterfaces.length > 0)) {
                matches.addAll(Arrays.asList(annotationInterfaces));
            }
            else {
                if (targetType.isInterface()) {
                    matches.add(targetType);
                }
                else {
                    // An annotated class with no listed interfaces publishes its direct
                    // interfaces. For example, class A implements X, Y gives {X, Y}, and an
                    // interface extended by X is added only if it is annotated itself.
                    matches.addAll(Arrays.asList(targetInterfaces));
                }
            }
        }

        for (Class<?> targetInterface : targetInterfaces) {
            getPublishedInterfaces(targetInterface, matches, seen);
        }

        Class<?> superClass = targetType.getSuperclass();
        if (superClass != null) {
            getPublishedInterfaces(superClass, matches, seen);
        }
    }

    public Class<?>[] getPublishedInterfaces() {
        Set<Class<?>> matches = new HashSet<Class<?>>();
        getPublishedInterfaces(beanType, matches, new HashSet<Class<?>>());
        // The result comes from a HashSet, so the order of the array is unspecified.
        return matches.toArray(new Class<?>[matches.size()]);
    }
}
