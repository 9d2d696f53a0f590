/*
 * Finds the class loader that loaded this class. It then looks for
 * appendToClassPathForInstrumentation(String) on the loader's class and its superclasses, makes it
 * accessible and calls it with the jar's absolute path. addFile is synchronized, so concurrent
 * additions run one at a time.
 */
package com.melrotra.dmx.generic.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds driver jars to the application class path at run time, so that Class.forName and
 * DriverManager, called from the connector's classes, find the drivers in them. The JVM must be
 * started with --add-opens java.base/jdk.internal.loader=ALL-UNNAMED.
 */
public class DynamicClassLoader {

	private static final Logger logger = LogManager.getLogger(DynamicClassLoader.class);

	private DynamicClassLoader() {
	}

	public static synchronized void addFile(String path) throws Exception {
		File file = new File(path);
		// Directories and missing paths are both rejected before any reflection.
		if (!file.isFile()) {
			throw new FileNotFoundException(path);
		}
		ClassLoader appLoader = DynamicClassLoader.class.getClassLoader();
		Method append = findAppendMethod(appLoader.getClass());
		// Throws InaccessibleObjectException unless the JVM opens the package as described above.
		append.setAccessible(true);
		append.invoke(appLoader, file.getAbsolutePath());
		logger.debug("Added " + file.getAbsolutePath() + " to the class path");
	}

	private static Method findAppendMethod(Class<?> loaderClass) throws NoSuchMethodException {
		// Starts at the concrete loader class and walks up, since the method may be declared on a
		// superclass.
		for (Class<?> c = loaderClass; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(loaderClass.getName() + ".appendToClassPathForInstrumentation");
	}
}
