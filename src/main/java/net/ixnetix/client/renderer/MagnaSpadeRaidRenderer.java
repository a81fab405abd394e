/*
 * Reuses MagnaSwingRenderer unchanged, so this entity gets the same magna model, texture and extra
 * layers.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class MagnaSpadeRaidRenderer extends MagnaSwingRenderer {
    public MagnaSpadeRaidRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
