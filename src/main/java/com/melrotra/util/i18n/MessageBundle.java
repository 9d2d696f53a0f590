package com.melrotra.util.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface that defines the contents of a message bundle.
 * <p>
 * Each method defined in the decorated interface is expected to be decorated
 * with a {@link MessageCode} annotation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageBundle
{
    /**
     * The base name of the message bundle.
     *
     * @return The base name of the message bundle; empty by default.
     */
    String basename() default "";
}
