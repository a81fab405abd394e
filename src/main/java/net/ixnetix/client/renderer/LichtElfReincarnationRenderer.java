/*
 * Reuses the Licht renderer unchanged, so this entity gets the same model, texture and held-item
 * layer.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class LichtElfReincarnationRenderer extends LichtRenderer {
	public LichtElfReincarnationRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
