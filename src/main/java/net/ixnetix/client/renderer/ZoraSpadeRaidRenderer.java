/*
 * Draws the Spade Raid Zora through ZoraIdealeRenderer, with the same model, texture and raised
 * name tag, binding only the entity type.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.ZoraSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class ZoraSpadeRaidRenderer extends ZoraIdealeRenderer<ZoraSpadeRaidEntity> {
    public ZoraSpadeRaidRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
