/*
 * Tests the launcher end to end by starting it in a child JVM and checking its exit code, output
 * and leftover files. Each test first writes JARs of the Program classes into a temporary folder,
 * usually as the installed SyvoNor.jar under a fake home. run() then starts com.syvonor.Launcher
 * with user.home and java.io.tmpdir pointed into that folder, and stores the exit code, stdout and
 * stderr in fields. The assertions read those fields after each run. The loader field decides
 * whether the child JVM uses LauncherClassLoader as its system class loader.
 */
package com.syvonor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the launcher as its users do, in a child JVM with its own home and
 * temporary folder, and checks what it runs, prints and leaves behind.
 */
public class LauncherTest {

	/**
	 * Each test gets a fresh root that holds home, tmp, the JARs and the captured output files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Whether the child JVM gets the LauncherClassLoader */
	boolean loader = true;

	/** Exit code, stdout and stderr of the last run */
	int exit;
	/**
	 * Each holds a whole file, read only after the child has exited.
	 */
	String out, err;

	/** Run the launcher; words starting with "-D" are JVM options, the others its arguments */
	void run(String... words) throws Exception {
		// tmp is the child's java.io.tmpdir; the log test lists it to find the launcher's log
		// files.
		File tmp = new File(folder.getRoot(), "tmp");
		tmp.mkdirs();
		// The child uses the java binary of the running JVM, with only the directory or JAR that
		// Launcher was loaded from as its class path.
		List<String> cmd = new ArrayList<>(List.of(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + new File(folder.getRoot(), "home"), "-Djava.io.tmpdir=" + tmp,
				"-cp", Paths.get(Launcher.class.getProtectionDomain().getCodeSource()
						.getLocation().toURI()).toString()));
		if (loader) {
			cmd.add("-Djava.system.class.loader=com.syvonor.LauncherClassLoader");
		}
		List<String> args = new ArrayList<>();
		// For example, run("-Dos.name=Linux", "a", "-foreground", "b") puts -Dos.name=Linux among
		// the JVM options and passes a -foreground b to the launcher, keeping their order.
		for (String w : words) {
			(w.startsWith("-D") ? cmd : args).add(w);
		}
		// JVM options must come before the main class name, and everything after it becomes
		// program arguments.
		cmd.add("com.syvonor.Launcher");
		cmd.addAll(args);
		File o = folder.newFile(), e = folder.newFile();
		// Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
		// full pipe; waitFor blocks until it exits.
		exit = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
		out = Files.readString(o.toPath());
		err = Files.readString(e.toPath());
	}

	/** Write a JAR of the Program classes with the given Main-Class */
	File jar(String path, String mainClass) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// A null mainClass writes a manifest without Main-Class, which one error case needs.
		if (mainClass != null) {
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
		}
		// The filter takes Program.class and its nested classes such as Program$Updated, and
		// stores each under com/syvonor/.
		File classes = new File(Program.class.getResource("Program.class").toURI()).getParentFile();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (File c : classes.listFiles((d, n) -> n.startsWith("Program"))) {
				jar.putNextEntry(new JarEntry("com/syvonor/" + c.getName()));
				jar.write(Files.readAllBytes(c.toPath()));
			}
		}
		return file;
	}

	/** Install a JAR as ~/.syvonor/base/SyvoNor.jar */
	File target(String mainClass) throws Exception {
		return jar("home/.syvonor/base/SyvoNor.jar", mainClass);
	}

	@Test
	public void startsTheProgramOnEachPlatform() throws Exception {
		target("com.syvonor.Program");
		for (String os : new String[] { "Linux", "Windows 11", "Mac OS X" }) {
			run("-Dos.name=" + os, "a", "-foreground", "b");
			assertEquals(err, 0, exit);
			assertTrue(out, out.contains("Program a -foreground b via com.syvonor.LauncherClassLoader"));
		}
		// An unknown os.name should make the launcher exit with code 1.
		run("-Dos.name=Plan9", "-foreground");
		assertEquals(1, exit);
		assertTrue(err, err.contains("Platform not supported"));
	}

	@Test
	public void appliesAPendingUpdate() throws Exception {
		File target = target("com.syvonor.Program");
		// update.jar sits beside SyvoNor.jar; the launcher should consume it, keep the target and
		// run the Updated main.
		File update = jar("home/.syvonor/base/update.jar", "com.syvonor.Program$Updated");
		run("-foreground");
		assertEquals(err, 0, exit);
		assertTrue(err, err.contains("Applying update " + update));
		assertEquals("Updated\n", out);
		assertFalse(update.exists());
		assertTrue(target.exists());
	}

	@Test
	public void fallsBackToBootstrap() throws Exception {
		File bootstrap = jar("boot.jar", "com.syvonor.Program");
		// No target is installed, so only the bootstrap property lets the launcher start; the
		// second run omits it and should fail.
		run("-Dbootstrap=" + bootstrap, "-foreground");
		assertTrue(err, err.contains("Launching from bootstrap: " + bootstrap));
		assertTrue(out, out.startsWith("Program -foreground"));
		run("-foreground");
		assertEquals(1, exit);
		assertTrue(err, err.contains("Even bootstrap does not exist!"));
	}

	@Test
	public void redirectsLogsUnlessInTheForeground() throws Exception {
		target("com.syvonor.Program");
		// Without -foreground or launcher.out, stdout stays empty and output goes to
		// syvonor_<user>_..._out.txt in tmp, with a matching _err.txt.
		run("x");
		assertEquals("", out);
		File[] logs = new File(folder.getRoot(), "tmp").listFiles((d, n) -> n.startsWith(
				"syvonor_" + System.getProperty("user.name") + "_") && n.endsWith("_out.txt"));
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).startsWith("Program x"));
		File log = new File(logs[0].getPath().replace("_out.txt", "_err.txt"));
		assertTrue(Files.readString(log.toPath()).contains("Launching program from JAR"));

		File o = new File(folder.getRoot(), "o.txt"), e = new File(folder.getRoot(), "e.txt");
		run("-Dlauncher.out=" + o, "-Dlauncher.err=" + e, "y");
		assertTrue(Files.readString(o.toPath()).startsWith("Program y"));
		assertTrue(Files.readString(e.toPath()).contains("Launching program from JAR"));

		// An empty launcher.out keeps output on the console.
		run("-Dlauncher.out=", "z");
		assertTrue(out, out.startsWith("Program z"));
		run("-foreground");
		assertTrue(out, out.startsWith("Program -foreground"));
	}

	@Test
	public void logsEachErrorAndExits() throws Exception {
		String[][] cases = {
				{ "com.syvonor.Program", "Error: SystemClassLoader isn't a LauncherClassLoader" },
				{ null, "Specified jar file does not contain a 'Main-Class' manifest attribute" },
				{ "com.syvonor.Missing", "Class not found: com.syvonor.Missing" },
				{ "com.syvonor.Program$NotStatic", "No 'main' method: com.syvonor.Program$NotStatic" },
				{ "com.syvonor.Program$Fails", "InvocationTargetException: " } };
		for (String[] c : cases) {
			// Only the first case runs without LauncherClassLoader; all later ones have it.
			loader = c != cases[0];
			target(c[0]);
			run("-foreground");
			assertEquals(err, 1, exit);
			// (?s) lets . span lines, so the message may follow earlier lines, e.g. "[x] Class not
			// found: com.syvonor.Missing".
			assertTrue(err, err.matches("(?s)(.*\n)?\\[[^\\]]+\\] " + Pattern.quote(c[1]) + ".*"));
		}
		// err still comes from the last case, Fails, so its cause line is checked here.
		assertTrue(err, err.contains("] Cause: java.lang.IllegalStateException: broken"));
		// The target is rewritten as plain text, so opening it as a JAR fails.
		Files.writeString(target(null).toPath(), "not a JAR");
		run("-foreground");
		assertEquals(1, exit);
		assertTrue(err, err.contains("I/O error while loading JAR file"));
	}
}
