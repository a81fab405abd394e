// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.ResourceLocation;

public class SinglePoolElement extends StructurePoolElement {
    private final ResourceLocation template;

    protected SinglePoolElement(ResourceLocation template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
    }

    public ResourceLocation getTemplateLocation() { return template; }

    @Override
    public String toString() { return "Single[" + template + "]"; }
}
