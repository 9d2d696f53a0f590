/*
 * Loads the class whose name is the interface's binary name plus Impl, through the interface's own
 * class loader, and creates it with its no-argument constructor. It sets the default locale when
 * the object is LocaleAware, then casts it to the interface; a class that does not implement the
 * interface fails at the cast with an unwrapped ClassCastException.
 */
package com.melrotra.util.i18n.runtime;

import java.util.Locale;

/**
 * Gives the implementation of a message bundle interface: the class named as the interface with
 * the suffix Impl, with the default locale set.
 */
public final class I18N {

	private I18N() {
	}

	public static <T> T get(Class<T> bundleInterface) {
		try {
			Object bundle = Class.forName(bundleInterface.getName() + "Impl", true, bundleInterface.getClassLoader())
					.getDeclaredConstructor().newInstance();
			if (bundle instanceof LocaleAware) {
				((LocaleAware) bundle).setLocale(Locale.getDefault());
			}
			return bundleInterface.cast(bundle);
		} catch (ReflectiveOperationException e) {
			// Any reflective failure, such as a missing class or constructor, becomes
			// IllegalArgumentException with the cause kept.
			throw new IllegalArgumentException("No message bundle for " + bundleInterface.getName(), e);
		}
	}
}
