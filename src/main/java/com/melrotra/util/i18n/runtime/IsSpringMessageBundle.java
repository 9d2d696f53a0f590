package com.melrotra.util.i18n.runtime;

/**
 * A marker interface for Spring message bundle interfaces.
 *
 * @see com.melrotra.util.i18n.SpringMessageBundle
 */
public interface IsSpringMessageBundle
{
}
