// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core;

public enum Direction {
    DOWN, EAST, NORTH, SOUTH, UP, WEST;
    public enum Axis {
        X, XP, Y, YP, Z, ZP;
    }
    public enum AxisDirection {
        ;
    }
    public enum Plane {
        ;
    }
}
