package net.ixnetix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** What the player is shown while an action runs: the console prints it, so it is read back from the standard output. */
public final class Printed {
	private Printed() {
	}

	public static String by(Runnable action) {
		PrintStream original = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		return shown.toString(StandardCharsets.UTF_8);
	}
}
