// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override public byte getId() { return TAG_END; }
    @Override public EndTag copy() { return this; }
    @Override public void write(DataOutput output) {}
    @Override public int sizeInBytes() { return 8; }
    @Override public String getAsString() { return "END"; }
    @Override public String toString() { return "END"; }
}
