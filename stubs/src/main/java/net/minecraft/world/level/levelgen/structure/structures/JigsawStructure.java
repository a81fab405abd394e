// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

/** A structure built from a template pool ("type": "minecraft:jigsaw" in a data pack); it generates nowhere here, as no terrain is generated. */
public class JigsawStructure extends Structure {
    public JigsawStructure(ResourceLocation startPool) {
    }
}
