/*
 * Implements the message interface by loading a resource bundle for the current locale and
 * formatting its entries with MessageFormat. setLocale must run before any message method, because
 * the bundle starts out null.
 */
package com.melrotra.dmx.connector.i18n;

import com.melrotra.util.i18n.runtime.LocaleAware;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.ObjectUtils;

public final class GenericMessagesImpl implements GenericMessages, LocaleAware {

  private ResourceBundle delegate = null;
  private Locale locale = null;

  @Override
  public void setLocale(Locale locale) {
    // Reloads the bundle only on first use or when the locale changes; ObjectUtils.equals counts
    // two nulls as equal.
    if (delegate == null || !ObjectUtils.equals(this.locale, locale)) {
      this.delegate = ResourceBundle.getBundle(
          "com/melrotra/dmx/connector/i18n/GenericMessages", locale);
      this.locale = locale;
    }
  }

  private String getMessage(String code, Object... params) {
    return MessageFormat.format(delegate.getString(code), params);
  }

  /** {@inheritDoc} */
  @Override
  public String apiError(String errorMessage) {
    return getMessage("generic.api.error", errorMessage);
  }


}
