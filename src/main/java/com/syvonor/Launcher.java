package com.syvonor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.jar.Attributes;

/**
 * Mother class for Windows, Linux and MacOS launchers. Applies the update if
 * present, then launches the program in the location for the current user.
 */
public abstract class Launcher {

	/** Command line arguments */
	public static String[] arguments;

	public abstract File targetJAR();

	public abstract File updateJAR();

	public abstract File bootstrapJAR();

	/** Entry point */
	public static void main(String[] args) throws MalformedURLException,
			FileNotFoundException {

		// Must be set before setSystemLogs, because isForeground loops over these arguments.
		arguments = args;
		setSystemLogs();
		Launcher launcher = null;
		String os = System.getProperty("os.name").toLowerCase();
		if (0 <= os.indexOf("windows")) {
			launcher = new WindowsLauncher();
		} else if (0 <= os.indexOf("mac")) {
			launcher = new MacLauncher();
		} else if (0 <= os.indexOf("linux")) {
			launcher = new LinuxLauncher();
		} else {
			throw new UnsupportedOperationException("Platform not supported");
		}
		launcher.launch(args);
	}

	/**
	 * Standard system logs, redirected to files unless running in the
	 * foreground. Paths can be set by command-line options "-Dlauncher.out"
	 * "-Dlauncher.err" (empty disables). Default file name
	 * tmp/syvonor_(UserName)_STARTTIME_(out/err).txt
	 */
	public static void setSystemLogs() throws FileNotFoundException {
		// Published before defaultLog builds file names from the same prefix.
		System.setProperty("launcher.log.prefix", prefix());
		String out = System.getProperty("launcher.out", defaultLog("out"));
		// A blank path keeps console output, and so does a foreground run.
		if (out.trim().length() > 0 && !isForeground()) {
			System.setProperty("launcher.out", out);
			System.setOut(ps(out));
		}
		String err = System.getProperty("launcher.err", defaultLog("err"));
		if (err.trim().length() > 0 && !isForeground()) {
			System.setProperty("launcher.err", err);
			System.setErr(ps(err));
		}
	}

	/**
	 * Apply a pending update, then launch the target JAR, or the bootstrap JAR
	 * if the target does not exist.
	 */
	public void launch(String[] args) throws MalformedURLException {
		System.setProperty("update.jar", updateJAR().getAbsolutePath());
		// If update is available, replace the old targetJAR by the new updateJAR...
		if (updateJAR().exists()) {
			log("Applying update " + updateJAR() + " to " + targetJAR());
			// Up to 10 tries with a wait of 2000*k ms after each failure (0, 2 s, 4 s, … 18 s),
			// about 90 s in all.
			for (int k = 0; k < 10; k++) {
				// The delete result is ignored; if the old JAR stays, the rename fails and the
				// loop retries.
				targetJAR().delete(); // it may not be deleted if in use !!
				if (updateJAR().renameTo(targetJAR())) {
					break;
				} else {
					log("Cannot apply update!");
					try {
						Thread.sleep(2000 * k);
					} catch (InterruptedException e) {
					}
				}
			}
		}
		// If every retry failed, the old target is launched and the update file remains for the
		// next start.
		File target = targetJAR();
		if (!target.exists()) {
			target = bootstrapJAR();
			log("Launching from bootstrap: " + target);
			if (!target.exists()) {
				log("Even bootstrap does not exist!");
				System.exit(1);
			}
		}
		runJAR(target, args);
	}

	/**
	 * Launch the given JAR file; on error, print it to log and exit program.
	 * 
	 * @param file
	 *            JAR file to launch
	 * @param args
	 *            Command line arguments
	 */
	public static void runJAR(File file, String[] args)
			throws MalformedURLException {
		URL url = file.toURI().toURL();
		// You can change the system class loader by command line. Remember to
		// set the corresponding -Djava.system.class.loader=...
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		// addURL is only reachable on LauncherClassLoader, so any other system loader ends the
		// program here.
		if (!(sys instanceof LauncherClassLoader)) {
			log("Error: SystemClassLoader isn't a LauncherClassLoader. Did you -Djava.system.class.loader=...LauncherClassLoader?");
			System.exit(1);
		} else {
			((LauncherClassLoader) sys).addURL(url);
		}
		String name = null; // Main-Class attribute
		try {
			name = getMainClassName(url);
		} catch (IOException e) {
			log("I/O error while loading JAR file: " + e.getMessage());
			System.exit(1);
		}
		if (name == null) {
			log("Specified jar file does not contain a 'Main-Class' manifest attribute");
			System.exit(1);
		}
		try {
			log("Launching program from JAR: " + file);
			invokeClass(sys, name, args);
		} catch (ClassNotFoundException e) {
			log("Class not found: " + name);
			System.exit(1);
		} catch (NoSuchMethodException e) {
			log("No 'main' method: " + name);
			System.exit(1);
		} catch (InvocationTargetException e) {
			log("InvocationTargetException: " + e.toString());
			log("Cause: " + e.getCause().toString());
			System.exit(1);
		}
	}

	/**
	 * Return a file from a variable amount of parents.
	 */
	public static File getFile(String name, String... parents) {
		String path = "";
		for (String s : parents) {
			path += s + File.separator;
		}
		return new File(path, name);
	}

	/**
	 * Print the given object to stderr with a date-time prefix
	 */
	public static void log(Object o) {
		String now = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT).format(new Date());
		System.err.println("[" + now + "] " + o);
	}

	/**
	 * Return PrintStream for the given path...
	 */
	private static PrintStream ps(String path) throws FileNotFoundException {
		return new PrintStream(new FileOutputStream(path));
	}

	/**
	 * Invoke main using the given class loader.
	 */
	public static void invokeClass(ClassLoader loader, String name,
			String[] args) throws ClassNotFoundException,
			NoSuchMethodException, InvocationTargetException {
		Class<?> c = loader.loadClass(name);
		// getMethod finds only public methods taking a single String[]; the check below also
		// rejects non-static or non-void ones.
		Method m = c.getMethod("main", new Class[] { args.getClass() });
		m.setAccessible(true);
		int mods = m.getModifiers();
		if (m.getReturnType() != void.class || !Modifier.isStatic(mods)
				|| !Modifier.isPublic(mods)) {
			throw new NoSuchMethodException("main");
		}
		try {
			m.invoke(null, new Object[] { args });
		} catch (IllegalAccessException e) {
		} // Can't happen
	}

	/**
	 * Get main attribute
	 */
	public static String getMainClassName(URL url) throws IOException {
		// Builds a URL like "jar:file:/path/app.jar!/" so the connection reads that JAR's
		// manifest.
		URL u = new URL("jar", "", url + "!/");
		JarURLConnection uc = (JarURLConnection) u.openConnection();
		Attributes attr = uc.getMainAttributes();
		// A missing manifest or Main-Class yields null, which runJAR reports and exits on.
		return attr != null ? attr.getValue(Attributes.Name.MAIN_CLASS) : null;
	}

	/**
	 * The default path for the given log. Uses TEMP instead of HOME.
	 */
	public static String defaultLog(String type) {
		// Get the virtual machine start-up time 
		String runtimeID = Long
				.toHexString(ManagementFactory.getRuntimeMXBean()
						.getStartTime());
		// Recorded as a side effect; the JVM start time is the same for both calls, so out and err
		// logs share one ID.
		System.setProperty("launcher.runtimeid", runtimeID);
		File file = new File(System.getProperty("java.io.tmpdir"), prefix()
				+ runtimeID + "_" + type + ".txt");
		return file.getAbsolutePath();
	}

	/**
	 * The launcher files prefix for the current user.
	 */
	public static String prefix() {
		// Gives names like "syvonor_<user.name>_" followed by the runtime ID and type.
		return "syvonor_" + System.getProperty("user.name") + "_";
	}

	/**
	 * Whether "-foreground" appears in the command line arguments
	 */
	public static boolean isForeground() {
		String x = "";
		for (String s : arguments) {
			x += s + " ";
		}
		// Matches any argument containing "-foreground", even as part of a longer word.
		return x.contains("-foreground");
	}
}
