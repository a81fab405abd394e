// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    /** The point of an entity that looks at a target: its feet or its eyes (see Entity.lookAt). */
    public enum Anchor { FEET, EYES }
}
