/*
 * Class loader that delegates to its parent as usual. Only when the parent fails does it ask each
 * added loader, in the order they were added, and the first loader that finds the class or
 * resource wins.
 */
package de.pridanex.core.db;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds classes and resources in the parent loader first, then in the added (plugin) loaders.
 */
public class MyClassLoader extends ClassLoader {

	/**
	 * Copy-on-write, so loaders can be added while another thread iterates over them in findClass
	 * or findResource.
	 */
	private final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<>();

	public MyClassLoader(ClassLoader parent) {

		super(parent);
	}

	public void addClassLoader(ClassLoader classLoader) {

		classLoaders.add(classLoader);
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {

		// Reached only after the parent failed; a loader that throws ClassNotFoundException passes
		// the name on to the next.
		for (ClassLoader cl : classLoaders) {
			try {
				return cl.loadClass(name);
			} catch (ClassNotFoundException e) {
				// nächster Loader
			}
		}
		throw new ClassNotFoundException(name);
	}

	@Override
	protected URL findResource(String name) {

		for (ClassLoader cl : classLoaders) {
			URL url = cl.getResource(name);
			if (url != null) {
				return url;
			}
		}
		return null;
	}
}
