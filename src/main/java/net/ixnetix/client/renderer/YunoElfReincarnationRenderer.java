/*
 * Draws the Elf Reincarnation Yuno with the shared Yuno model, texture and equipment layer from
 * YunoGrinberryallRenderer, binding only its entity type.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.YunoElfReincarnationEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class YunoElfReincarnationRenderer extends YunoGrinberryallRenderer<YunoElfReincarnationEntity> {
    public YunoElfReincarnationRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
