// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

/** An element of a template pool. */
public abstract class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }

    public StructureTemplatePool.Projection getProjection() { return projection; }

    /** An element that places one template, given the projection. */
    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String template) {
        return projection -> new SinglePoolElement(ResourceLocation.parse(template), projection);
    }
}
