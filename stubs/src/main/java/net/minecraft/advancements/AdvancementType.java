// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK("task"), CHALLENGE("challenge"), GOAL("goal");

    private final String name;

    AdvancementType(String name) { this.name = name; }

    public String getSerializedName() { return name; }
}
