/*
 * Reuses MereoleonaRenderer unchanged, so this entity gets the same model, texture and both
 * layers.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class MereoleonaSpadeRaidRenderer extends MereoleonaRenderer {
	public MereoleonaSpadeRaidRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
