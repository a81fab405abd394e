/*
 * A final class with only a private constructor, so it cannot be instantiated.
 */
package net.ixnetix.network;

public final class CloverGrimoireTowerDrouotHandler {
    private CloverGrimoireTowerDrouotHandler() {}

}
