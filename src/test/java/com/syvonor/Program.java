package com.syvonor;

/**
 * The program that the tests pack into the JARs the launcher starts; it is
 * not on the launcher's class path.
 */
public class Program {

	public static void main(String[] args) {
		System.out.println("Program " + String.join(" ", args) + " via "
				+ Program.class.getClassLoader().getClass().getName());
	}

	/** A newer version, shipped as update.jar */
	public static class Updated {
		public static void main(String[] args) {
			System.out.println("Updated");
		}
	}

	/** A main that throws */
	public static class Fails {
		public static void main(String[] args) {
			throw new IllegalStateException("broken");
		}
	}

	/** A main that is not static */
	public static class NotStatic {
		public void main(String[] args) {
		}
	}
}
