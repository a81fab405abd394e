// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxDelta) {
        float diff = net.minecraft.util.Mth.wrapDegrees(to - from);
        diff = net.minecraft.util.Mth.clamp(diff, -maxDelta, maxDelta);
        return from + diff;
    }
}
