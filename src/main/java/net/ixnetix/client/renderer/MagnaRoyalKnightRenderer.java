/*
 * Reuses MagnaSwingRenderer unchanged, so this entity gets the same magna model, texture and
 * layers.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class MagnaRoyalKnightRenderer extends MagnaSwingRenderer {
	public MagnaRoyalKnightRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
