// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.advancements;

/** One condition of an advancement, by its trigger's id; the stand-in grants criteria by name only. */
public record Criterion<T>(String trigger, T instance) {
}
