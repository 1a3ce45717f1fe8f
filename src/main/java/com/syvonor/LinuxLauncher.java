/*
 * Gives Launcher.launch its JAR paths: SyvoNor.jar and update.jar in user.home/.syvonor/base, and
 * the bootstrap JAR named by -Dbootstrap.
 */
package com.syvonor;

import java.io.File;

public class LinuxLauncher extends Launcher {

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
		// Without -Dbootstrap, the fallback text itself becomes the path that launch checks.
		return new File(System.getProperty("bootstrap", "no -Dbootstrap="));
	}
}
