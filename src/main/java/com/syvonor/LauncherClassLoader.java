package com.syvonor;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader that lets the launcher add the program's JAR at run
 * time. Installed by the JVM with
 * -Djava.system.class.loader=com.syvonor.LauncherClassLoader
 */
public class LauncherClassLoader extends URLClassLoader {

	/** Called by the JVM with the default system class loader as parent */
	public LauncherClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/** Make the classes of the given JAR loadable */
	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
