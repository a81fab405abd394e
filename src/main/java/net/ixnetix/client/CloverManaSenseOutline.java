/*
 * Supplies an outline buffer source for spell mana-sense targets, tinted by magic type and faded
 * by the target's visibility; for any other entity, or one nearly faded out, it returns null.
 */
package net.ixnetix.client;

import net.ixnetix.magic.CloverMagicData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class CloverManaSenseOutline {
    private CloverManaSenseOutline() {
    }

    /**
     * The returned source ignores the render type it is asked for and always hands out the
     * mana-sense outline type, textured or plain as requested.
     */
    public static MultiBufferSource buffers(Entity entity, boolean textured) {
        CloverManaSenseClientState.SensedMana sensed = CloverManaSenseClientState.sensed(entity.getId());
        if (sensed == null || !sensed.spell()) {
            return null;
        }
        float visibility = CloverManaSenseClientState.visibility(entity.getId());
        if (visibility <= 0.001F) {
            return null;
        }

        Minecraft minecraft = Minecraft.getInstance();
        OutlineBufferSource outline = minecraft.renderBuffers().outlineBufferSource();
        Integer color = CloverMagicData.magicGlowColor(sensed.magicType()).getColor();
        int rgb = color == null ? 0xFFFFFF : color;
        // Uses the same smoothstep fade as the aura: visibility 0.5 gives outline alpha
        // floor(127.5) = 127.
        float fade = visibility * visibility * (3.0F - 2.0F * visibility);
        outline.setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, Mth.floor(255.0F * fade));
        return ignored -> outline.getBuffer(
            textured
                ? CloverRenderTypes.manaSenseTexturedOutline()
                : CloverRenderTypes.manaSenseColorOutline()
        );
    }

    public static void requestOutlineEffect() {
        Minecraft.getInstance().levelRenderer.requestOutlineEffect();
    }
}
