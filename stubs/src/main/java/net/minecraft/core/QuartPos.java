// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.core;

public final class QuartPos {
    public static final int BITS = 2;
    public static final int SIZE = 4;

    private QuartPos() {}

    public static int fromBlock(int block) { return block >> BITS; }
    public static int toBlock(int quart) { return quart << BITS; }
}
