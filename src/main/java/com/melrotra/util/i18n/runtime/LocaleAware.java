package com.melrotra.util.i18n.runtime;

import java.util.Locale;

/**
 * Indicates that some state within an object is Locale-dependent.
 */
public interface LocaleAware
{
    /**
     * Sets the Locale on the target state.
     *
     * @param locale The Locale to set.
     */
    void setLocale(Locale locale);
}
