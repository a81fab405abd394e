package net.ixnetix.procedures;

public class DemonDestroyerRightclickedProcedure {
	/**
	 * Kept as an entry point; right click does nothing.
	 */
	public static void execute() {
		// No action on right click.
	}
}
