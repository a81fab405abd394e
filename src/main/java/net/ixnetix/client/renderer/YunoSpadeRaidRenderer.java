/*
 * Generic step between YunoGrinberryallRenderer and the Spade Raid Yunos that narrows T to Spade
 * Raid entities and adds no rendering of its own.
 */
package net.ixnetix.client.renderer;

import net.ixnetix.entity.YunoSpadeRaidEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class YunoSpadeRaidRenderer<T extends YunoSpadeRaidEntity> extends YunoGrinberryallRenderer<T> {
    public YunoSpadeRaidRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
