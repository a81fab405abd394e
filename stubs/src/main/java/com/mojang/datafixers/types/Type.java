// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package com.mojang.datafixers.types;

/** A data-fixer type; the stand-in keeps none (block entity types are built with null here, as in the mod). */
public abstract class Type<A> {
}
