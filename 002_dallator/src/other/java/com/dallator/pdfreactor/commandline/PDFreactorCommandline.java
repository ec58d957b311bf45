package com.dallator.pdfreactor.commandline;

public class PDFreactorCommandline {

	/**
	 * Exit status is 1 when run reports failure and 0 otherwise.
	 */
	public static void main(final String[] args) {
		// Run AWT in headless mode
		System.setProperty("java.awt.headless", "true");

		CommandLineApp cla = new CommandLineApp();
		if (!cla.run(args)) {
			System.exit(1);
		}
		// Exits explicitly, so lingering non-daemon threads cannot keep the JVM alive.
		System.exit(0);
	}

}
