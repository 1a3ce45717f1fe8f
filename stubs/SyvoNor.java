/**
 * Stand-in for SyvoNor.jar, the program that the launcher starts, which is
 * not part of this repository. It prints the arguments it received and the
 * system properties that the launcher publishes for it.
 */
public class SyvoNor {

	/** Entry point, called by the launcher */
	public static void main(String[] args) {
		System.out.println("SyvoNor stand-in started by "
				+ SyvoNor.class.getClassLoader().getClass().getName());
		System.out.println("arguments: " + String.join(" ", args));
		for (String key : new String[] { "update.jar", "launcher.out",
				"launcher.err", "launcher.runtimeid", "launcher.log.prefix" }) {
			System.out.println(key + "=" + System.getProperty(key));
		}
	}
}
