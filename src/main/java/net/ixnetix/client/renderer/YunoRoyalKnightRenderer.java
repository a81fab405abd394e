/*
 * Draws the Royal Knight Yuno with the shared Yuno model, texture and equipment layer from
 * YunoGrinberryallRenderer, binding only the entity type.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.YunoRoyalKnightEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class YunoRoyalKnightRenderer extends YunoGrinberryallRenderer<YunoRoyalKnightEntity> {
    public YunoRoyalKnightRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
