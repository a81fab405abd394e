package net.ixnetix.procedures;

public class DemonDwellerRightclickedProcedure {
	/**
	 * Kept as an entry point; right click does nothing.
	 */
	public static void execute() {
		// No action on right click.
	}
}
