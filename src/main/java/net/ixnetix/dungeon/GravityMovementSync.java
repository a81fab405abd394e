package net.ixnetix.dungeon;

/** Shifts the gravity movement baseline by the given offsets. */
public interface GravityMovementSync {
    /**
     * The ixnetix$ prefix keeps this apart from implementers' own methods.
     */
    void ixnetix$shiftGravityBaseline(double x, double y, double z);
}
