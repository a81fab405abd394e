// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

/** The level renderer: nothing is drawn. */
public class LevelRenderer {
    private final Minecraft minecraft;
    private boolean outlineEffectRequested;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void requestOutlineEffect() { outlineEffectRequested = true; }
    public boolean isOutlineEffectRequested() { return outlineEffectRequested; }

    /** Null: shader transparency is off here, so there is no translucent target. */
    public RenderTarget getTranslucentTarget() {
        return null;
    }

    /** Full light: there is no light engine. */
    public static int getLightColor(BlockGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {}
}
