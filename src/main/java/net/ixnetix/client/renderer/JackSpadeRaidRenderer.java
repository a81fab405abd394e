/*
 * Renders the Spade raid Jack exactly as JackTheRipperRenderer does, with no changes.
 */
package net.ixnetix.client.renderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class JackSpadeRaidRenderer extends JackTheRipperRenderer {
	public JackSpadeRaidRenderer(EntityRendererProvider.Context context) { super(context); }
}
