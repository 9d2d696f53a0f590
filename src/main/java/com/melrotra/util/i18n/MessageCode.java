package com.melrotra.util.i18n;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the message code of the annotated message bundle method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageCode
{
    /**
     * @return The code that identifies the message for the annotated method.
     */
    String value();
}
