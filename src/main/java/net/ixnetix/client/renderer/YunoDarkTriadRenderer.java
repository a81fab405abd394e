/*
 * Draws the Dark Triad Yuno with the shared Yuno model, texture and equipment layer from
 * YunoGrinberryallRenderer, binding only the entity type.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.YunoDarkTriadEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class YunoDarkTriadRenderer extends YunoGrinberryallRenderer<YunoDarkTriadEntity> {
    public YunoDarkTriadRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
