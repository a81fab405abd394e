/*
 * Draws the Final Arc Yuno through YunoSpadeRaidRenderer, which adds nothing of its own to
 * YunoGrinberryallRenderer's model, texture and layer.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.YunoFinalArcEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class YunoFinalArcRenderer extends YunoSpadeRaidRenderer<YunoFinalArcEntity> {
    public YunoFinalArcRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
