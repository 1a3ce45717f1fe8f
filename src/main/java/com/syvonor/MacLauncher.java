/*
 * Reuses LinuxLauncher's paths unchanged; Launcher.main picks it when os.name contains "mac".
 */
package com.syvonor;

public class MacLauncher extends LinuxLauncher {
}
