/*
 * Resolves the same user.home/.syvonor/base JAR paths as LinuxLauncher; Launcher.main picks it
 * when os.name contains "windows".
 */
package com.syvonor;

import java.io.File;

public class WindowsLauncher extends Launcher {

	@Override
	public File targetJAR() {
		return getFile("SyvoNor.jar", System.getProperty("user.home"),
				".syvonor", "base");
	}

	@Override
	public File updateJAR() {
		return getFile("update.jar", System.getProperty("user.home"),
				".syvonor", "base");
	}

	@Override
	public File bootstrapJAR() {
		// When -Dbootstrap is unset, the fallback text becomes the path.
		return new File(System.getProperty("bootstrap", "no -Dbootstrap="));
	}

}
