/*
 * Renders exactly as RadesSpiritoRenderer does; the constructor only forwards the context to it.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class RadesElfReincarnationRenderer extends RadesSpiritoRenderer {

	public RadesElfReincarnationRenderer(EntityRendererProvider.Context context) {
		super(context);
	}
}
